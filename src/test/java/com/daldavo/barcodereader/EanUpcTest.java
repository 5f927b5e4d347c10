/*
 * Exercises the EAN and UPC decoders by drawing symbols into images through the Images helpers and
 * checking the "type value" strings and rectangles that BarcodeReader returns. Most symbols come
 * from ZXing writers. Add-on symbols, which those writers do not make, are built by addOn. Damaged
 * symbols are built by swap, whose swapped digit patterns stay readable, so only the check digit
 * can reject them. The decode(image, ...) helper builds a fresh reader on each call, so those
 * calls share no reader settings.
 */
package com.daldavo.barcodereader;

import static com.daldavo.barcodereader.Images.*;
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import org.junit.Test;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.oned.EAN8Writer;
import com.google.zxing.oned.UPCAWriter;
import com.google.zxing.oned.UPCEWriter;

public class EanUpcTest {
    // odd parity digit patterns; even ones are their colours swapped and reversed
    private static final String[] odd = {"0001101", "0011001", "0010011", "0111101", "0100011", "0110001", "0101111", "0111011", "0110111", "0001011"};

    // an EAN add-on symbol, one parity letter (O or E) a digit
    static boolean[] addOn(String digits, String parity) {
        // 1011 is the add-on start guard, and the separator "01" goes before every digit but the
        // first; so addOn("12", "OO") gives 4 + 7 + 2 + 7 = 20 modules, and a five-digit add-on
        // gives 4 + 35 + 8 = 47.
        StringBuilder s = new StringBuilder("1011");
        for (int i = 0; i < digits.length(); i++) {
            String pattern = odd[digits.charAt(i) - '0'];
            // An even pattern is the odd one with its colours swapped and then reversed: for digit
            // 0, 0001101 becomes 1110010 and then 0100111.
            if (parity.charAt(i) == 'E')
                pattern = new StringBuilder(pattern.replace('0', 'x').replace('1', '0').replace('x', '1')).reverse().toString();
            s.append(i > 0 ? "01" : "").append(pattern);
        }
        boolean[] modules = new boolean[s.length()];
        for (int i = 0; i < modules.length; i++)
            modules[i] = s.charAt(i) == '1';
        return modules;
    }

    // swaps the 7-module symbols that start at modules a and b
    static boolean[] swap(boolean[] modules, int a, int b) {
        // Both copies read from the untouched input, so the order of the two arraycopy calls does
        // not matter; the two 7-module blocks are expected not to overlap, as in every call here,
        // where b is a + 7.
        boolean[] copy = modules.clone();
        System.arraycopy(modules, a, copy, b, 7);
        System.arraycopy(modules, b, copy, a, 7);
        return copy;
    }

    @Test
    public void twoEan13OneAboveTheOther() {
        // EAN13Writer.encode returns the 95 symbol modules alone, so stacked's MARGIN supplies the
        // quiet zones and the symbol starts exactly at x = MARGIN.
        FoundBarcode[] found = decode(stacked(new EAN13Writer().encode("5901234123457"), new EAN13Writer().encode("4006381333931")));
        assertEquals(Arrays.asList("EAN13 5901234123457", "EAN13 4006381333931"), values(found));
        // stacked puts code i at y = MARGIN + i * (HEIGHT + MARGIN), so the second starts at 40 +
        // 100 = 140, which is 2 * MARGIN + HEIGHT; each is 95 modules of 3 pixels, 285 wide.
        assertEquals(new Rectangle(MARGIN, MARGIN, 95 * MODULE, HEIGHT), found[0].getRectangle());
        assertEquals(new Rectangle(MARGIN, 2 * MARGIN + HEIGHT, 95 * MODULE, HEIGHT), found[1].getRectangle());
    }

    @Test
    public void upcaReadsAsUpcaOrAsEan13WithLeadingZero() throws Exception {
        // Images.modules takes the first row of the writer's matrix with its quiet zones, so this
        // symbol carries its own margins inside the ones stacked adds.
        BufferedImage image = stacked(modules(new UPCAWriter(), "036000291452", BarcodeFormat.UPC_A));
        // The same image reads as UPC-A, or, when only EAN-13 is requested, as the 13-digit value
        // with a leading zero.
        assertEquals(Arrays.asList("UPCA 036000291452"), values(decode(image, BarcodeType.UPCA)));
        assertEquals(Arrays.asList("EAN13 0036000291452"), values(decode(image, BarcodeType.EAN13)));
    }

    @Test
    public void ean8() {
        assertEquals(Arrays.asList("EAN8 96385074"), values(decode(stacked(new EAN8Writer().encode("96385074")))));
    }

