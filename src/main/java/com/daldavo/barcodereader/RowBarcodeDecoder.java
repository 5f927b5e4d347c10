/*
 * Scans a BitMatrix row by row and collects the barcodes that a subclass's decodeRow finds. Hits
 * with the same data and type that line up across rows are merged into one barcode with a growing
 * rectangle. decode drives the loop, optionally adding a second pass over reversed rows.
 * scanBarcodes and mergeWithExisting fill the shared list, and reportPending passes its unreported
 * entries to the consumer when a run of rows with hits ends or the last row is reached. The
 * consumer returning true, or the list reaching maxNumberOfBarcodesPerPage, can end decoding
 * early. The protected static helpers read run widths and compare them with module patterns.
 */
package com.daldavo.barcodereader;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.GeneralPath;
import java.util.ArrayList;
import java.util.Arrays;

abstract class RowBarcodeDecoder {
    private DecodeHints consumer;
    /**
     * Fixed-point shift for calcDifference; 1 << 8 equals DifferenceScaleFactor, which converts a
     * module fraction to the same scale.
     */
    protected static final int IntegerShift = 8;
    protected static final int DifferenceScaleFactor = 256;
    public boolean requireQuietZones = true;
    public boolean code39ExtendedModeSupport = true;
    public boolean searchMirrored = false;
    /**
     * 0 or less means no limit, since every check needs a positive value; otherwise decoding stops
     * once the list holds this many.
     */
    public int maxNumberOfBarcodesPerPage = 0;
    /**
     * Hits whose value is shorter than this are ignored; at the default 0 every hit counts.
     */
    public int minimalDataLength;
    // how many barcodes of the list in decode have been reported to the consumer
    private int reportedCount;

    public abstract FoundBarcode[] decodeRow(int rowNumber, BitArray row);

    /**
     * Every element must be an Integer, or the cast fails.
     */
    protected int[] asIntArray(ArrayList list) {
        int[] x = new int[list.size()];

        for (int i = 0; i < list.size(); i++) {
            x[i] = (Integer) list.get(i);
        }

        return x;
    }

    public FoundBarcode[] decode(BitMatrix image) {
        return decode(image, 0.0F);
    }

    public FoundBarcode[] decode(BitMatrix image, float rotationRadians) {
        ArrayList list = new ArrayList();
        // Each decode call reports its own list from the first entry.
        reportedCount = 0;
        boolean searchPassed = false;
        int numPasses = 1;
        if (searchMirrored) {
            numPasses = 2;
        }


        beforeDecoding();
        for (int mirrored = 0; mirrored < numPasses; mirrored++) {
            for (int rowNumber = 0; rowNumber < image.getHeight(); rowNumber++) {
                BitArray row = image.getRow(rowNumber);
                if (mirrored == 1) {
                    // The second pass decodes each row reversed; mergeWithExisting maps x back to
                    // the unreversed row.
                    row = row.reverse();
                }

                FoundBarcode[] array;
                boolean foundKeepSearching = false;

                if (row.isNil()) {
                    // Gives the subclass a chance to clear state carried across rows; the base
                    // reset does nothing.
                    reset();
                }

                if ((array = this.decodeRow(rowNumber, row)) != null) {
                    Ref<Boolean> b = new Ref<Boolean>(false);
                    // With onEnd false, hits are only merged or listed; the consumer is reached
                    // here only through reportPending when the page limit is hit.
                    foundKeepSearching = this.scanBarcodes(false, Arrays.asList(array), mirrored, row, list, b, image, rotationRadians);
                    // On the last row no later empty row will close the run, so pending barcodes
                    // are reported now.
                    if (rowNumber == image.getHeight() - 1) {
                        this.scanBarcodes(true, null, mirrored, row, list, b, image, rotationRadians);
                    }

                    if (b.value) {
                        return toBarcodeArray(list);
                    }

                    searchPassed = true;
                } else if (searchPassed) {
                    // the barcode found on previous rows has ended, report it
                    Ref<Boolean> b = new Ref<Boolean>(false);

                    foundKeepSearching = this.scanBarcodes(true, null, mirrored, row, list, b, image, rotationRadians);
                    searchPassed = false;
                    if (b.value) {
                        return toBarcodeArray(list);
                    }
                }

                // size > max - 1 means size >= max, so with a limit of 2 the search stops once two
                // barcodes are listed. The check applies only when this row's scan handled no
                // barcode.
                if (!foundKeepSearching && maxNumberOfBarcodesPerPage > 0 && list.size() > maxNumberOfBarcodesPerPage - 1) {
                    return toBarcodeArray(list);
                }
            }
        }

        return toBarcodeArray(list);
    }

