package com.daldavo.barcodereader;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.color.ColorSpace;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ColorConvertOp;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

/**
 * Represents bitmap containing 8-bit grayscale values
 */

class GrayBitmap {
    private BufferedImage originalImage;

    // image dimension
    private int width;
    private int height;

    // stored pixel values in rows
    private byte[][] rows;

    public void save(String fileName) {

        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        WritableRaster raster = img.getRaster();
        for (int y = 0; y < height; y++) {
            byte[] rowB = getRow(y);
            int[] row = new int[3];
            for (int x = 0; x < width; x++) {
                int value = rowB[x];
                row[0] = value;
                row[1] = value;
                row[2] = value;
                raster.setPixel(x, y, row);
            }
        }

        try {
            ImageIO.write(img, FoundBarcode.decodeString(""), new File(fileName));
        } catch (IOException ex) {
            Logger.getLogger(GrayBitmap.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Returns original image which can be null in case when the bitmap was rotated
     *
     * @return null or BufferedImage
     */
    public BufferedImage getOriginalImage() {
        return originalImage;
    }

    /**
     * Rotate bitmap to 45 degrees clockwise
     * It allocates all necessary space to avoid cut off parts
     *
     * @return new GrayBitmap or null
     */
    public GrayBitmap rotate45Clockwise() {
        if (originalImage == null)
            return null;

        // calculating new bitmap size to contain whole rotated image
        int angle = 45;
        float alpha = (float) Math.cos(Math.PI / 4);
        int size = (int) ((originalImage.getWidth() + originalImage.getHeight()) * alpha);

        // rotating image using affine transform
        AffineTransform ft = new AffineTransform();
        ft.translate(alpha * originalImage.getHeight(), 0);
        AffineTransform ft1 = new AffineTransform();
        ft1.rotate(Math.toRadians(angle));
        ft.concatenate(ft1);

        BufferedImageOp flt = new AffineTransformOp(ft, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
        BufferedImage img = new BufferedImage(size, size, originalImage.getType());
        Graphics2D g = (Graphics2D) img.getGraphics();
        g.setBackground(Color.WHITE);
        g.clearRect(0, 0, img.getWidth(), img.getHeight());
        g.dispose();
        flt.filter(originalImage, img);

        // create new GrayBitmap from the rotated image
        return new GrayBitmap(img);
    }

    /**
     * Rotate bitmap to 90 degrees CW
     *
     * @return rotated bitmap
     */
    public GrayBitmap rotate90Clockwise() {
        GrayBitmap bmp = new GrayBitmap();
        bmp.width = height;
        bmp.height = width;
        bmp.rows = new byte[bmp.height][];

        for (int i = 0; i < width; i++) {
            bmp.rows[i] = new byte[bmp.width];

            int b = bmp.width - 1;
            for (int j = 0; j < height; j++, b--)
                bmp.rows[i][b] = rows[j][i];
        }
        return bmp;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public byte[] getRow(int y) {
        if (y < 0 || y >= height)
            throw new IllegalArgumentException();

        return rows[y];
    }

    private GrayBitmap() {
    }

    /**
     * Get GrayBitmap instance from a image
     *
     * @param source BufferedImage source
     */
    public GrayBitmap(BufferedImage source) {
        originalImage = source;
        this.width = source.getWidth();
        this.height = source.getHeight();

        if (source.getType() != BufferedImage.TYPE_3BYTE_BGR) {
            // convert to 24-bit BGR before computing gray values
            BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
            ColorSpace cs1 = source.getColorModel().getColorSpace();
            ColorSpace cs2 = img.getColorModel().getColorSpace();
            ColorConvertOp op = new ColorConvertOp(
                    cs1,
                    cs2,
                    null);
            op.filter(source, img);
            source = img;
        }

        this.rows = new byte[height][];
        Raster raster = source.getRaster();

        for (int y = 0; y < height; y++) {
            rows[y] = new byte[width];
            for (int x = 0; x < width; x++) {
                int value = 306 * raster.getSample(x, y, 0);
                value += 601 * raster.getSample(x, y, 1);
                value += 117 * raster.getSample(x, y, 2);
                rows[y][x] = (byte) (value >> 10);
            }
        }
    }
}
