/*
 * Names the noise removal filters; Blur is the only one.
 */
package com.daldavo.barcodereader;

public enum NoiseRemovalFilterType {
    Blur
}