    static FoundBarcode[] toBarcodeArray(ArrayList list) {
        // Callers get null, never an empty array.
        if (list.size() == 0) {
            return null;
        } else {
            FoundBarcode[] array = new FoundBarcode[list.size()];

            for (int i = 0; i < list.size(); i++) {
                array[i] = (FoundBarcode) list.get(i);
            }

            return array;
        }
    }

    private static Rectangle getRotatedBounds(BitMatrix matrix, Rectangle bounds, float rotation) {
        // Any nonzero rotation maps the rectangle back through matrix.unrotate and takes the
        // bounding box of the path through the first five returned points; zero rotation keeps
        // bounds as they are.
        if (Math.abs(rotation) > Float.MIN_VALUE) {
            Point[] rotatedPoints = matrix.unrotate(bounds);
            GeneralPath gp = new GeneralPath();
            gp.moveTo(rotatedPoints[0].x, rotatedPoints[0].y);
            gp.lineTo(rotatedPoints[1].x, rotatedPoints[1].y);
            gp.lineTo(rotatedPoints[2].x, rotatedPoints[2].y);
            gp.lineTo(rotatedPoints[3].x, rotatedPoints[3].y);
            gp.lineTo(rotatedPoints[4].x, rotatedPoints[4].y);
            gp.closePath();
            return gp.getBounds();
        } else {
            return bounds;
        }
    }

    public void beforeDecoding() {
    }

    public void reset() {
    }

    /**
     * onEnd with a null array reports every barcode of the list not reported yet; otherwise each
     * hit at least minimalDataLength long is merged or appended. Returns true when any barcode was
     * handled.
     */
    private boolean scanBarcodes(boolean onEnd, Iterable<FoundBarcode> array, int mirrored, BitArray row, ArrayList list, Ref<Boolean> breakSearch, BitMatrix image, float rotationRadians) {
        boolean foundKeepSearching = false;
        breakSearch.value = false;

        if (array == null && onEnd) {
            reportPending(list, breakSearch);

            // Even after every pending barcode was accepted, a full list ends the search.
            if (maxNumberOfBarcodesPerPage > 0 && list.size() > maxNumberOfBarcodesPerPage - 1) {
                breakSearch.value = true;
            }
            foundKeepSearching = true;

        } else {
            for (FoundBarcode barcode : array) {
                // A value of exactly minimalDataLength characters is kept.
                if (barcode.getValue().length() >= minimalDataLength) {
                    foundKeepSearching = true;
                    if (!this.mergeWithExisting(barcode, mirrored, row, list)) {
                        // Checked before adding, so a list already at the limit reports what is
                        // pending and stops instead of growing.
                        if (maxNumberOfBarcodesPerPage > 0 && list.size() > maxNumberOfBarcodesPerPage - 1) {
                            reportPending(list, breakSearch);
                            breakSearch.value = true;
                            break;
                        }
                        list.add(barcode);
                        if (onEnd) {
                            barcode.rect = getRotatedBounds(image, barcode.rect, rotationRadians);
                            if (consumer.consumeBarcode(barcode)) {
                                breakSearch.value = true;
                                break;
                            }
                        }
                    }
                }
            }
        }

        return foundKeepSearching;
    }

    /**
     * Reports the barcodes of the list not reported yet, in order. When the consumer asks to stop,
     * the list keeps only those reported so far and breakSearch is set.
     */
    private void reportPending(ArrayList list, Ref<Boolean> breakSearch) {
        while (reportedCount < list.size() && !breakSearch.value) {
            // reportedCount advances before the clear, so the barcode that made the consumer stop
            // stays; with five listed and a stop on the second, two remain.
            if (consumer.consumeBarcode((FoundBarcode) list.get(reportedCount++))) {
                list.subList(reportedCount, list.size()).clear();
                breakSearch.value = true;
            }
        }
    }

    protected boolean haveWhiteSpaceBefore(BitArray row, int start, int end) {
        // The span before end is half the distance between the two positions: start 100 and end 60
        // check 40 up to 60, with the lower bound clamped at 0.
        return row.isRange(Math.max(0, end - (start - end) / 2), end, false);
    }

    protected boolean haveWhiteSpaceAfter(BitArray row, int start, int end) {
        // The span after end is half of end - start: start 20 and end 60 check 60 up to 80, with
        // both bounds clamped to the row size.
        return row.isRange(Math.min(row.size(), end), Math.min(row.size(), end + (end - start) / 2), false);
    }

