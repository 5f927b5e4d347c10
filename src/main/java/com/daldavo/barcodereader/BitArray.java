package com.daldavo.barcodereader;

/**
 * A row or column of a BitMatrix; true is black
 */
class BitArray {
    private final boolean[] bits;

    /**
     * Wraps the array without copying it, so later changes to the array show through.
     */
    BitArray(boolean[] bits) {
        this.bits = bits;
    }

    public boolean get(int i) {
        return bits[i];
    }

    public int size() {
        return bits.length;
    }

    /**
     * Bit i of the result is bit size - 1 - i of this one; this array is left unchanged.
     */
    public BitArray reverse() {
        boolean[] reversed = new boolean[bits.length];
        for (int i = 0; i < bits.length; i++)
            reversed[i] = bits[bits.length - 1 - i];
        return new BitArray(reversed);
    }

    // true when no bit is set
    public boolean isNil() {
        return isRange(0, bits.length, false);
    }

    // true when every bit from start to end, end excluded, equals value
    public boolean isRange(int start, int end, boolean value) {
        for (int i = start; i < end; i++)
            if (bits[i] != value)
                return false;
        return true;
    }
}
