package com.daldavo.barcodereader;

/**
 * Codabar: seven elements a character (four bars, three spaces), a narrow gap between characters,
 * A, B, C or D at both ends. The value is the symbol as printed, start and stop characters
 * included.
 */
class CodabarDecoder extends Code39Decoder {

    private static final String alphabet = "0123456789-$:/.+ABCD";
    // one bit an element, bars and spaces in turn from the first bar: 1 is wide
    private static final int[] encodings = new int[] {
        0x003, 0x006, 0x009, 0x060, 0x012, 0x042, 0x021, 0x024, 0x030, 0x048, // 0-9
        0x00C, 0x018, 0x045, 0x051, 0x054, 0x015, // - $ : / . +
        0x01A, 0x029, 0x00B, 0x00E // A-D
    };

    public CodabarDecoder(DecodeHints consumer) {
        // Characters are seven elements, so each table entry is read as seven bits. A to D both
        // start and stop a symbol, and 0 allows any data length.
        super(consumer, BarcodeType.Codabar, alphabet, toWidths(encodings, 7), "ABCD", 0);
    }

    @Override
    protected void setValue(FoundBarcode barcode, String text) {
        barcode.type = BarcodeType.Codabar;
        barcode.value = text;
    }
}
