package com.daldavo.barcodereader;

/**
 * Milliseconds spent in the parts of the last decode
 */
public class DecodingTime {
    /**
     * Each field stays 0 until it is written.
     */
    public long preparationTime;
    public long oneDimensionalTime;
    public long twoDimensionalTime;
}
