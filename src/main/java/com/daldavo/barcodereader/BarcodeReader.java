/*
 * Finds barcodes inside one rectangle of an image and returns them as an array, sending each one
 * found to the listener as it goes. decode crops the zone to an RGB copy and optionally blurs it
 * and changes its contrast. It then runs the two-dimensional decoder and, unless the listener has
 * asked to stop, the one-dimensional row decoders at every chosen orientation angle, with all of
 * them appending to one shared result list. The public fields are read again on every decode call,
 * and the decoders are shared instances whose settings are overwritten before each use. The
 * stopped flag, set through consumeBarcode, and maxNumberOfBarcodesPerPage both cut the scan
 * short.
 */
package com.daldavo.barcodereader;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.awt.image.RescaleOp;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

/*
 * Class decodes image
 */
public class BarcodeReader implements DecodeHints {
    // Event consumer

    private Reader listener;

    // Fields

    public int minimalDataLength = 0;
    /**
     * 0 means no limit; a positive value caps the combined count from the 2D and all 1D decoders
     * in one decode call.
     */
    public int maxNumberOfBarcodesPerPage = 0;
    /**
     * Selects which decoders run; Code39Ext also switches extended mode on in every row decoder.
     */
    public EnumSet<BarcodeType> barcodeTypesToFind = BarcodeType.getAll();
    public EnumSet<BarcodeOrientation> orientations = BarcodeOrientation.getDefault();
    public boolean allowOrphanedSupplementals = false;
    public boolean removeNoise = false;
    /**
     * Side of the square averaging kernel; a value of 1 or less skips the blur even when
     * removeNoise is set.
     */
    public int noiseRemovalFilterSize = 2; // in pixels
    public NoiseRemovalFilterType noiseRemovalFilterType = NoiseRemovalFilterType.Blur;
    public int contrast = 0;
    public boolean requireQuietZones = true;
    public Charset charset = Charset.defaultCharset();
    /**
     * Replaced at the start of every decode, so it holds the timings of the latest call only.
     */
    public DecodingTime lastDecodingTime = new DecodingTime();
    /**
     * Threshold mode used when the gray image is turned into a BitMatrix.
     */
    private ThresholdMode scanMode = ThresholdMode.Block;
    // private fields
    private boolean stopped;

    // Decoders
    private Code128Decoder code128Decoder;
    private CodabarDecoder codabarDecoder;
    private Code39Decoder code39Decoder;
    private Interleaved2of5Decoder interleaved2of5Decoder;
    private TriopticCode39Decoder triopticDecoder;
    private UpcEanReader eanUpcDecoder;
    private ImageBarcodeReader twoDimensionalDecoder;
    /**
     * Rebuilt on each decode by configureDecoders in a fixed order (Codabar, Code 128, Code 39,
     * Trioptic, Interleaved 2of5, EAN/UPC), so earlier decoders use up the page limit first.
     */
    private ArrayList activeDecoders;

    /**
     * Every decoder is created once here and receives this reader, so they share its settings and
     * report through consumeBarcode.
     */
    public BarcodeReader(Reader listener) {
        this.listener = listener;

        // 1D decoders
        //

        // Code 39
        code39Decoder = new Code39Decoder(this);

        // Codabar
        codabarDecoder = new CodabarDecoder(this);

        // Code 128
        code128Decoder = new Code128Decoder(this);

        // Trioptic Code 39
        triopticDecoder = new TriopticCode39Decoder(this);

        // Interleaved 2of5
        interleaved2of5Decoder = new Interleaved2of5Decoder(this);

        // EAN / UPC
        eanUpcDecoder = new UpcEanReader(this);

        // 2D decoders
        //

        twoDimensionalDecoder = new ImageBarcodeReader(this);
    }

