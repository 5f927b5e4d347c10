package com.daldavo.barcodereader;

import java.awt.Point;
import java.awt.Rectangle;

/**
 * Black and white image made from a GrayBitmap, or a rotated copy of another BitMatrix
 */
class BitMatrix {
    // block size in pixels for the block thresholding
    private static final int BLOCK = 8;
    // blocks within this many blocks share their thresholds
    private static final int RADIUS = 2;
    // a block whose gray levels differ less than this is flat: it takes its neighbours' threshold
    private static final int MIN_CONTRAST = 24;

    private final int width;
    private final int height;
    private final BitArray[] rows;

    // rotation from this matrix back to its source: angle, and the centres of both
    private double cos = 1;
    private double sin = 0;
    private double centerX, centerY, sourceCenterX, sourceCenterY;

    public BitMatrix(GrayBitmap bitmap, ThresholdMode mode) {
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        // Rounded up, so a partial block at the right or bottom edge still counts: a 20 pixel wide
        // image has 3 blocks.
        int blocksX = (width + BLOCK - 1) / BLOCK;
        int blocksY = (height + BLOCK - 1) / BLOCK;
        int[][] min = new int[blocksY][blocksX];
        int[][] max = new int[blocksY][blocksX];
        for (int by = 0; by < blocksY; by++)
            java.util.Arrays.fill(min[by], 255);

        for (int y = 0; y < height; y++) {
            byte[] row = bitmap.getRow(y);
            for (int x = 0; x < width; x++) {
                // The mask reads the byte as 0 to 255 instead of as a signed value.
                int gray = row[x] & 0xFF;
                min[y / BLOCK][x / BLOCK] = Math.min(min[y / BLOCK][x / BLOCK], gray);
                max[y / BLOCK][x / BLOCK] = Math.max(max[y / BLOCK][x / BLOCK], gray);
            }
        }

        // the middle gray of each block with contrast, and of all of them
        float globalSum = 0;
        int globalCount = 0;
        for (int by = 0; by < blocksY; by++)
            for (int bx = 0; bx < blocksX; bx++)
                if (max[by][bx] - min[by][bx] >= MIN_CONTRAST) {
                    // Dividing by a float keeps the half of an odd sum: min 10 and max 45 give
                    // 27.5.
                    globalSum += (min[by][bx] + max[by][bx]) / 2f;
                    globalCount++;
                }
        // with no contrast anywhere the whole image is white
        float global = globalCount == 0 ? 0 : globalSum / globalCount;

        // each block's threshold is the mean middle gray of the blocks with contrast around it
        float[][] threshold = new float[blocksY][blocksX];
        for (int by = 0; by < blocksY; by++)
            for (int bx = 0; bx < blocksX; bx++) {
                float sum = 0;
                int count = 0;
                // With RADIUS 2 the window is up to 5 by 5 blocks, clipped at the image edges.
                for (int y = Math.max(0, by - RADIUS); y <= Math.min(blocksY - 1, by + RADIUS); y++)
                    for (int x = Math.max(0, bx - RADIUS); x <= Math.min(blocksX - 1, bx + RADIUS); x++)
                        if (max[y][x] - min[y][x] >= MIN_CONTRAST) {
                            sum += (min[y][x] + max[y][x]) / 2f;
                            count++;
                        }
                threshold[by][bx] = count == 0 ? global : sum / count;
            }

        rows = new BitArray[height];
        for (int y = 0; y < height; y++) {
            byte[] row = bitmap.getRow(y);
            boolean[] bits = new boolean[width];
            for (int x = 0; x < width; x++)
                bits[x] = (row[x] & 0xFF) < threshold[y / BLOCK][x / BLOCK];
            rows[y] = new BitArray(bits);
        }
    }

    /**
     * Rotated copy on a canvas that holds all of the source. The angle is the direction in which a
     * barcode reads in the source, in degrees clockwise from left to right; the copy reads it left
     * to right.
     */
    public BitMatrix(BitMatrix source, float angle) {
        double radians = Math.toRadians(angle);
        cos = Math.cos(radians);
        sin = Math.sin(radians);
        // This is the bounding box of the turned source. The epsilon stops a cos of nearly zero
        // from adding a pixel, so 100 by 50 at 90 degrees gives 50 by 100.
        width = (int) Math.ceil(Math.abs(source.width * cos) + Math.abs(source.height * sin) - 1e-6);
        height = (int) Math.ceil(Math.abs(source.width * sin) + Math.abs(source.height * cos) - 1e-6);
        centerX = width / 2.0;
        centerY = height / 2.0;
        sourceCenterX = source.width / 2.0;
        sourceCenterY = source.height / 2.0;

        rows = new BitArray[height];
        for (int y = 0; y < height; y++) {
            boolean[] bits = new boolean[width];
            for (int x = 0; x < width; x++) {
                // Each pixel samples the source at its own centre. Floor is used rather than a
                // cast so that -0.5 falls outside the source instead of onto row or column 0.
                int sx = (int) Math.floor(toSourceX(x + 0.5, y + 0.5));
                int sy = (int) Math.floor(toSourceY(x + 0.5, y + 0.5));
                // Positions that map outside the source are white. The bounds test comes first, so
                // rows[sy] is never read out of range.
                bits[x] = source.in(sx, sy) && source.rows[sy].get(sx);
            }
            rows[y] = new BitArray(bits);
        }
    }

    /**
     * Rotates about the two centres. With the defaults cos 1, sin 0 and all centres 0, this maps a
     * matrix to itself.
     */
    private double toSourceX(double x, double y) {
        return cos * (x - centerX) - sin * (y - centerY) + sourceCenterX;
    }

    private double toSourceY(double x, double y) {
        return sin * (x - centerX) + cos * (y - centerY) + sourceCenterY;
    }

    /**
     * The closed outline of a rectangle of this matrix in its source's coordinates: four corners
     * and the first one again
     */
    public Point[] unrotate(Rectangle r) {
        // Corners lie on pixel edges, so r.x + r.width is the right edge, one past the last pixel.
        double[][] corners = { { r.x, r.y }, { r.x + r.width, r.y }, { r.x + r.width, r.y + r.height }, { r.x, r.y + r.height }, { r.x, r.y } };
        Point[] points = new Point[corners.length];
        for (int i = 0; i < corners.length; i++)
            points[i] = new Point((int) Math.round(toSourceX(corners[i][0], corners[i][1])),
                    (int) Math.round(toSourceY(corners[i][0], corners[i][1])));
        return points;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * True when (x, y) is a pixel of this matrix.
     */
    public boolean in(int x, int y) {
        return x >= 0 && y >= 0 && x < width && y < height;
    }

    public BitArray getRow(int y) {
        return rows[y];
    }

    /**
     * Copies the column into a new BitArray on every call, reading every row.
     */
    public BitArray getColumn(int x) {
        boolean[] bits = new boolean[height];
        for (int y = 0; y < height; y++)
            bits[y] = rows[y].get(x);
        return new BitArray(bits);
    }
}
