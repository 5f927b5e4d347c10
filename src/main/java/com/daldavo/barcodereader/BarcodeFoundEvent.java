package com.daldavo.barcodereader;

import java.util.EventObject;

/**
 * Event raised for each found barcode; setting stop ends the search
 */
public class BarcodeFoundEvent extends EventObject {
    private final FoundBarcode barcode;
    public final int page;
    /**
     * The constructor leaves this false; a listener sets it to true to end the search.
     */
    public boolean stop;

    public BarcodeFoundEvent(Object source, FoundBarcode barcode, int page) {
        super(source);
        this.barcode = barcode;
        this.page = page;
    }

    public FoundBarcode getBarcode() {
        return barcode;
    }
}
