package com.daldavo.barcodereader;

/**
 * What the decoders report each found barcode to
 */
interface DecodeHints {
    /**
     * @return true to stop the search
     */
    boolean consumeBarcode(FoundBarcode barcode);
}
