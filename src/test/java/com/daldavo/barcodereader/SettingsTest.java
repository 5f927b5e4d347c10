/*
 * Exercises BarcodeReader's settings one at a time: orientations, zone and type filters, the
 * per-page limit, minimal data length, quiet zones, the listener's stop flag, noise removal and
 * contrast. Readers come from Images.reader, which clears reported and has the listener append
 * each barcode to it, so a test can compare the returned array with what the listener heard. Most
 * images draw the shared EAN-13 and Code 39 module arrays with stacked.
 */
package com.daldavo.barcodereader;

import static com.daldavo.barcodereader.Images.*;
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Random;

import org.junit.Test;

import com.google.zxing.oned.Code128Writer;
import com.google.zxing.oned.Code39Writer;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.oned.EAN8Writer;

public class SettingsTest {
    static final boolean[] ean13 = new EAN13Writer().encode("5901234123457");
    static final boolean[] otherEan13 = new EAN13Writer().encode("4006381333931");
    static final boolean[] code39 = new Code39Writer().encode("ABC123");

    /**
     * Declaring reader here hides the statically imported Images.reader, which is why the other
     * tests in this class call Images.reader() by its full name.
     */
    static BarcodeReader reader(BarcodeOrientation... orientations) {
        BarcodeReader reader = Images.reader();
        reader.orientations = EnumSet.copyOf(Arrays.asList(orientations));
        return reader;
    }

    @Test
    public void orientations() {
        Rectangle place = placeOf(0, ean13);
        // turned moves place along with the image, so place becomes where the barcode lies after
        // the turn.
        BufferedImage upsideDown = turned(stacked(ean13), 180, place);
        // The default reader finds nothing upside down; allowing both horizontal directions lets
        // it read the symbol.
        assertEquals(0, decode(upsideDown).length);
        FoundBarcode[] found = decode(reader(BarcodeOrientation.HorizontalFromLeftToRight, BarcodeOrientation.HorizontalFromRightToLeft), upsideDown);
        assertEquals(Arrays.asList("EAN13 5901234123457"), values(found));
        // Rectangles after a turn are compared within 2 pixels, and the 45-degree one within 3
        // modules.
        assertAround(place, found[0].getRectangle(), 2);

        boolean[] code128 = new Code128Writer().encode("Code-128 test 123");
        place = placeOf(0, code128);
        // A 90-degree clockwise turn makes the bars read from top to bottom.
        BufferedImage topToBottom = turned(stacked(code128), 90, place);
        found = decode(reader(BarcodeOrientation.VerticalFromTopToBottom), topToBottom);
        assertEquals(Arrays.asList("Code128 Code-128 test 123"), values(found));
        assertAround(place, found[0].getRectangle(), 2);

        place = placeOf(0, code128);
        BufferedImage diagonal = turned(stacked(code128), 45, place);
        // The default reader finds nothing at 45 degrees; only the diagonal orientation reads it.
        assertEquals(0, decode(diagonal).length);
        found = decode(reader(BarcodeOrientation.DiagonalFromTopLeftToBottomRight45), diagonal);
        assertEquals(Arrays.asList("Code128 Code-128 test 123"), values(found));
        assertAround(place, found[0].getRectangle(), 3 * MODULE);
    }

    @Test
    public void zoneAndTypesToFind() {
        BufferedImage image = stacked(ean13, code39);
        Rectangle second = placeOf(1, code39);
        // Grown by 20 pixels on each side, the zone runs from y 120 to 220 and does not reach the
        // EAN-13, which ends at y 100.
        second.grow(MARGIN / 2, MARGIN / 2);
        BarcodeReader reader = Images.reader();
        assertEquals(Arrays.asList("Code39 ABC123"), values(reader.decode(image, second)));
        // A zone of zero size gives null rather than an empty array.
        assertNull(reader.decode(image, new Rectangle(10, 10, 0, 0)));

        assertEquals(Arrays.asList("Code39 ABC123"), values(decode(image, BarcodeType.Code39)));
    }

    @Test
    public void maxNumberOfBarcodesPerPage() {
        BarcodeReader reader = Images.reader();
        reader.maxNumberOfBarcodesPerPage = 2;
        // Three EAN-13 symbols with a limit of 2: both the result and the listener stop at two.
        assertEquals(2, decode(reader, stacked(ean13, otherEan13, new EAN13Writer().encode("9780201379624"))).length);
        assertEquals(2, reported.size());

        // the limit is shared by the decoders: the EAN-13 below the Code 39 is not read
        reader = Images.reader();
        reader.maxNumberOfBarcodesPerPage = 1;
        FoundBarcode[] found = decode(reader, stacked(code39, ean13));
        // The Code 39 fills the single slot, and the listener hears exactly what is returned.
        assertEquals(Arrays.asList("Code39 ABC123"), values(found));
        assertEquals(Arrays.asList(found), reported);
    }

