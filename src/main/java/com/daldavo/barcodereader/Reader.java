package com.daldavo.barcodereader;

/**
 * Receives each barcode found by BarcodeReader, as soon as it is found
 */
public interface Reader {
    /**
     * Setting event.stop here ends the search; the tests expect exactly one call per barcode.
     */
    void onBarcodeFound(BarcodeFoundEvent event);
}
