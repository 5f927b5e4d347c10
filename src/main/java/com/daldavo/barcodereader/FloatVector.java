package com.daldavo.barcodereader;

/**
 * A direction or distance in the image
 */
class FloatVector extends FloatPoint {

    public FloatVector(float x, float y) {
        super(x, y);
    }

    static FloatVector negate(FloatVector v) {
        return new FloatVector(-v.X, -v.Y);
    }

    /**
     * Euclidean length: (3, 4) gives 5.
     */
    public float length() {
        return (float) Math.sqrt(X * X + Y * Y);
    }
}
