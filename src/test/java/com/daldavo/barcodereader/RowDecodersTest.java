/*
 * Exercises the one-dimensional row decoders on ZXing-encoded symbols stacked two to an image,
 * checking the values in order and the exact rectangles. The decoders are Code 39 with its
 * extended and Trioptic variants, Codabar, Code 128 with GS1, and Interleaved 2 of 5. Each
 * symbology also gets a copy shortened by cut, which must give nothing. Trioptic symbols are made
 * by replacing the Code 39 start and stop characters with the $ character.
 */
package com.daldavo.barcodereader;

import static com.daldavo.barcodereader.Images.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

import com.google.zxing.oned.CodaBarWriter;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.oned.Code39Writer;
import com.google.zxing.oned.ITFWriter;

public class RowDecodersTest {

    // both read, each with its own rectangle
    static void assertTwoRead(boolean[] first, boolean[] second, String... expected) {
        // Results are expected from top to bottom, as stacked draws them, and each rectangle must
        // equal placeOf exactly: x = MARGIN, the code's modules times 3 wide, HEIGHT high.
        FoundBarcode[] found = decode(stacked(first, second));
        assertEquals(Arrays.asList(expected), values(found));
        assertEquals(placeOf(0, first), found[0].getRectangle());
        assertEquals(placeOf(1, second), found[1].getRectangle());
    }

    static boolean[] cut(boolean[] code, int modules) {
        // Drops the given number of modules from the end of the symbol and keeps its start intact.
        return Arrays.copyOf(code, code.length - modules);
    }

    @Test
    public void code39() {
        Code39Writer writer = new Code39Writer();
        assertTwoRead(writer.encode("CODE-39 TEST"), writer.encode("ABC123"), "Code39 CODE-39 TEST", "Code39 ABC123");
        // without its stop character
        assertEquals(0, decode(stacked(cut(writer.encode("CODE-39 TEST"), 13))).length);
    }

    @Test
    public void code39ExtendedOnlyWhenRequested() {
        boolean[] code = new Code39Writer().encode("Hello, world!");
        // Code39Writer spells lowercase letters and punctuation as pairs of Code 39 characters;
        // only Code39Ext joins them back, while plain Code39 returns the pairs, such as +E for e
        // and /A for !.
        assertEquals(Arrays.asList("Code39Ext Hello, world!"), values(decode(stacked(code), BarcodeType.Code39Ext)));
        assertEquals(Arrays.asList("Code39 H+E+L+L+O/L +W+O+R+L+D/A"), values(decode(stacked(code), BarcodeType.Code39)));
    }

    @Test
    public void triopticIsNoCode39() {
        // Code 39 characters, 13 modules with their gap, framed by $ instead of *
        boolean[] dollar = Arrays.copyOfRange(new Code39Writer().encode("$"), 13, 25);
        boolean[] trioptic = new Code39Writer().encode("A1B2C3");
        // encode("$") gives start *, $ and stop *, each 12 modules with 1-module gaps between, so
        // modules 13 to 24 are the $ alone; it overwrites the asterisks at both ends and leaves
        // the gaps next to them.
        System.arraycopy(dollar, 0, trioptic, 0, 12);
        System.arraycopy(dollar, 0, trioptic, trioptic.length - 12, 12);
        assertEquals(Arrays.asList("TriopticCode39 A1B2C3"), values(decode(stacked(trioptic))));
        // Each type reads only its own framing: the $-framed symbol is no Code 39, and the
        // *-framed one is no Trioptic.
        assertEquals(0, decode(stacked(trioptic), BarcodeType.Code39).length);
        assertEquals(0, decode(stacked(new Code39Writer().encode("A1B2C3")), BarcodeType.TriopticCode39).length);
    }

    @Test
    public void codabar() {
        CodaBarWriter writer = new CodaBarWriter();
        assertTwoRead(writer.encode("A40156B"), writer.encode("C12-34$5D"), "Codabar A40156B", "Codabar C12-34$5D");
        assertEquals(0, decode(stacked(cut(writer.encode("A40156B"), 10))).length);
    }

    @Test
    public void code128() {
        Code128Writer writer = new Code128Writer();
        assertTwoRead(writer.encode("Code-128 test 123"), writer.encode("1234567890"), "Code128 Code-128 test 123", "Code128 1234567890");
        assertEquals(0, decode(stacked(cut(writer.encode("Code-128 test 123"), 13))).length);
    }

    @Test
    public void gs1128() {
        boolean[] code = new Code128Writer().encode("\u00f10112345678901231\u00f110ABC");
        assertEquals(Arrays.asList("GS1 0112345678901231\u001d10ABC"), values(decode(stacked(code))));
    }

    @Test
    public void interleaved2of5() {
        ITFWriter writer = new ITFWriter();
        assertTwoRead(writer.encode("12345678"), writer.encode("00123456789012"), "Interleaved2of5 12345678", "Interleaved2of5 00123456789012");
        assertEquals(0, decode(stacked(cut(writer.encode("00123456789012"), 5))).length);
    }
}
