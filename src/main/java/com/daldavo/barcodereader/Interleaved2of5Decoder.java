package com.daldavo.barcodereader;

import java.awt.Rectangle;
import java.util.ArrayList;

/**
 * Interleaved 2 of 5: start pattern narrow bar, narrow space, narrow bar, narrow space; digits in
 * pairs, the first in the five bars and the second in the five spaces, two elements of each wide;
 * stop pattern wide bar, narrow space, narrow bar.
 */
class Interleaved2of5Decoder extends RowBarcodeDecoder {

    private final float moduleThreshold = 0.6f;
    private final float symbolThreshold = 0.42f;

    private static final int[] startPattern = new int[] {1, 1, 1, 1};
    private static final int[] stopPattern = new int[] {2, 1, 1};
    // digits 0 to 9, one bit an element: 1 is wide
    private static final int[][] digitPatterns = toWidths(new int[] {
        0x06, 0x11, 0x09, 0x18, 0x05, 0x14, 0x0C, 0x03, 0x12, 0x0A
    }, 5);

    public Interleaved2of5Decoder(DecodeHints consumer) {
        super(consumer);
    }

    @Override
    public FoundBarcode[] decodeRow(int rowNumber, BitArray row) {
        return decodeEachStart(rowNumber, row, new int[4]);
    }

    @Override
    protected FoundBarcode decodeAt(int rowNumber, BitArray row, int start, int[] mod) {
        // Mod holds the four elements read at start, and all must be narrow.
        if (calcDifference(mod, startPattern, moduleThreshold) >= symbolThreshold)
            return null;

        // The quiet zone before the start pattern is twice its width, eight modules
        int end = start + sum(mod);
        if (requireQuietZones && !haveWhiteSpaceBefore(row, start + 4 * (end - start), start))
            return null;

        ArrayList digits = new ArrayList();
        int[] pair = new int[10];
        int[] bars = new int[5];
        int[] spaces = new int[5];
        // Each pass reads ten elements, bars and spaces interleaved with a bar first, and gives
        // two digits. Reading stops at the first pair that is not two digits, where the stop
        // pattern must begin.
        while (readModules(row, end, pair)) {
            for (int i = 0; i < 5; i++) {
                bars[i] = pair[2 * i];
                spaces[i] = pair[2 * i + 1];
            }
            int first = findSymbol(bars, digitPatterns, moduleThreshold, symbolThreshold);
            int second = findSymbol(spaces, digitPatterns, moduleThreshold, symbolThreshold);
            if (first < 0 || second < 0)
                break;
            digits.add(first);
            digits.add(second);
            end += sum(pair);
        }

        // the digits end at the stop pattern
        int[] stop = new int[3];
        // At least one pair is needed, and the stop pattern must follow the last pair directly.
        if (digits.isEmpty() || !readModules(row, end, stop) || calcDifference(stop, stopPattern, moduleThreshold) >= symbolThreshold)
            return null;
        int stopStart = end;
        end += sum(stop);
        if (requireQuietZones && !haveWhiteSpaceAfter(row, stopStart - 2 * (end - stopStart), end))
            return null;

        FoundBarcode barcode = new FoundBarcode();
        barcode.type = BarcodeType.Interleaved2of5;
        barcode.rawData = asIntArray(digits);
        StringBuilder value = new StringBuilder();
        // Digits come in pairs, so the value always has an even length.
        for (int digit : barcode.rawData)
            value.append((char) ('0' + digit));
        barcode.value = value.toString();
        barcode.rect = new Rectangle(start, rowNumber, end - start, 1);
        return barcode;
    }
}