    // Blurs the image when removeNoise is set, and spreads or narrows its levels by contrast
    private BufferedImage prepareImage(final BufferedImage image) {
        BufferedImage result = image;
        if (removeNoise && noiseRemovalFilterType == NoiseRemovalFilterType.Blur && noiseRemovalFilterSize > 1) {
            // One equal weight per kernel cell; size 2 gives four weights of 0.25, a plain 2x2
            // average.
            float[] weights = new float[noiseRemovalFilterSize * noiseRemovalFilterSize];
            Arrays.fill(weights, 1f / weights.length);
            Kernel kernel = new Kernel(noiseRemovalFilterSize, noiseRemovalFilterSize, weights);
            // EDGE_NO_OP leaves border pixels that the kernel cannot cover unchanged, and a null
            // destination yields a new image, so an image passed straight through by cropImage is
            // not altered.
            result = new ConvolveOp(kernel, ConvolveOp.EDGE_NO_OP, null).filter(result, null);
        }
        if (contrast != 0) {
            // 0 leaves the levels, 100 spreads them the most around the middle, -100 makes them flat
            float factor = contrast > 0 ? 100f / Math.max(1, 100 - contrast) : (100 + contrast) / 100f;
            result = new RescaleOp(factor, 128 * (1 - factor), null).filter(result, null);
        }
        return result;
    }

    @Override
    public boolean consumeBarcode(FoundBarcode barcode) {

        // The flag is overwritten by each barcode's event, so it reflects only the answer to the
        // latest event.
        stopped = false;

        // Raising an event to consume the barcode one by one
        BarcodeFoundEvent event = new BarcodeFoundEvent(this, barcode, 0);
        // Synchronous callback; the listener signals a stop by setting event.stop before
        // returning.
        listener.onBarcodeFound(event);

        if (event.stop)
            stopped = true;

        return stopped;
    }

