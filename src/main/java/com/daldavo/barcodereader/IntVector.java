package com.daldavo.barcodereader;

/**
 * A step between two pixel positions
 */
class IntVector extends IntPoint {

    public IntVector(int x, int y) {
        super(x, y);
    }

    static IntPoint sum(IntPoint p, IntPoint v) {
        return new IntPoint(p.X + v.X, p.Y + v.Y);
    }

    public float length() {
        // Squares are taken in double, so large components cannot overflow int.
        return (float) Math.sqrt((double) X * X + (double) Y * Y);
    }

    // the one pixel step nearest to this direction
    public IntVector normInt() {
        float length = length();
        if (length == 0)
            return new IntVector(0, 0);
        // Example: (3, 4) rounds 0.6 and 0.8 to give (1, 1), while (5, 1) gives (1, 0).
        return new IntVector(MathUtils.round(X / length), MathUtils.round(Y / length));
    }
}
