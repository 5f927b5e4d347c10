/*
 * Holds a mutable integer pixel position. It converts to and from AWT points and floating points,
 * and two positions subtract to an IntVector.
 */
package com.daldavo.barcodereader;

import java.awt.Point;

/**
 * A pixel position
 */
class IntPoint {
    public int X;
    public int Y;

    public IntPoint(int x, int y) {
        X = x;
        Y = y;
    }

    public IntPoint(IntPoint p) {
        this(p.X, p.Y);
    }

    // a position outside any image
    static IntPoint empty() {
        // Both coordinates are below zero, so a bounds check such as BitMatrix.in rejects this
        // position.
        return new IntPoint(Integer.MIN_VALUE, Integer.MIN_VALUE);
    }

    static IntPoint toIntPoint(Point p) {
        return new IntPoint(p.x, p.y);
    }

    // the pixel's top left corner
    static FloatPoint toFloatPoint(IntPoint p) {
        return new FloatPoint(p.X, p.Y);
    }

    static IntVector sub(IntPoint a, IntPoint b) {
        return new IntVector(a.X - b.X, a.Y - b.Y);
    }
}
