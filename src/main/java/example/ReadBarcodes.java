/*
 * Loads each file named on the command line with ImageIO and prints one line for each barcode
 * BarcodeReader finds anywhere in that image, giving its type, value and rectangle.
 */
package example;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import com.daldavo.barcodereader.BarcodeReader;
import com.daldavo.barcodereader.FoundBarcode;

/**
 * Prints the type, value and rectangle of each barcode in the image files named on the command
 * line
 */
public class ReadBarcodes {
    public static void main(String[] args) throws IOException {
        // The listener ignores every event; results are taken from the array that decode returns.
        BarcodeReader reader = new BarcodeReader(event -> { });
        for (String fileName : args) {
            BufferedImage image = ImageIO.read(new File(fileName));
            // ImageIO.read returns null when no installed reader recognizes the file's format, so
            // such files are reported and skipped.
            if (image == null) {
                System.out.println(fileName + ": not an image");
                continue;
            }
            for (FoundBarcode barcode : reader.decode(image, new Rectangle(0, 0, image.getWidth(), image.getHeight()))) {
                Rectangle r = barcode.getRectangle();
                System.out.println(fileName + ": " + barcode.type + " " + barcode.getValue()
                        + " at x=" + r.x + " y=" + r.y + " width=" + r.width + " height=" + r.height);
            }
        }
    }
}
