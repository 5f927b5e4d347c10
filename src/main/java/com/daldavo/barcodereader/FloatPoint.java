package com.daldavo.barcodereader;

/**
 * A position in the image; pixel (x, y) covers x to x + 1 and y to y + 1
 */
class FloatPoint {
    public float X;
    public float Y;

    public FloatPoint(float x, float y) {
        X = x;
        Y = y;
    }

    public FloatPoint(FloatPoint p) {
        this(p.X, p.Y);
    }

    /**
     * NaN marks no point. Test it with Float.isNaN, since NaN never equals itself.
     */
    static FloatPoint empty() {
        return new FloatPoint(Float.NaN, Float.NaN);
    }

    // the pixel holding the point
    static IntPoint toIntPoint(FloatPoint p) {
        // Floor is used rather than a cast, so -0.5 falls in pixel -1, not pixel 0.
        return new IntPoint((int) Math.floor(p.X), (int) Math.floor(p.Y));
    }

    static FloatPoint sum(FloatPoint a, FloatPoint b) {
        return new FloatPoint(a.X + b.X, a.Y + b.Y);
    }

    static FloatVector sub(FloatPoint a, FloatPoint b) {
        return new FloatVector(a.X - b.X, a.Y - b.Y);
    }

    static FloatPoint mul(FloatPoint p, float factor) {
        return new FloatPoint(p.X * factor, p.Y * factor);
    }

    static FloatPoint div(FloatPoint p, float divisor) {
        return new FloatPoint(p.X / divisor, p.Y / divisor);
    }
}
