/*
 * Names the fourteen symbologies a found barcode can report; getAll returns a new set of every
 * one.
 */
package com.daldavo.barcodereader;

import java.util.EnumSet;

public enum BarcodeType {
    Codabar, Code128, Code39, Code39Ext, EAN13, EAN2, EAN5, EAN8, GS1, Interleaved2of5, TriopticCode39, UPCA, UPCE, QRCode;

    public static EnumSet<BarcodeType> getAll() {
        return EnumSet.allOf(BarcodeType.class);
    }
}
