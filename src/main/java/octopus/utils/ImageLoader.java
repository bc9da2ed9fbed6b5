/*
 * Loads images from files, shrinking them during or after decoding, and turns them upright
 * according to their EXIF orientation. The three-argument loadImage drives the flow. It decodes
 * through the subsampling loader, which falls back to a full ImageIO read and an aspect-preserving
 * resize when no reader matches or the read fails. It then reads the orientation tag, builds one
 * affine transform for it, puts a uniform downscale in front when a target dimension is given, and
 * applies the result with bicubic interpolation.
 */
package octopus.utils;

import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.exif.ExifIFD0Directory;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.ImageIcon;

import octopus.utils.logger2.LogTopic;
import octopus.utils.logger2.Logger;

public class ImageLoader {
    private static Logger log = Logger.getLogger(LogTopic.Utils.UTILS);

    /**
     * Only shrinks: the image is redrawn when it exceeds a positive bound on either axis, and a
     * bound of zero or less leaves that axis unchecked. ImageIcon waits for the scaled image to
     * load so its size is known. The copy keeps alpha only for a BufferedImage source that has it;
     * anything else becomes opaque RGB.
     */
    public static Image resizeImage(Image image, Dimension d) {
        if (image == null)
            return null;
        int width = image.getWidth(null);
        int height = image.getHeight(null);
        if ((d.width > 0 && width > d.width) || (d.height > 0 && height > d.height)) {
        	Image scaledImage = new ImageIcon(image.getScaledInstance(d.width, d.height, Image.SCALE_SMOOTH)).getImage();
            boolean hasAlpha = false;
            if (image instanceof BufferedImage)
                hasAlpha = ((BufferedImage) image).getColorModel().hasAlpha();
            image = new BufferedImage(scaledImage.getWidth(null), scaledImage.getHeight(null),
                    hasAlpha ? BufferedImage.TYPE_INT_ARGB
                    :BufferedImage.TYPE_INT_RGB);
            Graphics2D g2 = ((BufferedImage) image).createGraphics();
            try {
                g2.drawImage(scaledImage, 0, 0, null);
            } finally {
                g2.dispose();
            }
        }
        return image;
    }
    
    /**
     * Bounds only the longer side so the other follows the aspect ratio. 4000×3000 with maxSize
     * 1000 gives Dimension(1000, -1) and 1000×750, while 800×1200 gives Dimension(-1, 1000) and
     * about 667×1000. With maxSize zero or less no bound is positive, so the image comes back
     * unchanged.
     */
    private static Image resizeImage(Image image, int maxSize) {
        if (image == null)
            return null;
        int width = image.getWidth(null);
        int height = image.getHeight(null);
        if (width > maxSize || height > maxSize) {
            int newWidth = width > maxSize ? maxSize : -1;
            int newHeight = height > maxSize ? maxSize : -1;
            if (newWidth > 0 && newHeight > 0) {
                if (width >= height)
                    newHeight = -1;
                else
                    newWidth = -1;
            }
            image = resizeImage(image, new Dimension(newWidth, newHeight));
        }
        return image;
    }
    
    /** Load subsampled image */
    public static Image loadImage(File file, int maxSize) throws IOException {
        try {
            try (FileInputStream fileIn = new FileInputStream(file);
                    ImageInputStream in = ImageIO.createImageInputStream(fileIn)) {
                Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
                // Only the first reader is used; when none claims the stream the block ends
                // without returning and the full read below runs.
                if (readers.hasNext()) {
                    ImageReader reader = readers.next();
                    reader.setInput(in);

                    ImageReadParam param = new ImageReadParam();
                    if (maxSize > 0) {
                        int size = Math.max(reader.getWidth(0), reader.getHeight(0));
                        // Integer division: a 5000-pixel long side with maxSize 2000 gives 2,
                        // keeping every second pixel, and the 2500-pixel result is returned
                        // without further resizing. A long side below maxSize gives 0 and full
                        // resolution.
                        int scale = size / maxSize;
                        if (scale > 0)
                            param.setSourceSubsampling(scale, scale, 0, 0);
                    }
                    return reader.read(0, param);
                }
            }
        } catch (IOException e) {
            log.warning("Failed to read subsampled image", e);
        }
        // ImageIO.read yields null when no reader fits; resizeImage passes the null on and the
        // three-argument caller turns it into an IOException.
        return resizeImage(ImageIO.read(file), maxSize);
    }
    