    /**
     * Divides each width by the smallest nonzero-first minimum and rounds, so 5,10,14 gives 1,2,3;
     * a zero width after the first value gives a division by zero.
     */
    protected static void minimizeModuleWidths(int[] widths) {
        int minWidth = 0;

        for (int width : widths) {
            if (minWidth > 0) {
                if (minWidth > width) {
                    minWidth = width;
                }
            } else {
                minWidth = width;
            }
        }

        for (int i = 0; i < widths.length; ++i) {
            widths[i] = MathUtils.round((float) widths[i] / minWidth);
        }

    }

    private boolean mergeWithExisting(FoundBarcode foundBarcode, int mirrored, BitArray row, ArrayList list) {
        boolean merged = false;
        Rectangle r = foundBarcode.rect;
        if (mirrored == 1) {
            // On the reversed row, x becomes size - (x + width): on a 200-wide row, x 30 with
            // width 50 maps to 120. The barcode's own rectangle is changed in place.
            r.x = row.size() - (r.x + r.width);
        }

        for (int i = 0; i < list.size(); ++i) {
            FoundBarcode b2 = (FoundBarcode) list.get(i);
            if (this.rawDataEquals(b2.rawData, foundBarcode.rawData) && b2.type == foundBarcode.type) {
                Rectangle r2 = b2.rect;
                // Besides equal data and type, the left edges must lie within 20% of the listed
                // barcode's width, closer than 20 pixels for width 100. The union of both
                // rectangles then replaces the listed one.
                if (Math.abs(r.x - r2.x) < 0.2 * r2.width) {
                    merged = true;
                    int xMin = Math.min(r2.x, r.x);
                    int yMin = Math.min(r2.y, r.y);
                    int xMax = Math.max(r2.x + r2.width, r.x + r.width);
                    int yMax = Math.max(r2.y + r2.height, r.y + r.height);
                    b2.rect = new Rectangle(xMin, yMin, xMax - xMin, yMax - yMin);
                    break;
                }
            }
        }

        return merged;
    }

    protected boolean rawDataEquals(int[] a, int[] b) {
        // Null equals only null; otherwise both need the same length and elements.
        if (a == b) {
            return true;
        } else if (a == null) {
            return false;
        } else if (b == null) {
            return false;
        } else if (a.length != b.length) {
            return false;
        } else {
            for (int i = 0; i < a.length; ++i) {
                if (a[i] != b[i]) {
                    return false;
                }
            }

            return true;
        }
    }

    protected static float calcDifference(int[] mod1, int[] mod2, float desiredDelta) {
        return calcDifference(mod1, mod2, desiredDelta, false);
    }

    protected static float calcDifference(int[] mod1, int[] mod2, float desiredDelta, boolean useSecondLength) {
        // desiredDelta is a tolerance in modules of mod2, turned into fixed point: 0.5 becomes
        // 128.
        int maxDelta = (int) (desiredDelta * DifferenceScaleFactor);
        int total1 = 0;
        int total2 = 0;
        // only decides which array gives the number of modules to compare
        int[] lengthSource = useSecondLength ? mod2 : mod1;

        // Both arrays need at least lengthSource.length entries.
        for (int i = 0; i < lengthSource.length; ++i) {
            total1 += mod1[i];
            total2 += mod2[i];
        }

        // mod1 needs at least one pixel per module of mod2; otherwise 1.0, the reject value, is
        // returned.
        if (total1 < total2) {
            return 1.0F;
        } else {
            // Pixels per mod2 module in fixed point: mod1 2,2,4 (8 pixels) against mod2 1,1,2 (4
            // modules) gives 512, two pixels per module.
            int unitBarWidth = (total1 << IntegerShift) / total2;
            // Converts the module tolerance to fixed-point pixels: 128 * 512 >> 8 = 256, one pixel
            // for 0.5 module at two pixels per module.
            int scaledMaxDelta = maxDelta * unitBarWidth >> IntegerShift;
            int totalDelta = 0;

            for (int index = 0; index < lengthSource.length; ++index) {
                int scaled1 = mod1[index] << IntegerShift;
                int scaled2 = mod2[index] * unitBarWidth;
                int delta;
                if (scaled1 > scaled2) {
                    delta = scaled1 - scaled2;
                } else {
                    delta = scaled2 - scaled1;
                }

                if (delta > scaledMaxDelta) {
                    return 1.0F;
                }

                totalDelta += delta;
            }

            // Mean deviation per pixel, in modules: 3,2,3 against 1,1,2 deviates 256, 0 and 256,
            // so 512 / 8 / 256 = 0.25.
            return (float) totalDelta / total1 / DifferenceScaleFactor;
        }
    }

