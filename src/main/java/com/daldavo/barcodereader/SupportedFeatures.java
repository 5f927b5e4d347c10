/*
 * Constant flags, one per symbology family, tell which decoders exist; only the one-dimensional
 * and QR Code flags are true, and the other seven are false.
 */
package com.daldavo.barcodereader;

/**
 * Which decoders the library has
 */
class SupportedFeatures {
    static final boolean isSupport1D = true;
    static final boolean isSupportQRCode = true;
    static final boolean isSupportDatamatrix = false;
    static final boolean isSupportPDF417 = false;
    static final boolean isSupportAztec = false;
    static final boolean isSupportMaxiCode = false;
    static final boolean isSupportMICR = false;
    static final boolean isSupportCodablockF = false;
    static final boolean isSupportCode16K = false;
}
