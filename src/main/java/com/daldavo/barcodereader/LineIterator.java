package com.daldavo.barcodereader;

/**
 * Walks the pixels of a line one step at a time, a step being one pixel along the longer axis.
 * A line given by a direction has no end.
 */
class LineIterator {
    // where the walk started or was moved to
    private float x;
    private float y;
    // one step
    private final float dx;
    private final float dy;
    private final int steps;
    private int index;

    public LineIterator(IntPoint start, IntPoint end) {
        // Example: (0, 0) to (10, 4) is 10 steps of (1, 0.4). end() turns true after the 11th
        // pixel; equal points give one pixel.
        steps = Math.max(Math.abs(end.X - start.X), Math.abs(end.Y - start.Y));
        dx = steps == 0 ? 0 : (float) (end.X - start.X) / steps;
        dy = steps == 0 ? 0 : (float) (end.Y - start.Y) / steps;
        moveTo(start);
    }

    public LineIterator(FloatPoint start, FloatVector direction) {
        float length = Math.max(Math.abs(direction.X), Math.abs(direction.Y));
        // The walk never ends on its own, so the caller must stop it. The direction must not be
        // zero.
        steps = Integer.MAX_VALUE;
        dx = direction.X / length;
        dy = direction.Y / length;
        x = start.X;
        y = start.Y;
    }

    // true once the walk has passed the end point
    public boolean end() {
        return index > steps;
    }

    public void next() {
        index++;
    }

    public void previous() {
        index--;
    }

    public FloatPoint currentF() {
        // Each position is computed from start and index, so rounding errors do not build up along
        // the walk.
        return new FloatPoint(x + index * dx, y + index * dy);
    }

    public IntPoint current() {
        return FloatPoint.toIntPoint(currentF());
    }

    // continues the walk in the same direction from the centre of the given pixel
    public void moveTo(IntPoint p) {
        x = p.X + 0.5f;
        y = p.Y + 0.5f;
        index = 0;
    }
}
