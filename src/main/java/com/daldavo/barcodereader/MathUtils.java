package com.daldavo.barcodereader;

class MathUtils {
    static int round(float value) {
        // Halves round up: 2.5 gives 3 and -2.5 gives -2.
        return Math.round(value);
    }

    // drops the fraction, towards zero
    static int truncate(float value) {
        return (int) value;
    }
}