    /**
     * Load image, optionally apply rotation and resize, as specified by EXIF metadata
     * 
     * Supported metadata (EXIF IFD0 tags): 0x112 - orientation
     * 
     * @param file input file
     * @param dimension desired image size; the image is resized if too large; if null no resizing happens
     * @return loaded and resized image
     * @throws IOException
     */
    public static Image loadImage(File file, Dimension dimension) throws IOException {
        // A maxSize of -1 disables subsampling and the fallback resize, so only dimension decides
        // the final size.
        return loadImage(file, -1, dimension);
    }
    
    /**
     * Load image, optionally apply rotation and resize, as specified by EXIF metadata
     * 
     * Supported metadata (EXIF IFD0 tags): 0x112 - orientation
     * 
     * @param file input file
     * @param maxSize maximum possible image size; if >0 the image can be subsampled at loading time, for faster reading and reduced memory usage
     * @param dimension desired image size; the image is resized if too large; if null no resizing happens
     * @return loaded and resized image
     * @throws IOException
     */
    public static Image loadImage(File file, int maxSize, Dimension dimension) throws IOException {
        Image image = null;
        if (file != null) {
            image = loadImage(file, maxSize);
            if (image == null)
                throw new IOException("Failed to load image");

            try {
                Metadata metadata;
                try {
                    metadata = ImageMetadataReader.readMetadata(file);
                } catch (ImageProcessingException e) {
                    // Unreadable metadata has no orientation; the resize below still applies.
                    metadata = null;
                }
                // 1 means no change and is kept when no IFD0 directory carries the tag; only the
                // first such directory counts.
                int orientation = 1;
                if (metadata != null) {
                    for (Directory d : metadata.getDirectories())
                        if (d instanceof ExifIFD0Directory && d.containsTag(ExifIFD0Directory.TAG_ORIENTATION)) {
                            // A value getInt cannot read as an integer throws MetadataException;
                            // the empty catch then returns the decoded image unrotated and
                            // unfitted.
                            orientation = ((ExifIFD0Directory)d).getInt(ExifIFD0Directory.TAG_ORIENTATION);
                            break;
                        }
                }

                int width = image.getWidth(null);
                int height = image.getHeight(null);
                
                // Orientations 5 to 8 are quarter turns that trade width and height, so the fit
                // below measures against swapped sides.
                boolean swap = true;
                
                AffineTransform transform = new AffineTransform();
                
                // Each AffineTransform call appends on the right, so the last one listed acts on a
                // point first. In case 6, pixel (x, y) lands on (height - y, x), making 4000×3000
                // into 3000×4000.
                switch (orientation) {
                    // Covers orientation 1 and values outside 2 to 8. Without a dimension a null
                    // transform skips the filter; with one, the identity stays so the scale can go
                    // in front.
                    default:
                        if (dimension == null)
                            transform = null;
                        swap = false;
                        break;
                    case 2:
                        transform.scale(-1, 1);
                        transform.translate(-width, 0);
                        swap = false;
                        break;
                    case 3:
                        transform.translate(width, height);
                        transform.rotate(Math.PI);
                        swap = false;
                        break;
                    case 4:
                        transform.scale(1, -1);
                        transform.translate(0, -height);
                        swap = false;
                        break;
                    case 5:
                        transform.rotate(-Math.PI / 2);
                        transform.scale(-1, 1);
                        break;
                    case 6:
                        transform.translate(height, 0);
                        transform.rotate(Math.PI / 2);
                        break;
                    case 7:
                        transform.scale(-1, 1);
                        transform.translate(-height, 0);
                        transform.translate(0, width);
                        transform.rotate(3 * Math.PI / 2);
                        break;
                    case 8:
                        transform.translate(0, width);
                        transform.rotate(3 * Math.PI / 2);
                        break;
                }
                
                if (dimension != null) {
                    // Largest uniform factor fitting both target sides: 800×600 against a
                    // 4000×3000 image in case 6 gives min(800/3000, 600/4000) = 0.15 and 450×600.
                    // Factors of 1 or more are ignored, so nothing is enlarged.
                    double s = Math.min(
                            (double)dimension.width / (swap ? height : width),
                            (double)dimension.height / (swap ? width : height));
                    if (s < 1) {
                        AffineTransform t = new AffineTransform();
                        t.scale(s, s);
                        // Orientation runs first and the scale acts on the turned coordinates,
                        // matching the swapped sides used for s.
                        t.concatenate(transform);
                        transform = t;
                    }
                }
                
                if (transform != null)
                    image = new AffineTransformOp(transform, AffineTransformOp.TYPE_BICUBIC).filter((BufferedImage)image, null);
            } catch (MetadataException e) {
            }
        }
        return image;
    }

}
