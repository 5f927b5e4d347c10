package com.daldavo.barcodereader;

import java.awt.Rectangle;
import java.util.ArrayList;

/**
 * Code 39 and Code 39 Extended: nine elements a character, three of them wide, a narrow gap
 * between characters, '*' at both ends. The same reading serves the other symbologies that frame
 * characters of their own with narrow gaps.
 */
class Code39Decoder extends RowBarcodeDecoder {

    private final float moduleThreshold = 0.6f;
    private final float symbolThreshold = 0.42f;

    private static final String code39Alphabet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-. $/+%*";
    // one bit an element, bars and spaces in turn from the first bar: 1 is wide
    private static final int[] code39Encodings = new int[] {
        0x034, 0x121, 0x061, 0x160, 0x031, 0x130, 0x070, 0x025, 0x124, 0x064, // 0-9
        0x109, 0x049, 0x148, 0x019, 0x118, 0x058, 0x00D, 0x10C, 0x04C, 0x01C, // A-J
        0x103, 0x043, 0x142, 0x013, 0x112, 0x052, 0x007, 0x106, 0x046, 0x016, // K-T
        0x181, 0x0C1, 0x1C0, 0x091, 0x190, 0x0D0, 0x085, 0x184, 0x0C4, 0x0A8, // U-$
        0x0A2, 0x08A, 0x02A, 0x094 // / + % *
    };

    private final BarcodeType type;
    private final String alphabet;
    private final int[][] patterns;
    // the characters that start and stop a symbol
    private final String frames;
    // number of data characters, 0 for any
    private final int dataLength;

    public Code39Decoder(DecodeHints consumer) {
        this(consumer, BarcodeType.Code39, "*", 0);
    }

    protected Code39Decoder(DecodeHints consumer, BarcodeType type, String frames, int dataLength) {
        this(consumer, type, code39Alphabet, toWidths(code39Encodings, 9), frames, dataLength);
    }

    protected Code39Decoder(DecodeHints consumer, BarcodeType type, String alphabet, int[][] patterns, String frames, int dataLength) {
        super(consumer);
        this.type = type;
        this.alphabet = alphabet;
        this.patterns = patterns;
        this.frames = frames;
        this.dataLength = dataLength;
    }

    @Override
    public FoundBarcode[] decodeRow(int rowNumber, BitArray row) {
        return decodeEachStart(rowNumber, row, new int[patterns[0].length]);
    }

    @Override
    protected FoundBarcode decodeAt(int rowNumber, BitArray row, int start, int[] mod) {
        int symbol = findSymbol(mod, patterns, moduleThreshold, symbolThreshold);
        if (symbol < 0 || frames.indexOf(alphabet.charAt(symbol)) < 0)
            return null;

        // The quiet zone before the start character is half its width
        int width = sum(mod);
        if (requireQuietZones && !haveWhiteSpaceBefore(row, start + width, start))
            return null;

        ArrayList symbols = new ArrayList();
        StringBuilder text = new StringBuilder();
        text.append(alphabet.charAt(symbol));
        symbols.add(symbol);
        int end = start + width;
        do {
            // a narrow gap, then the next character
            int gapStart = end;
            end = nextBar(row, end);
            if (end - gapStart > width / 4 || !readModules(row, end, mod))
                return null;

            symbol = findSymbol(mod, patterns, moduleThreshold, symbolThreshold);
            if (symbol < 0)
                return null;
            text.append(alphabet.charAt(symbol));
            symbols.add(symbol);
            width = sum(mod);
            end += width;
        } while (frames.indexOf(alphabet.charAt(symbol)) < 0);

        int dataCount = symbols.size() - 2;
        if (dataCount < 1 || dataLength > 0 && dataCount != dataLength)
            return null;

        if (requireQuietZones && !haveWhiteSpaceAfter(row, end - width, end))
            return null;

        FoundBarcode barcode = new FoundBarcode();
        setValue(barcode, text.toString());
        barcode.rawData = asIntArray(symbols);
        barcode.rect = new Rectangle(start, rowNumber, end - start, 1);
        return barcode;
    }

    /**
     * The value is the data between the frames. With extended mode the full ASCII pairs are
     * decoded, and a symbol that holds any is Code 39 Extended.
     */
    protected void setValue(FoundBarcode barcode, String text) {
        barcode.type = type;
        barcode.value = text.substring(1, text.length() - 1);

        String fullAscii = type == BarcodeType.Code39 && code39ExtendedModeSupport ? toFullAscii(barcode.value) : null;
        if (fullAscii != null && !fullAscii.equals(barcode.value)) {
            barcode.type = BarcodeType.Code39Ext;
            barcode.value = fullAscii;
        }
    }

    // Decodes the pairs $X, %X, /X and +X to their ASCII character; null if a pair is not valid
    private static String toFullAscii(String value) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ("$%/+".indexOf(c) < 0) {
                sb.append(c);
                continue;
            }
            if (++i == value.length())
                return null;
            char next = value.charAt(i);
            if (next < 'A' || next > 'Z')
                return null;

            if (c == '+') // lower case letters
                sb.append((char) (next + 32));
            else if (c == '$') // control characters 1 to 26
                sb.append((char) (next - 64));
            else if (c == '/') { // punctuation
                if (next > 'O' && next != 'Z')
                    return null;
                sb.append(next == 'Z' ? ':' : (char) (next - 32));
            }
            else if (next <= 'E') // %A-%E: 27 to 31
                sb.append((char) (next - 38));
            else if (next <= 'J') // %F-%J: ; < = > ?
                sb.append((char) (next - 11));
            else if (next <= 'O') // %K-%O: [ \ ] ^ _
                sb.append((char) (next + 16));
            else if (next <= 'T') // %P-%T: { | } ~ DEL
                sb.append((char) (next + 43));
            else
                sb.append("\u0000@`\u007f\u007f\u007f".charAt(next - 'U'));
        }
        return sb.toString();
    }
}