    protected static float calcExactDifference(int[] mod1, int[] mod2, float desiredDelta) {
        // Fraction of positions that differ, so one mismatch in four elements gives 0.25.
        float step = 1.0F / mod1.length;
        float total = 0.0F;

        for (int i = 0; i < mod1.length; ++i) {
            if (mod1[i] != mod2[i]) {
                total += step;
            }

            if (total > 1.0F) {
                return total;
            }
        }

        return total;
    }

    protected boolean readModules(BitArray row, int start, int[] mod) {
        Arrays.fill(mod, 0);
        if (start >= row.size()) {
            return false;
        } else {
            // The first run takes the color of the bit at start.
            boolean isWhite = !row.get(start);
            int ptr = 0;

            int i;
            for (i = start; i < row.size(); ++i) {
                if (row.get(i) ^ isWhite) {
                    ++mod[ptr];
                } else {
                    ++ptr;
                    // A run starting after the last slot proves the last run complete, so true is
                    // returned at that run's first point.
                    if (ptr == mod.length) {
                        return true;
                    }

                    mod[ptr] = 1;
                    isWhite = !isWhite;
                }
            }

            // When the row runs out, the result is true only if the last slot was reached.
            return ptr == mod.length - 1 && i == row.size();
        }
    }

    protected void skipTwoModules(Ref<Integer> i, int[] mod) {
        // Moves start past the first two runs and shifts the rest left by two, zeroing the freed
        // slots.
        i.value += mod[0] + mod[1];

        for (int k = 2; k < mod.length; ++k) {
            mod[k - 2] = mod[k];
        }

        mod[mod.length - 2] = 0;
        mod[mod.length - 1] = 0;
    }

    /**
     * Calls decodeAt at the first bar of the row and at every second run after it, with the
     * widths of the next mod.length runs, and goes on past each barcode found.
     */
    protected FoundBarcode[] decodeEachStart(int rowNumber, BitArray row, int[] mod) {
        ArrayList found = new ArrayList();
        Ref<Integer> start = new Ref<Integer>(nextBar(row, 0));
        while (readModules(row, start.value, mod)) {
            // decodeAt gets a copy, so it can change the widths without disturbing mod.
            FoundBarcode barcode = decodeAt(rowNumber, row, start.value, mod.clone());
            if (barcode != null) {
                found.add(barcode);
                // After a hit, scanning resumes at the first bar past the barcode's right edge.
                start.value = nextBar(row, barcode.rect.x + barcode.rect.width);
            } else
                skipTwoModules(start, mod);
        }
        return toBarcodeArray(found);
    }

    // The barcode whose first run starts at start, or null; mod holds the widths read there
    protected FoundBarcode decodeAt(int rowNumber, BitArray row, int start, int[] mod) {
        return null;
    }

    protected static int nextBar(BitArray row, int i) {
        // Returns the first set bit at or after i, or row.size() when there is none.
        while (i < row.size() && !row.get(i))
            i++;
        return i;
    }

    protected static int sum(int[] widths) {
        int total = 0;
        for (int width : widths)
            total += width;
        return total;
    }

    /**
     * Index of the pattern that differs least from the widths, or -1 when none differs less than
     * symbolThreshold. On a tie, the lower index wins.
     */
    protected static int findSymbol(int[] mod, int[][] patterns, float moduleThreshold, float symbolThreshold) {
        float bestDifference = symbolThreshold;
        int bestMatch = -1;
        for (int symbol = 0; symbol < patterns.length; symbol++) {
            float difference = calcDifference(mod, patterns[symbol], moduleThreshold);
            // calcDifference's reject value 1.0 can only win when symbolThreshold exceeds 1.0.
            if (difference < bestDifference) {
                bestMatch = symbol;
                bestDifference = difference;
            }
        }
        return bestMatch;
    }

    // Widths of patterns given one bit an element, the first element highest: 1 wide, 0 narrow
    protected static int[][] toWidths(int[] encodings, int elements) {
        int[][] patterns = new int[encodings.length][elements];
        for (int i = 0; i < encodings.length; i++)
            for (int j = 0; j < elements; j++)
                patterns[i][j] = (encodings[i] >> (elements - 1 - j) & 1) + 1;
        return patterns;
    }

    /**
     * The consumer receives every barcode reported by decode and can stop it by returning true.
     */
    public RowBarcodeDecoder(DecodeHints consumer) {
        this.consumer = consumer;
    }
}