    @Test
    public void upceOfBothNumberSystemsAndAWrongCheckDigit() {
        UPCEWriter writer = new UPCEWriter();
        // Each value keeps all eight digits, with the leading 0 or 1 of its number system and the
        // check digit at the end.
        assertEquals(Arrays.asList("UPCE 04252614", "UPCE 14252611"),
                values(decode(stacked(writer.encode("04252614"), writer.encode("14252611")), BarcodeType.UPCE)));
        // the last two body digits swapped: same parity, so the check digit no longer fits
        assertEquals(0, decode(stacked(swap(writer.encode("04252614"), 31, 38)), BarcodeType.UPCE).length);
    }

    // An EAN-13 as printed with an add-on at its right, whose bars reach below the data bars as
    // the guard bars do; or, orphaned, both as high as the data bars
    static BufferedImage ean13WithAddOn(boolean[] addOn, boolean orphaned) {
        boolean[] ean13 = new EAN13Writer().encode("5901234123457");
        // below is how many pixels the guard bars and the whole add-on reach past the bottom of
        // the data bars; 0 puts everything at one height, which is the orphaned layout.
        int below = orphaned ? 0 : 15;
        // The add-on starts 9 modules after the EAN-13's 95; with a five-digit add-on the width is
        // 80 + (95 + 9 + 47) * 3 = 533 pixels.
        BufferedImage image = blank(2 * MARGIN + (ean13.length + 9 + addOn.length) * MODULE, 2 * MARGIN + HEIGHT + below);
        bars(image, ean13, MARGIN, MARGIN, HEIGHT, Color.black);
        // The first three modules at each guard offset are redrawn HEIGHT + below tall; they are
        // dark where the originals are, so this only extends them downward.
        for (int guard : new int[] {0, 45, 92})
            bars(image, Arrays.copyOfRange(ean13, guard, guard + 3), MARGIN + guard * MODULE, MARGIN, HEIGHT + below, Color.black);
        // Shifting the add-on down by below lines its bottom up with the bottom of the lengthened
        // guard bars.
        bars(image, addOn, MARGIN + (ean13.length + 9) * MODULE, MARGIN + below, HEIGHT, Color.black);
        return image;
    }

    @Test
    public void ean13WithFiveAndTwoDigitAddOns() {
        // The add-on comes back as a separate EAN5 or EAN2 result after the EAN-13.
        assertEquals(Arrays.asList("EAN13 5901234123457", "EAN5 52495"), values(decode(ean13WithAddOn(addOn("52495", "EOEOO"), false))));
        assertEquals(Arrays.asList("EAN13 5901234123457", "EAN2 12"), values(decode(ean13WithAddOn(addOn("12", "OO"), false))));

        BufferedImage orphaned = ean13WithAddOn(addOn("52495", "EOEOO"), true);
        // With no height offset, the add-on is reported only once allowOrphanedSupplementals is
        // set, while the EAN-13 alone is read either way.
        assertEquals(Arrays.asList("EAN13 5901234123457"), values(decode(orphaned)));
        BarcodeReader reader = reader();
        reader.allowOrphanedSupplementals = true;
        assertEquals(Arrays.asList("EAN13 5901234123457", "EAN5 52495"), values(decode(reader, orphaned)));
    }

    @Test
    public void transparentBackgroundAndColouredBars() {
        boolean[] ean13 = new EAN13Writer().encode("5901234123457");
        // A new TYPE_INT_ARGB image starts with every pixel transparent and its colour channels at
        // zero, as dark as the bars; the expected read requires transparent pixels to count as
        // light background.
        BufferedImage transparent = new BufferedImage(95 * MODULE + 2 * MARGIN, HEIGHT + 2 * MARGIN, BufferedImage.TYPE_INT_ARGB);
        bars(transparent, ean13, MARGIN, MARGIN, HEIGHT, new Color(20, 20, 20));
        assertEquals(Arrays.asList("EAN13 5901234123457"), values(decode(transparent)));

        BufferedImage orange = blank(95 * MODULE + 2 * MARGIN, HEIGHT + 2 * MARGIN);
        Graphics2D g = orange.createGraphics();
        // Neither colour is grey: bars of pure blue on an orange background must still be told
        // apart.
        g.setColor(new Color(220, 60, 0));
        g.fillRect(0, 0, orange.getWidth(), orange.getHeight());
        bars(orange, ean13, MARGIN, MARGIN, HEIGHT, new Color(0, 0, 200));
        assertEquals(Arrays.asList("EAN13 5901234123457"), values(decode(orange)));
    }

    @Test
    public void noBarcodeAndADamagedEan13GiveNothing() {
        // An image without bars gives an empty array, not null.
        assertEquals(0, decode(blank(300, 200)).length);
        // two digits of the right half swapped: every symbol reads, the check digit fails
        assertEquals(0, decode(stacked(swap(new EAN13Writer().encode("5901234123457"), 50, 57))).length);
    }
}
