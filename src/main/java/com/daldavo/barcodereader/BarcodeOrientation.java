/*
 * Lists the sixteen reading directions a one-dimensional barcode can have: horizontal and
 * vertical, plus three diagonal families. Each diagonal family covers both diagonals, each read
 * both ways. getDefault gives a set holding only left-to-right horizontal.
 */
package com.daldavo.barcodereader;

import java.util.EnumSet;

/**
 * Reading direction of a one-dimensional barcode in the image
 */
public enum BarcodeOrientation {
    HorizontalFromLeftToRight, HorizontalFromRightToLeft,
    VerticalFromTopToBottom, VerticalFromBottomToTop,
    DiagonalFromTopLeftToBottomRight11, DiagonalFromBottomRightToTopLeft11,
    DiagonalFromBottomLeftToTopRight11, DiagonalFromTopRightToBottomLeft11,
    DiagonalFromTopLeftToBottomRight22, DiagonalFromBottomRightToTopLeft22,
    DiagonalFromBottomLeftToTopRight22, DiagonalFromTopRightToBottomLeft22,
    DiagonalFromTopLeftToBottomRight45, DiagonalFromBottomRightToTopLeft45,
    DiagonalFromBottomLeftToTopRight45, DiagonalFromTopRightToBottomLeft45;

    /**
     * EnumSet.of builds a new set on each call, so a caller may change the result without changing
     * later defaults.
     */
    public static EnumSet<BarcodeOrientation> getDefault() {
        return EnumSet.of(HorizontalFromLeftToRight);
    }
}
