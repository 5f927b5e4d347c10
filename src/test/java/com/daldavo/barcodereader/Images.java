package com.daldavo.barcodereader;

import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;

/**
 * Draws barcode images for the tests and reads them through BarcodeReader
 */
class Images {
    /**
     * Expected rectangles are computed from these three values, so changing them moves every
     * asserted place.
     */
    static final int MODULE = 3;
    static final int HEIGHT = 60;
    /**
     * 40 pixels is over 13 modules of quiet zone at 3 pixels a module.
     */
    static final int MARGIN = 40;

    // every barcode that reached the listener of the last reader made here
    static List<FoundBarcode> reported = new ArrayList<FoundBarcode>();

    static BufferedImage blank(int width, int height) {
        // TYPE_INT_RGB has no alpha; every pixel starts white here.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, width, height);
        g.dispose();
        return image;
    }

    // draws the dark modules as bars of the given colour, MODULE pixels each, from (x, y)
    static void bars(BufferedImage image, boolean[] modules, int x, int y, int height, Color color) {
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        for (int i = 0; i < modules.length; i++)
            if (modules[i])
                g.fillRect(x + i * MODULE, y, MODULE, height);
        g.dispose();
    }

    // the barcodes one above another, black on white
    static BufferedImage stacked(boolean[]... codes) {
        // The width fits the longest code, and shorter codes get extra white on the right.
        int width = 0;
        for (boolean[] code : codes)
            width = Math.max(width, code.length * MODULE + 2 * MARGIN);
        // Each code takes HEIGHT plus the MARGIN above it, with one more MARGIN below. Two codes
        // give 2*(60+40)+40 = 240 pixels.
        BufferedImage image = blank(width, codes.length * (HEIGHT + MARGIN) + MARGIN);
        for (int i = 0; i < codes.length; i++)
            bars(image, codes[i], MARGIN, MARGIN + i * (HEIGHT + MARGIN), HEIGHT, Color.black);
        return image;
    }

    // the modules of the first row that a ZXing writer draws, quiet zones included
    static boolean[] modules(Writer writer, String contents, BarcodeFormat format) throws WriterException {
        // Width 0 lets the writer use its smallest size, one column per module.
        com.google.zxing.common.BitMatrix matrix = writer.encode(contents, format, 0, 1);
        boolean[] modules = new boolean[matrix.getWidth()];
        for (int x = 0; x < modules.length; x++)
            modules[x] = matrix.get(x, 0);
        return modules;
    }

    /**
     * The image turned clockwise by degrees on a white canvas that holds all of it; the given
     * rectangles turn with it, to their bounds
     */
    static BufferedImage turned(BufferedImage image, double degrees, Rectangle... places) {
        // The canvas is sized to the turned bounds. 100x50 turned 90 degrees gives cos 0 and sin
        // 1, so 50x100.
        double radians = Math.toRadians(degrees);
        double cos = Math.abs(Math.cos(radians));
        double sin = Math.abs(Math.sin(radians));
        int width = (int) Math.round(image.getWidth() * cos + image.getHeight() * sin);
        int height = (int) Math.round(image.getWidth() * sin + image.getHeight() * cos);
        // The translate is applied to points first, centring the old image on the canvas; it is
        // then turned about the canvas centre.
        AffineTransform turn = AffineTransform.getRotateInstance(radians, width / 2.0, height / 2.0);
        turn.translate((width - image.getWidth()) / 2.0, (height - image.getHeight()) / 2.0);
        BufferedImage result = blank(width, height);
        Graphics2D g = result.createGraphics();
        g.drawImage(image, turn, null);
        g.dispose();
        for (Rectangle place : places)
            place.setBounds(turn.createTransformedShape(place).getBounds());
        return result;
    }

    // actual lies around expected, each side within tolerance pixels
    static void assertAround(Rectangle expected, Rectangle actual, int tolerance) {
        // Keep tolerance under half of each side, or inner gets a negative size and the assertion
        // cannot pass.
        Rectangle outer = new Rectangle(expected);
        outer.grow(tolerance, tolerance);
        Rectangle inner = new Rectangle(expected);
        inner.grow(-tolerance, -tolerance);
        assertTrue(actual + " around " + expected, outer.contains(actual) && actual.contains(inner));
    }

    // where stacked draws the code of the given index
    static Rectangle placeOf(int index, boolean[] code) {
        // This must stay in step with the offsets stacked uses.
        return new Rectangle(MARGIN, MARGIN + index * (HEIGHT + MARGIN), code.length * MODULE, HEIGHT);
    }

    static BarcodeReader reader(BarcodeType... types) {
        // reported is static and cleared for each new reader, so it holds only the latest reader's
        // finds and tests using it cannot run side by side.
        reported.clear();
        BarcodeReader reader = new BarcodeReader(event -> reported.add(event.getBarcode()));
        // With no types given, the reader keeps its default set.
        if (types.length > 0)
            reader.barcodeTypesToFind = EnumSet.copyOf(Arrays.asList(types));
        return reader;
    }

    static FoundBarcode[] decode(BarcodeReader reader, BufferedImage image) {
        return reader.decode(image, new Rectangle(0, 0, image.getWidth(), image.getHeight()));
    }

    static FoundBarcode[] decode(BufferedImage image, BarcodeType... types) {
        return decode(reader(types), image);
    }

    // "type value" of each barcode, in the order found
    static List<String> values(FoundBarcode[] found) {
        List<String> values = new ArrayList<String>();
        for (FoundBarcode barcode : found)
            values.add(barcode.type + " " + barcode.getValue());
        return values;
    }
}
