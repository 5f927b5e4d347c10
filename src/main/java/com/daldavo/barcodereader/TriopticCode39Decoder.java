package com.daldavo.barcodereader;

/**
 * Trioptic Code 39: the Code 39 characters framed by '$' instead of '*', always six data
 * characters
 */
class TriopticCode39Decoder extends Code39Decoder {

    public TriopticCode39Decoder(DecodeHints consumer) {
        // '$' replaces the '*' frame, and 6 is the required data length.
        super(consumer, BarcodeType.TriopticCode39, "$", 6);
    }
}