    /**
     * Binarizes the image once, then runs every active row decoder against each selected angle in
     * turn, appending hits to results. It needs configureDecoders to have filled activeDecoders
     * first.
     */
    private void decodeOrientations(BufferedImage image, List results) {
        // Preparing the list of angles to decode
        ArrayList angles = new ArrayList();
        // The order of these checks is the scan order, so with a page limit the orientations
        // listed first win.
        if (orientations.contains(BarcodeOrientation.HorizontalFromLeftToRight))
            angles.add(0.0f);
        if (orientations.contains(BarcodeOrientation.HorizontalFromRightToLeft))
            angles.add(180.0f);

        if (orientations.contains(BarcodeOrientation.DiagonalFromTopLeftToBottomRight11))
            angles.add(11.25f);
        if (orientations.contains(BarcodeOrientation.DiagonalFromBottomRightToTopLeft11))
            angles.add(191.25f); // 180+11.25
        if (orientations.contains(BarcodeOrientation.DiagonalFromBottomLeftToTopRight11))
            angles.add(-11.25f);
        if (orientations.contains(BarcodeOrientation.DiagonalFromTopRightToBottomLeft11))
            angles.add(-191.25f); // 180+11.25

        if (orientations.contains(BarcodeOrientation.DiagonalFromTopLeftToBottomRight22))
            angles.add(22.50f);
        if (orientations.contains(BarcodeOrientation.DiagonalFromBottomRightToTopLeft22))
            angles.add(202.50f); // 180+22.5
        if (orientations.contains(BarcodeOrientation.DiagonalFromBottomLeftToTopRight22))
            angles.add(-22.50f);
        if (orientations.contains(BarcodeOrientation.DiagonalFromTopRightToBottomLeft22))
            angles.add(-202.50f); // 180+22.5

        if (orientations.contains(BarcodeOrientation.DiagonalFromTopLeftToBottomRight45))
            angles.add(45.0f);
        if (orientations.contains(BarcodeOrientation.DiagonalFromBottomRightToTopLeft45))
            angles.add(225.0f); // 180+45
        if (orientations.contains(BarcodeOrientation.DiagonalFromBottomLeftToTopRight45))
            angles.add(-45.0f);
        if (orientations.contains(BarcodeOrientation.DiagonalFromTopRightToBottomLeft45))
            angles.add(-225.0f); // 180+45

        if (orientations.contains(BarcodeOrientation.VerticalFromTopToBottom))
            angles.add(90.0f);
        if (orientations.contains(BarcodeOrientation.VerticalFromBottomToTop))
            angles.add(-90.0f);

        // get bitmap from image
        //

        GrayBitmap grayBitmap = new GrayBitmap(image);
        // Thresholding happens once on the unrotated image; each angle's matrix is derived from
        // this one rather than re-thresholded.
        BitMatrix bitmap = new BitMatrix(grayBitmap, scanMode);

        for (Iterator i = angles.iterator(); i.hasNext(); ) {
            // prepare the currently active image
            float alpha = (Float) i.next();
            // Only an angle of 0 reuses the base matrix; every other angle builds a rotated copy.
            BitMatrix currentBitmap = Math.abs(alpha) < Float.MIN_NORMAL // check for epsilon
                    ? bitmap : new BitMatrix(bitmap, alpha);

            // Entries that are not RowBarcodeDecoder instances are skipped.
            for (Iterator it = activeDecoders.iterator(); it.hasNext(); ) {
                Object dec = it.next();

                // 1D decoders
                //

                if (dec instanceof RowBarcodeDecoder) {
                    // the listener asked to stop or the page is full: no other angle or decoder runs
                    if (stopped || maxNumberOfBarcodesPerPage > 0 && results.size() >= maxNumberOfBarcodesPerPage)
                        return;
                    RowBarcodeDecoder decoder = (RowBarcodeDecoder) dec;
                    // These settings are copied in before every call because each decoder instance
                    // is shared and keeps the values from its previous use.
                    decoder.requireQuietZones = requireQuietZones;
                    decoder.minimalDataLength = minimalDataLength;
                    decoder.code39ExtendedModeSupport = barcodeTypesToFind.contains(BarcodeType.Code39Ext);
                    // The remaining budget: with a limit of 5 and 3 results already, the decoder
                    // is allowed 2; a limit of 0 stays 0 (unlimited).
                    decoder.maxNumberOfBarcodesPerPage = maxNumberOfBarcodesPerPage > 0 ? maxNumberOfBarcodesPerPage - results.size() : 0;
                    FoundBarcode[] incomingResults = decoder.decode(currentBitmap, alpha);

                    if (incomingResults != null) {
                        // A second guard in case a decoder returns more than its budget: with
                        // limit 5 and 5 results, 5 > 4 breaks before adding.
                        for (FoundBarcode barcode : incomingResults)
                            if (maxNumberOfBarcodesPerPage > 0 && results.size() > maxNumberOfBarcodesPerPage - 1)
                                break;
                            else {
                                // if rotated, convert location points to non-rotated system
                                if (Math.abs(alpha) > Float.MIN_NORMAL) {
                                    // Maps the corners found in the rotated matrix back to
                                    // unrotated coordinates; the path below reads five points,
                                    // indexes 0 to 4.
                                    Point[] points = currentBitmap.unrotate(barcode.rect);
                                    // re-calculate location bounds
                                    GeneralPath shape = new GeneralPath();
                                    shape.moveTo(points[0].x, points[0].y);
                                    shape.lineTo(points[1].x, points[1].y);
                                    shape.lineTo(points[2].x, points[2].y);
                                    shape.lineTo(points[3].x, points[3].y);
                                    shape.lineTo(points[4].x, points[4].y);
                                    shape.closePath();

                                    // The rectangle becomes the axis-aligned box enclosing the
                                    // unrotated outline. No zone offset is added, so coordinates
                                    // are relative to the cropped image.
                                    barcode.rect = shape.getBounds();
                                }

                                // add found barcode to results
                                results.add(barcode);
                            }
                    }
                }
            }
        }
    }

