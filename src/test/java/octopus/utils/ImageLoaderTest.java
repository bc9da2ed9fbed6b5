package octopus.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImageLoaderTest {

    @TempDir
    File dir;

    /** 40x20, red on the left half and blue on the right. */
    private static BufferedImage image() {
        // The two colour halves show a turn as colour moving from left and right to top and
        // bottom.
        BufferedImage img = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.RED);
        g.fillRect(0, 0, 20, 20);
        g.setColor(Color.BLUE);
        g.fillRect(20, 0, 20, 20);
        g.dispose();
        return img;
    }

    /** A JPEG of image() with an APP1 Exif segment whose IFD0 holds one short tag. */
    private File jpegWithTag(String name, int tag, int value) throws IOException {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // JPEG is lossy, so the colour checks below use thresholds rather than exact values.
        ImageIO.write(image(), "jpg", jpeg);
        byte[] plain = jpeg.toByteArray();
        byte[] exif = { (byte) 0xFF, (byte) 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0, 'M', 'M', 0, 42, 0, 0, 0, 8,
                0, 1, (byte) (tag >> 8), (byte) tag, 0, 3, 0, 0, 0, 1, 0, (byte) value, 0, 0, 0, 0, 0, 0 };
        File jpg = new File(dir, name);
        try (OutputStream out = new FileOutputStream(jpg)) {
            // The segment goes right after the first two bytes of the encoded file, ahead of the
            // encoder's own segments.
            out.write(plain, 0, 2);
            out.write(exif);
            out.write(plain, 2, plain.length - 2);
        }
        return jpg;
    }

    @Test
    void loadsTurnsAndResizes() throws Exception {
        // Orientation 6 (turn right).
        File jpg = jpegWithTag("turned.jpg", 0x112, 6);
        BufferedImage turned = (BufferedImage) ImageLoader.loadImage(jpg, new Dimension(10, 10));
        // 40x20 turns to 20x40, then fits in 10x10 as 5x10, with the red half now on top.
        assertEquals(new Dimension(5, 10), new Dimension(turned.getWidth(), turned.getHeight()));
        // y = 2 and y = 7 fall in the top and bottom halves of the 10 rows.
        Color top = new Color(turned.getRGB(2, 2));
        Color bottom = new Color(turned.getRGB(2, 7));
        assertTrue(top.getRed() > 150 && top.getBlue() < 100, top.toString());
        assertTrue(bottom.getBlue() > 150 && bottom.getRed() < 100, bottom.toString());

        File png = new File(dir, "plain.png");
        ImageIO.write(image(), "png", png);
        Image small = ImageLoader.loadImage(png, new Dimension(10, 10));
        // The aspect ratio is kept: 40x20 into 10x10 gives 10x5.
        assertEquals(new Dimension(10, 5), new Dimension(small.getWidth(null), small.getHeight(null)));
        Image sub = ImageLoader.loadImage(png, 20);
        assertEquals(new Dimension(20, 10), new Dimension(sub.getWidth(null), sub.getHeight(null)));
        // A null size keeps the original width of 40.
        assertEquals(40, ImageLoader.loadImage(png, null).getWidth(null));

        Files.write(new File(dir, "bad.png").toPath(), new byte[] { 1, 2, 3 });
        // Three bytes are no image, so loading fails with an IOException instead of returning
        // null.
        assertThrows(IOException.class, () -> ImageLoader.loadImage(new File(dir, "bad.png"), new Dimension(5, 5)));
    }

    @Test
    void resizesJpegWhoseExifHasNoOrientation() throws Exception {
        // IFD0 holds only ResolutionUnit (0x128).
        Image img = ImageLoader.loadImage(jpegWithTag("unit.jpg", 0x128, 2), new Dimension(10, 10));
        // Without an orientation tag nothing is turned, giving the same 10x5 as the PNG.
        assertEquals(new Dimension(10, 5), new Dimension(img.getWidth(null), img.getHeight(null)));
    }

    @Test
    void resizesImageWhoseMetadataCannotBeRead() throws Exception {
        // The metadata reader does not know the WBMP format.
        File wbmp = new File(dir, "plain.wbmp");
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_BYTE_BINARY), "wbmp", wbmp);
        Image img = ImageLoader.loadImage(wbmp, new Dimension(10, 10));
        assertEquals(new Dimension(10, 5), new Dimension(img.getWidth(null), img.getHeight(null)));
    }
}
