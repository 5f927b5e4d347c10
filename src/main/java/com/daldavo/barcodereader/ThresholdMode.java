package com.daldavo.barcodereader;

/**
 * How a GrayBitmap is turned into a BitMatrix
 */
enum ThresholdMode {
    /**
     * Block is the sole constant, so no other mode can be chosen.
     */
    Block
}