    /**
     * Rebuilt on every decode so that changes to the public fields between calls take effect. Code
     * 128 also serves GS1, and Code 39 also serves Code39Ext.
     */
    private void configureDecoders() {
        // Decoders need re-initialization when properties changed AFTER they were created
        activeDecoders = new ArrayList();

        // 1D decoders
        //
        if (SupportedFeatures.isSupport1D) {

            if (barcodeTypesToFind.contains(BarcodeType.Codabar)) // Codabar
                activeDecoders.add(codabarDecoder);

            // Code 128 + GS1
            if (barcodeTypesToFind.contains(BarcodeType.Code128) || barcodeTypesToFind.contains(BarcodeType.GS1))
                activeDecoders.add(code128Decoder);

            // Code 39
            if (barcodeTypesToFind.contains(BarcodeType.Code39) || barcodeTypesToFind.contains(BarcodeType.Code39Ext))
                activeDecoders.add(code39Decoder);

            // Trioptic Code 39
            if (barcodeTypesToFind.contains(BarcodeType.TriopticCode39))
                activeDecoders.add(triopticDecoder);

            // Interleaved 2of5
            if (barcodeTypesToFind.contains(BarcodeType.Interleaved2of5))
                activeDecoders.add(interleaved2of5Decoder);

            // EAN / UPC
            if (barcodeTypesToFind.contains(BarcodeType.EAN13) || barcodeTypesToFind.contains(BarcodeType.EAN8) ||
                    barcodeTypesToFind.contains(BarcodeType.UPCA) || barcodeTypesToFind.contains(BarcodeType.UPCE)) {
                eanUpcDecoder.findEan13 = barcodeTypesToFind.contains(BarcodeType.EAN13);
                eanUpcDecoder.findEan8 = barcodeTypesToFind.contains(BarcodeType.EAN8);
                eanUpcDecoder.findUpca = barcodeTypesToFind.contains(BarcodeType.UPCA);
                eanUpcDecoder.findUpce = barcodeTypesToFind.contains(BarcodeType.UPCE);

                // Allowing orphaned supplementals forces the EAN-2 and EAN-5 searches on even when
                // those types are not requested.
                eanUpcDecoder.findEan2 = allowOrphanedSupplementals || barcodeTypesToFind.contains(BarcodeType.EAN2);
                eanUpcDecoder.findEan5 = allowOrphanedSupplementals || barcodeTypesToFind.contains(BarcodeType.EAN5);
                eanUpcDecoder.findOrphanedSupplementals = allowOrphanedSupplementals;

                activeDecoders.add(eanUpcDecoder);
            }
        }
    }

    // Copies the given rectangle of the image into a new RGB image
    private BufferedImage cropImage(BufferedImage image, Rectangle rectangle) {
        // Returns the caller's own image when the zone covers all of it and it is already
        // TYPE_INT_RGB; otherwise a copy is made.
        if (rectangle.x == 0 && rectangle.y == 0 && rectangle.width == image.getWidth() && rectangle.height == image.getHeight()
                && image.getType() == BufferedImage.TYPE_INT_RGB)
            return image;

        // create new image from specified rectangle
        BufferedImage img = new BufferedImage(rectangle.width, rectangle.height, BufferedImage.TYPE_INT_RGB);

        Graphics gg = img.getGraphics();
        // A new TYPE_INT_RGB image starts black; the white fill keeps any part of the zone lying
        // outside the source white.
        gg.setColor(Color.white);
        gg.fillRect(0, 0, rectangle.width, rectangle.height);

        // The source and destination rectangles have the same size, so the copy is 1:1 with no
        // scaling.
        gg.drawImage(
                image, 0, 0, rectangle.width, rectangle.height,
                rectangle.x, rectangle.y, rectangle.x + rectangle.width, rectangle.y + rectangle.height,
                null
        );

        gg.dispose();

        return img;
    }

