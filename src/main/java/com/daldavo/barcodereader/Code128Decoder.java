package com.daldavo.barcodereader;

import java.awt.Rectangle;
import java.util.ArrayList;

/**
 * Code 128 and GS1-128: six elements, eleven modules, a symbol; a start symbol for code set A, B
 * or C, the data, a modulo 103 check symbol and the stop pattern. A symbol whose first data
 * symbol is FNC1 is GS1-128.
 */
class Code128Decoder extends RowBarcodeDecoder {

    private final float moduleThreshold = 0.6f;
    private final float symbolThreshold = 0.42f;

    // element widths of the symbols 0 to 105, then the first six elements of the stop pattern
    private static final String widths =
            "212222222122222221121223121322131222122213122312132212221213221312231212112232122132"
            + "122231113222123122123221223211221132221231213212223112312131311222321122321221312212"
            + "322112322211212123212321232121111323131123131321112313132113132311211313231113231311"
            + "112133112331132131113123113321133121313121211331231131213113213311213131311123311321"
            + "331121312113312311332111314111221411431111111224111422121124121421141122141221112214"
            + "112412122114122411142112142211241211221114413111241112134111111242121142121241114212"
            + "124112124211411212421112421211212141214121412121111143111341131141114113114311411113"
            + "411311113141114131311141411131211412211214211232233111";
    /**
     * Row 106 holds the stop pattern's first six elements, so findSymbol returns STOP like any
     * other symbol.
     */
    private static final int[][] patterns = new int[107][6];
    /**
     * Seven elements making 13 modules: the six read as symbol 106, then the closing bar.
     */
    private static final int[] stopPattern = new int[] {2, 3, 3, 1, 1, 1, 2};

    static {
        for (int i = 0; i < patterns.length; i++)
            for (int j = 0; j < 6; j++)
                patterns[i][j] = widths.charAt(i * 6 + j) - '0';
    }

    private static final int CODE_A = 101;
    private static final int CODE_B = 100;
    private static final int CODE_C = 99;
    private static final int SHIFT = 98;
    private static final int FNC1 = 102;
    private static final int START_A = 103;
    private static final int START_C = 105;
    private static final int STOP = 106;

    public Code128Decoder(DecodeHints consumer) {
        super(consumer);
    }

    @Override
    public FoundBarcode[] decodeRow(int rowNumber, BitArray row) {
        return decodeEachStart(rowNumber, row, new int[6]);
    }

    @Override
    protected FoundBarcode decodeAt(int rowNumber, BitArray row, int start, int[] mod) {
        int symbol = findSymbol(mod, patterns, moduleThreshold, symbolThreshold);
        // Only a start symbol, 103 to 105, can begin a symbol.
        if (symbol < START_A || symbol > START_C)
            return null;

        if (requireQuietZones && !haveWhiteSpaceBefore(row, start + sum(mod), start))
            return null;

        // read symbols up to the stop pattern
        ArrayList symbols = new ArrayList();
        int end = start;
        // The loop ends when six elements match row 106, the start of the stop pattern.
        while (symbol != STOP) {
            if (!readModules(row, end, mod))
                return null;
            symbol = findSymbol(mod, patterns, moduleThreshold, symbolThreshold);
            if (symbol < 0)
                return null;
            symbols.add(symbol);
            end += sum(mod);
        }

        // the stop pattern has a last bar of two modules
        int stopStart = end - sum(mod);
        int[] stop = new int[7];
        if (!readModules(row, stopStart, stop) || calcDifference(stop, stopPattern, moduleThreshold) >= symbolThreshold)
            return null;
        end = stopStart + sum(stop);

        if (requireQuietZones && !haveWhiteSpaceAfter(row, stopStart, end))
            return null;

        // start, data, check symbol, stop
        int[] values = asIntArray(symbols);
        // Values holds start, data, check and STOP. Count leaves out check and STOP, so
        // values[count] is the check symbol and at least one data symbol is needed.
        int count = values.length - 2;
        if (count < 2)
            return null;
        // Example: start B 104 with data 33 and 34 gives 104 + 33 + 68 = 205, and 205 % 103 = 102
        // is the check.
        int checksum = values[0];
        for (int i = 1; i < count; i++)
            checksum += i * values[i];
        if (checksum % 103 != values[count])
            return null;

        FoundBarcode barcode = decodeData(values, count);
        if (barcode == null)
            return null;
        barcode.rawData = values;
        // The rectangle is one pixel high, on the row read, from the start symbol to the end of
        // the closing bar.
        barcode.rect = new Rectangle(start, rowNumber, end - start, 1);
        return barcode;
    }

    // The text of the data symbols, values 1 to count - 1; null if a symbol has no meaning there
    private static FoundBarcode decodeData(int[] values, int count) {
        FoundBarcode barcode = new FoundBarcode();
        barcode.type = BarcodeType.Code128;
        StringBuilder text = new StringBuilder();
        int codeSet = START_A + CODE_A - values[0]; // start A gives 101, B 100, C 99
        boolean shift = false;
        // FNC4 adds 128 to the next character; two in a row switch that on or off until two more
        boolean fnc4 = false;
        boolean fnc4Latch = false;

        for (int i = 1; i < count; i++) {
            int value = values[i];
            // A SHIFT swaps A and B for the next symbol only: 101 + 100 - 100 gives 101.
            int set = shift ? CODE_A + CODE_B - codeSet : codeSet;
            shift = false;

            if (value == FNC1) {
                // FNC1 as the first data symbol marks GS1-128; anywhere later it becomes the group
                // separator, character 29.
                if (i == 1)
                    barcode.type = BarcodeType.GS1;
                else
                    text.append((char) 29);
            }
            else if (value >= START_A)
                return null;
            else if (set == CODE_C) {
                // Code C packs two digits into each symbol, so 7 gives "07". Values 100 and 101
                // switch to code B or A.
                if (value < 100)
                    text.append((char) ('0' + value / 10)).append((char) ('0' + value % 10));
                else
                    codeSet = value;
            }
            else if (value < 96) {
                // In code A, 0 to 63 give 32 to 95 and 64 to 95 give 0 to 31. In code B, 0 to 95
                // give 32 to 127.
                int c = set == CODE_A && value >= 64 ? value - 64 : value + 32;
                // A single FNC4 adds 128 to one character. With the latch on, a single FNC4
                // cancels it for that character.
                text.append((char) (fnc4 ^ fnc4Latch ? c + 128 : c));
                fnc4 = false;
            }
            else if (value == SHIFT)
                shift = true;
            else if (value == set) { // FNC4: code A's own code, or B's
                // The second FNC4 in a row toggles the latch and clears the pending single shift.
                fnc4Latch ^= fnc4;
                fnc4 = !fnc4;
            }
            else if (value >= CODE_C)
                codeSet = value;
            // FNC3 and FNC2 carry no data
        }

        barcode.value = text.toString();
        return barcode;
    }
}