    @Test
    public void minimalDataLengthKeepsValuesOfThatLength() {
        BufferedImage image = stacked(new EAN8Writer().encode("96385074"));
        BarcodeReader reader = Images.reader();
        // The EAN-8 value has 8 characters, so a minimum of 8 keeps it and a minimum of 9 drops
        // it.
        reader.minimalDataLength = 8;
        assertEquals(1, decode(reader, image).length);
        reader.minimalDataLength = 9;
        assertEquals(0, decode(reader, image).length);

        // the zone's last row holds only a value too short, beside the end of a long one
        boolean[] shortCode = new Code39Writer().encode("AB");
        // One margin sits before, between and after the two codes, which are placed side by side.
        image = blank(3 * MARGIN + (code39.length + shortCode.length) * MODULE, HEIGHT + 2 * MARGIN);
        // The long code is only HEIGHT / 2 = 30 pixels high, rows 40 to 69, while the short one
        // fills rows 40 to 99.
        bars(image, code39, MARGIN, MARGIN, HEIGHT / 2, Color.black);
        bars(image, shortCode, 2 * MARGIN + code39.length * MODULE, MARGIN, HEIGHT, Color.black);
        reader = Images.reader();
        reader.minimalDataLength = 3;
        // The zone ends at y = 95, where only the short code has bars.
        FoundBarcode[] found = reader.decode(image, new Rectangle(0, 0, image.getWidth(), MARGIN + HEIGHT - 5));
        // AB has 2 characters, fewer than the minimum of 3, so it is neither returned nor passed
        // to the listener.
        assertEquals(Arrays.asList("Code39 ABC123"), values(found));
        assertEquals(Arrays.asList(found), reported);
    }

    @Test
    public void quietZoneBeforeTheStartGuard() {
        BufferedImage image = stacked(ean13);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.black);
        // Black covers x 0 to 33, leaving 6 pixels, 2 modules, of white before the start guard at
        // x 40; by default that is too little, and turning off requireQuietZones reads it.
        g.fillRect(0, 0, MARGIN - 2 * MODULE, image.getHeight());
        assertEquals(0, decode(image).length);
        BarcodeReader reader = Images.reader();
        reader.requireQuietZones = false;
        assertEquals(Arrays.asList("EAN13 5901234123457"), values(decode(reader, image)));
    }

    @Test
    public void listenerGetsEachBarcodeOnce() {
        // An EAN-13 with its add-on gives two barcodes, and the listener must receive each one
        // once, in the returned order.
        FoundBarcode[] found = decode(EanUpcTest.ean13WithAddOn(EanUpcTest.addOn("52495", "EOEOO"), false));
        assertEquals(2, found.length);
        assertEquals(Arrays.asList(found), reported);
    }

    @Test
    public void stopEndsTheSearch() {
        List<FoundBarcode> heard = new ArrayList<FoundBarcode>();
        // The listener sets stop on its first event, so each decode is expected to return after
        // one barcode.
        BarcodeReader reader = new BarcodeReader(event -> {
            heard.add(event.getBarcode());
            event.stop = true;
        });
        // Code 39 is decoded before EAN-13; an EAN-13 and its add-on end on the same row
        BufferedImage addOn = EanUpcTest.ean13WithAddOn(EanUpcTest.addOn("52495", "EOEOO"), false);
        for (BufferedImage image : new BufferedImage[] {stacked(code39, ean13), addOn}) {
            // The same reader and listener serve both images, so heard is emptied before each one.
            heard.clear();
            FoundBarcode[] found = decode(reader, image);
            assertEquals(1, found.length);
            assertEquals(Arrays.asList(found), heard);
        }
    }

    @Test
    public void removeNoiseAndContrast() {
        BufferedImage noisy = stacked(ean13);
        // A fixed seed flips the same 4% of pixels on every run; ~ also inverts the alpha byte, so
        // the OR with 0xFF000000 keeps flipped pixels opaque.
        Random random = new Random(7);
        for (int y = 0; y < noisy.getHeight(); y++)
            for (int x = 0; x < noisy.getWidth(); x++)
                if (random.nextInt(100) < 4)
                    noisy.setRGB(x, y, ~noisy.getRGB(x, y) | 0xFF000000);
        assertEquals(0, decode(noisy).length);
        BarcodeReader reader = Images.reader();
        reader.removeNoise = true;
        assertEquals(Arrays.asList("EAN13 5901234123457"), values(decode(reader, noisy)));

        BufferedImage faint = blank(noisy.getWidth(), noisy.getHeight());
        Graphics2D g = faint.createGraphics();
        g.setColor(new Color(140, 140, 140));
        g.fillRect(0, 0, faint.getWidth(), faint.getHeight());
        // Bars of grey 125 on grey 140 differ by only 15 levels; the default reader finds nothing,
        // and contrast 50 lets it read them.
        bars(faint, ean13, MARGIN, MARGIN, HEIGHT, new Color(125, 125, 125));
        assertEquals(0, decode(faint).length);
        reader = Images.reader();
        reader.contrast = 50;
        assertEquals(Arrays.asList("EAN13 5901234123457"), values(decode(reader, faint)));
    }
}
