package com.daldavo.barcodereader;

class Floats {
    // true when value lies within tolerance of target
    static boolean around(float value, float target, float tolerance) {
        // The bound is inclusive: a value exactly tolerance away counts.
        return Math.abs(value - target) <= tolerance;
    }
}
