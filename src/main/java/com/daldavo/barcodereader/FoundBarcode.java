package com.daldavo.barcodereader;

import java.awt.Rectangle;

/**
 * A barcode found in the image
 */
public class FoundBarcode {
    public BarcodeType type;
    public String value;
    // location in the image
    Rectangle rect;
    // raw data of the symbol, used to merge the rows of one barcode
    int[] rawData;

    public String getValue() {
        return value;
    }

    public Rectangle getRectangle() {
        return rect;
    }

    // Returns its argument unchanged: no hidden string is decoded here
    static String decodeString(String s) {
        return s;
    }
}
