/*
 * Exercises the QR Code decoder on symbols drawn module by module from ZXing's QRCodeWriter,
 * checking value, type and position, and also rotation, charset decoding and an erased finder
 * pattern. draw returns the rectangle it filled, so a test can compare it with the rectangle the
 * reader reports.
 */
package com.daldavo.barcodereader;

import static com.daldavo.barcodereader.Images.*;
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

public class QRCodeTest {
    static final int SCALE = 4;
    static final String LONG_TEXT = "the quick brown fox jumps over the lazy dog, then the lazy dog sleeps on and the fox runs off again";

    // draws the symbol, without its quiet zone, SCALE pixels a module, its top left corner at (x, y)
    static Rectangle draw(BufferedImage image, String text, int x, int y, double degrees) throws Exception {
        // Width and height 0 make the writer return its smallest matrix, with a quiet zone of 4
        // modules on each side that the loops skip; a 21-module symbol thus comes as 29 modules
        // and gives size (29 - 8) * 4 = 84 pixels.
        BitMatrix symbol = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0);
        Graphics2D g = image.createGraphics();
        // The turn is around the top left corner (x, y), so the returned rectangle matches the
        // drawing only when degrees is 0.
        g.rotate(Math.toRadians(degrees), x, y);
        g.setColor(Color.black);
        for (int row = 4; row < symbol.getHeight() - 4; row++)
            for (int column = 4; column < symbol.getWidth() - 4; column++)
                if (symbol.get(column, row))
                    g.fillRect(x + (column - 4) * SCALE, y + (row - 4) * SCALE, SCALE, SCALE);
        g.dispose();
        int size = (symbol.getWidth() - 8) * SCALE;
        return new Rectangle(x, y, size, size);
    }

    @Test
    public void twoSymbolsOfDifferentVersions() throws Exception {
        BufferedImage image = blank(400, 300);
        Rectangle small = draw(image, "HELLO QR", 30, 30, 0);
        Rectangle large = draw(image, LONG_TEXT, 170, 60, 0);
        FoundBarcode[] found = decode(image, BarcodeType.QRCode);
        assertEquals(2, found.length);
        // The order of the two results is not relied on, so the pair is matched by value.
        FoundBarcode first = found[0].getValue().equals("HELLO QR") ? found[0] : found[1];
        FoundBarcode second = first == found[0] ? found[1] : found[0];
        assertEquals("HELLO QR", first.getValue());
        assertEquals(LONG_TEXT, second.getValue());
        assertEquals(BarcodeType.QRCode, second.type);
        // assertAround lets each side of the reported rectangle be off by up to one module, SCALE
        // pixels.
        assertAround(small, first.getRectangle(), SCALE);
        assertAround(large, second.getRectangle(), SCALE);

        BarcodeReader reader = reader(BarcodeType.QRCode);
        // With a limit of 1, only one of the two symbols comes back.
        reader.maxNumberOfBarcodesPerPage = 1;
        assertEquals(1, decode(reader, image).length);
    }

    @Test
    public void turnedBy30Degrees() throws Exception {
        BufferedImage image = blank(400, 400);
        draw(image, LONG_TEXT, 140, 40, 30);
        assertEquals(Arrays.asList("QRCode " + LONG_TEXT), values(decode(image, BarcodeType.QRCode)));
    }

    @Test
    public void charsetDecodesTheBytes() throws Exception {
        BufferedImage image = blank(200, 200);
        draw(image, "Grüße", 40, 40, 0);
        BarcodeReader reader = reader(BarcodeType.QRCode);
        // The test expects decoding the symbol's bytes as ISO-8859-1 to give back ü and ß
        // unchanged.
        reader.charset = StandardCharsets.ISO_8859_1;
        assertEquals(Arrays.asList("QRCode Grüße"), values(decode(reader, image)));
    }

    @Test
    public void oneFinderPatternErasedGivesNothing() throws Exception {
        BufferedImage image = blank(200, 200);
        draw(image, "HELLO QR", 40, 40, 0);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.white);
        // A white square 8 modules wide from the corner covers the top left finder pattern and its
        // separator, and with only two finder patterns left nothing is read.
        g.fillRect(40, 40, 8 * SCALE, 8 * SCALE);
        assertEquals(0, decode(image, BarcodeType.QRCode).length);
    }
}
