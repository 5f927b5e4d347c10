package com.daldavo.barcodereader;

import java.awt.Point;
import java.awt.Rectangle;
import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;

import com.google.zxing.DecodeHintType;
import com.google.zxing.ReaderException;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.qrcode.decoder.Decoder;

/**
 * Finds QR Code symbols at any rotation: finder patterns are searched along the rows with
 * PatternFinder and confirmed across the other axis, grouped in threes, and the module grid that
 * they span is sampled through ImageScanner. ZXing's decoder reads the sampled grid.
 */
class QRCodeDecoder {
    /**
     * Passed to ZXing as the character set hint for every symbol.
     */
    public Charset charset = Charset.defaultCharset();
    // stop after this many symbols, 0 for all
    public int expectedNumberOfBarcodes = 0;

    // widths of the finder pattern's rings through its centre, in modules
    private static final int[] finderTemplate = new int[] {1, 1, 3, 1, 1};
    // finder patterns tracked with tolerances 0 and 1 pixel
    private static final int candidateCount = 2;

    public FoundBarcode[] decode(BitMatrix matrix) {
        ImageScanner scanner = new ImageScanner(matrix);
        ArrayList<float[]> centers = findFinderPatterns(matrix, scanner);
        ArrayList<FoundBarcode> found = new ArrayList<FoundBarcode>();
        boolean[] used = new boolean[centers.size()];

        // Each finder pattern serves one symbol: once a triple decodes, its three patterns are
        // skipped by later triples. Work grows with the cube of the number of patterns.
        for (int i = 0; i < centers.size(); i++)
            for (int j = i + 1; j < centers.size() && !used[i]; j++)
                for (int k = j + 1; k < centers.size() && !used[i] && !used[j]; k++) {
                    if (used[k])
                        continue;
                    FoundBarcode barcode = decodeSymbol(scanner, centers.get(i), centers.get(j), centers.get(k));
                    if (barcode == null)
                        continue;
                    found.add(barcode);
                    used[i] = used[j] = used[k] = true;
                    if (expectedNumberOfBarcodes > 0 && found.size() >= expectedNumberOfBarcodes)
                        return found.toArray(new FoundBarcode[0]);
                }

        return found.toArray(new FoundBarcode[0]);
    }

    /**
     * Centre x, centre y and module size of each finder pattern, each one once. A pattern found
     * along a row is confirmed along the column through it.
     */
    private ArrayList<float[]> findFinderPatterns(BitMatrix matrix, ImageScanner scanner) {
        ArrayList<float[]> centers = new ArrayList<float[]>();
        PatternFinder finder = new PatternFinder(matrix, finderTemplate, true, candidateCount);

        for (int y = 0; y < matrix.getHeight(); y++) {
            finder.newSearch(new LineIterator(new IntPoint(0, y), new IntPoint(matrix.getWidth() - 1, y)));
            while (finder.nextPattern() != -1) {
                finder.setBWThreshold(scanner);
                // X is the middle of the pattern on this row, and width is its span along the row.
                int x = (finder.getFirst().X + finder.getLast().X) / 2;
                float width = finder.getLast().X - finder.getFirst().X;

                // Confirms the pattern along the column, then takes the stone's filled centre, so
                // every row through one pattern gives nearly the same point.
                float[] vertical = findSpan(matrix, x, y + 0.5f, width);
                float[] center = vertical == null ? null : stoneCenter(matrix, x, (int) vertical[0], width);
                if (center == null)
                    continue;

                boolean known = false;
                for (float[] other : centers)
                    known |= Math.hypot(other[0] - center[0], other[1] - center[1]) < 3.5f * other[2];
                if (!known)
                    centers.add(center);
            }
        }
        return centers;
    }

    /**
     * Centre and module size of the black stone, 3 modules square, at the middle of the finder
     * pattern that holds (x, y): the mean of its four-connected pixels and the root of a ninth of
     * their count. Null if the stone does not stay within half the pattern's width.
     */
    private static float[] stoneCenter(BitMatrix matrix, int x, int y, float width) {
        int reach = (int) (width / 2);
        if (!matrix.in(x, y) || !matrix.getRow(y).get(x))
            return null;
        boolean[][] seen = new boolean[2 * reach + 1][2 * reach + 1];
        ArrayDeque<IntPoint> queue = new ArrayDeque<IntPoint>();
        queue.add(new IntPoint(x, y));
        seen[reach][reach] = true;
        float sumX = 0;
        float sumY = 0;
        int count = 0;
        while (!queue.isEmpty()) {
            IntPoint p = queue.poll();
            // Reaching reach in either axis ends the fill, which keeps neighbours within reach and
            // inside seen.
            if (Math.abs(p.X - x) >= reach || Math.abs(p.Y - y) >= reach)
                return null;
            sumX += p.X + 0.5f;
            sumY += p.Y + 0.5f;
            count++;
            for (IntPoint step : new IntPoint[] { new IntPoint(1, 0), new IntPoint(-1, 0), new IntPoint(0, 1), new IntPoint(0, -1) }) {
                IntPoint next = IntVector.sum(p, step);
                if (matrix.in(next.X, next.Y) && matrix.getRow(next.Y).get(next.X) && !seen[next.Y - y + reach][next.X - x + reach]) {
                    seen[next.Y - y + reach][next.X - x + reach] = true;
                    queue.add(next);
                }
            }
        }
        // Example: a stone of 3 by 3 modules at 4 pixels each has 144 pixels, and the root of 144
        // / 9 gives a module of 4.
        return new float[] { sumX / count, sumY / count, (float) Math.sqrt(count / 9f) };
    }