    public FoundBarcode[] decode(BufferedImage image, Rectangle zone) {
        // Start time for preparationTime, which covers cropping and filtering.
        long st = System.currentTimeMillis();
        lastDecodingTime = new DecodingTime();
        // Cleared so that a stop requested during the previous call does not block this one.
        stopped = false;

        // Returns null, not an empty array, and an empty orientation set also skips 2D decoding,
        // although the 2D decoder takes no angles.
        if (zone.isEmpty() || orientations.isEmpty())
            return null;

        // which decoders are enabled
        boolean isOneDimensionalDecodersEnabled = SupportedFeatures.isSupport1D && (
                barcodeTypesToFind.contains(BarcodeType.Codabar) ||
                        barcodeTypesToFind.contains(BarcodeType.Code128) ||
                        barcodeTypesToFind.contains(BarcodeType.Code39) ||
                        barcodeTypesToFind.contains(BarcodeType.Code39Ext) ||
                        barcodeTypesToFind.contains(BarcodeType.EAN13) ||
                        barcodeTypesToFind.contains(BarcodeType.EAN2) || barcodeTypesToFind.contains(BarcodeType.EAN5) ||
                        barcodeTypesToFind.contains(BarcodeType.EAN8) ||
                        barcodeTypesToFind.contains(BarcodeType.GS1) ||
                        barcodeTypesToFind.contains(BarcodeType.Interleaved2of5) ||
                        barcodeTypesToFind.contains(BarcodeType.TriopticCode39) ||
                        barcodeTypesToFind.contains(BarcodeType.UPCA) || barcodeTypesToFind.contains(BarcodeType.UPCE)
        );

        // Needs QRCode among the requested types plus at least one 2D support flag; requesting
        // other 2D types alone leaves the 2D decoder off.
        boolean isTwoDimensionalDecodersEnabled =
                (SupportedFeatures.isSupportDatamatrix || SupportedFeatures.isSupportPDF417 || SupportedFeatures.isSupportQRCode
                        || SupportedFeatures.isSupportAztec || SupportedFeatures.isSupportMaxiCode || SupportedFeatures.isSupportMICR
                        || SupportedFeatures.isSupportCodablockF || SupportedFeatures.isSupportCode16K)
                        && barcodeTypesToFind.contains(BarcodeType.QRCode);

        // Holds the 2D results first, then the 1D results; an empty list becomes an empty array.
        ArrayList results = new ArrayList();
        // process real image
        image = cropImage(image, zone);
        image = prepareImage(image);
        lastDecodingTime.preparationTime += System.currentTimeMillis() - st;

        // 2D barcode decoding
        if (isTwoDimensionalDecodersEnabled) {
            // The 2D decoder gets the full limit. The 1D phase then counts the 2D results against
            // it, because they are already in results.
            twoDimensionalDecoder.maxNumberOfBarcodesPerPage = this.maxNumberOfBarcodesPerPage;
            twoDimensionalDecoder.charset = charset;
            List someResults = twoDimensionalDecoder.decode(image, barcodeTypesToFind);
            if (someResults != null)
                results.addAll(someResults);

            // calc time spent on 2d decoding
            lastDecodingTime.twoDimensionalTime += twoDimensionalDecoder.timeSpentPDF417 + twoDimensionalDecoder.timeSpentDatamatrix
                    + twoDimensionalDecoder.timeSpentQRCode + twoDimensionalDecoder.timeSpentAztec + twoDimensionalDecoder.timeSpentMaxiCode
                    + twoDimensionalDecoder.timeSpentMICR + twoDimensionalDecoder.timeSpentCodablockF + twoDimensionalDecoder.timeSpentCode16K;
        }

        // 1D barcode decoding
        if (isOneDimensionalDecodersEnabled && !stopped) {
            // Reached only if the listener did not stop during 2D decoding.
            long last = System.currentTimeMillis();
            // Must run before decodeOrientations, which iterates activeDecoders and would meet a
            // null list on a first call.
            configureDecoders();
            decodeOrientations(image, results);
            lastDecodingTime.oneDimensionalTime += System.currentTimeMillis() - last;
        }

        // return results as array
        return (FoundBarcode[]) results.toArray(new FoundBarcode[0]);
    }
}
