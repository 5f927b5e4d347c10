/*
 * Decodes QR codes from a BufferedImage and hands each result to a DecodeHints consumer, which can
 * end the run early. decode zeroes the per-symbology timing fields. It runs decodeQRCode only when
 * QR support is switched on and the requested types include QRCode, then walks the found list
 * through the consumer. decodeQRCode converts the image to gray, binarizes it with block
 * thresholding, and passes this reader's charset and page limit to the decoder. decode gives only
 * timeSpentQRCode a measured value; the other timing fields stay at zero.
 */
package com.daldavo.barcodereader;

import java.awt.image.BufferedImage;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

class ImageBarcodeReader {
    /**
     * Milliseconds spent per symbology during the last decode call; decode resets all of them
     * first.
     */
    public long timeSpentDatamatrix;
    public long timeSpentPDF417;
    public long timeSpentQRCode;
    public long timeSpentAztec;
    public long timeSpentMaxiCode;
    public long timeSpentMICR;
    public long timeSpentCodablockF;
    public long timeSpentCode16K;

    private void decodeQRCode(BufferedImage image, boolean isFirstDecoding, ArrayList<FoundBarcode> list) {
        GrayBitmap gray = new GrayBitmap(image);
        BitMatrix bitmap = new BitMatrix(gray, ThresholdMode.Block);
        if (isFirstDecoding) {
            long startTime = System.currentTimeMillis();
            QRCodeDecoder decoder = new QRCodeDecoder();
            decoder.charset = this.charset;
            decoder.expectedNumberOfBarcodes = this.maxNumberOfBarcodesPerPage;
            FoundBarcode[] barcodes = decoder.decode(bitmap);
            // Wall-clock milliseconds of the decoder call alone, not counting the gray conversion
            // or thresholding above it.
            timeSpentQRCode = System.currentTimeMillis() - startTime;
            if (barcodes != null && barcodes.length > 0) {
                list.addAll(Arrays.asList(barcodes));
            }
        }
    }

    public List<FoundBarcode> decode(BufferedImage image, EnumSet<BarcodeType> types) {
        ArrayList<FoundBarcode> list = new ArrayList<FoundBarcode>();
        this.timeSpentDatamatrix = 0L;
        this.timeSpentPDF417 = 0L;
        this.timeSpentQRCode = 0L;
        this.timeSpentAztec = 0L;
        this.timeSpentMaxiCode = 0L;
        this.timeSpentMICR = 0L;
        this.timeSpentCodablockF = 0L;
        this.timeSpentCode16K = 0L;
        boolean qrCodeEnabled = SupportedFeatures.isSupportQRCode && types.contains(BarcodeType.QRCode);
        if (qrCodeEnabled) {
            // qrCodeEnabled is always true at this point, so decodeQRCode always takes its
            // decoding branch here.
            this.decodeQRCode(image, qrCodeEnabled, list);
            // Barcodes go to the consumer in order until it returns true. Only those it was given
            // are returned.
            for (int i = 0; i < list.size(); i++) {
                if (consumer.consumeBarcode(list.get(i))) {
                    // With three barcodes found and a stop on the second, the first two are kept.
                    list.subList(i + 1, list.size()).clear();
                    break;
                }
            }
        }
        return list;
    }


    private DecodeHints consumer;
    public Charset charset = Charset.defaultCharset();
    /**
     * Copied into the QR decoder's expectedNumberOfBarcodes on each decode.
     */
    public int maxNumberOfBarcodesPerPage = 0;

    public ImageBarcodeReader(DecodeHints consumer) {
        this.consumer = consumer;
    }
}