    /**
     * Centre and width of the finder pattern that the column crosses at y, as wide as size within
     * a half; null if there is none
     */
    private static float[] findSpan(BitMatrix matrix, int x, float y, float size) {
        PatternFinder finder = new PatternFinder(matrix, finderTemplate, true, candidateCount);
        // The search runs two sizes above and below y, so the whole pattern, about one size tall,
        // lies within it.
        finder.newSearch(new LineIterator(new IntPoint(x, (int) (y - 2 * size)), new IntPoint(x, (int) (y + 2 * size))));

        while (finder.nextPattern() != -1) {
            float first = finder.getFirst().Y;
            float last = finder.getLast().Y;
            // The span must cover the row it was found on, and its height must match that row's
            // width, as it does for a square pattern.
            if (first <= y && y < last && Math.abs(last - first - size) < size / 2)
                return new float[] { (first + last) / 2, last - first };
        }
        return null;
    }

    /**
     * Reads the symbol whose finder patterns are centred at a, b and c, in any order; null if they
     * are not the corners of one symbol or it does not decode
     */
    private FoundBarcode decodeSymbol(ImageScanner scanner, float[] a, float[] b, float[] c) {
        // the top left corner faces the longest side
        float[] swap;
        // Puts the corner opposite the longest side into a.
        if (distance(a, b) > distance(b, c) && distance(a, b) > distance(a, c)) {
            swap = a; a = c; c = swap;
        }
        else if (distance(a, c) > distance(b, c)) {
            swap = a; a = b; b = swap;
        }
        float ab = distance(a, b);
        float ac = distance(a, c);
        float bc = distance(b, c);

        // The two sides from the top left corner are as long and square, and the finder
        // patterns' modules are as large
        if (Math.abs(ab - ac) > 0.1f * (ab + ac) || Math.abs(bc * bc - ab * ab - ac * ac) > 0.2f * bc * bc
                || Math.min(a[2], Math.min(b[2], c[2])) < 0.7f * Math.max(a[2], Math.max(b[2], c[2])))
            return null;

        // b is the top right corner: turning from a-b to a-c is clockwise on the image
        if ((b[0] - a[0]) * (c[1] - a[1]) - (b[1] - a[1]) * (c[0] - a[0]) < 0) {
            swap = b; b = c; c = swap;
        }

        float moduleWidth = (a[2] + b[2] + c[2]) / 3;

        // the finder patterns' centres are 3.5 modules inside the symbol, whose size is 17 + 4n
        int dimension = 17 + 4 * Math.round(((ab + ac) / 2 / moduleWidth + 7 - 17) / 4);
        if (dimension < 21 || dimension > 177)
            return null;

        // one module along a row and along a column
        float[] across = new float[] { (b[0] - a[0]) / (dimension - 7), (b[1] - a[1]) / (dimension - 7) };
        float[] down = new float[] { (c[0] - a[0]) / (dimension - 7), (c[1] - a[1]) / (dimension - 7) };

        boolean[][] grid = new boolean[dimension][dimension];
        for (int row = 0; row < dimension; row++)
            for (int column = 0; column < dimension; column++)
                grid[row][column] = 1 - scanner.getModuleGrayLevel(toImage(a, across, down, column + 0.5f, row + 0.5f), moduleWidth)
                        < scanner.bwThreshold;

        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.CHARACTER_SET, charset.name());
        DecoderResult result;
        try {
            // A ReaderException fails only this triple; decode goes on with the others.
            result = new Decoder().decode(grid, hints);
        } catch (ReaderException e) {
            return null;
        }

        FoundBarcode barcode = new FoundBarcode();
        barcode.type = BarcodeType.QRCode;
        barcode.value = result.getText();
        byte[] bytes = result.getRawBytes();
        barcode.rawData = new int[bytes.length];
        for (int i = 0; i < bytes.length; i++)
            barcode.rawData[i] = bytes[i] & 0xFF;

        for (int corner = 0; corner < 4; corner++) {
            // Corner % 2 and corner / 2 give (0, 0), (d, 0), (0, d) and (d, d) in modules. Rect
            // bounds all four, so a turned symbol gets an upright box.
            FloatPoint p = toImage(a, across, down, corner % 2 * dimension, corner / 2 * dimension);
            Point point = new Point(Math.round(p.X), Math.round(p.Y));
            if (barcode.rect == null)
                barcode.rect = new Rectangle(point);
            else
                barcode.rect.add(point);
        }
        return barcode;
    }

    // The image position of a point given in modules from the symbol's top left corner
    private static FloatPoint toImage(float[] topLeft, float[] across, float[] down, float x, float y) {
        // The offsets are 3.5 modules because topLeft is the finder's centre, not the symbol's
        // corner.
        return new FloatPoint(topLeft[0] + (x - 3.5f) * across[0] + (y - 3.5f) * down[0],
                topLeft[1] + (x - 3.5f) * across[1] + (y - 3.5f) * down[1]);
    }

    private static float distance(float[] a, float[] b) {
        return (float) Math.hypot(a[0] - b[0], a[1] - b[1]);
    }
}
