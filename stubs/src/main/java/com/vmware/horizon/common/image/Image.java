/*
 * Stand-in for the identity server's image library (com.vmware.horizon.common.image), not
 * available from any registry. Written only from this repo's caller, HubBrandingAdminController:
 * Image.anImage(fileName, ImageSpecification.MOBILE_LOGO, inputStream).scale().getBytes().
 *
 * anImage decodes the upload with javax.imageio and checks it against the specification:
 *  - the file name's extension and the decoded format must both be accepted formats (they need
 *    not be the same one), an empty upload is refused, and so is one larger than 10000 pixels a
 *    side or 40 megapixels: ImageSpecificationComplianceException;
 *  - an upload that cannot be read or decoded: ImageIOException.
 * scale() shrinks the image to fit the specification's box, keeping its aspect ratio; an image
 * that already fits is kept as it is (it is not enlarged). getBytes() encodes it as PNG.
 */
package com.vmware.horizon.common.image;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Objects;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;

public final class Image {

    private static final int MAX_SOURCE_SIDE = 10_000;
    private static final long MAX_SOURCE_PIXELS = 40_000_000L;

    private final ImageSpecification specification;
    private final BufferedImage image;

    private Image(ImageSpecification specification, BufferedImage image) {
        this.specification = specification;
        this.image = image;
    }

    public static Image anImage(String fileName, ImageSpecification specification, InputStream content) {
        Objects.requireNonNull(specification, "specification");
        Objects.requireNonNull(content, "content");
        String extension = fileName == null || fileName.lastIndexOf('.') < 0 ? "" : fileName.substring(fileName.lastIndexOf('.') + 1);
        if (!specification.accepts(extension)) {
            throw new ImageSpecificationComplianceException(
                    "Image file name " + fileName + " does not end in one of: " + specification.describeFormats());
        }
        byte[] bytes;
        try {
            bytes = content.readAllBytes();
        } catch (IOException e) {
            throw new ImageIOException("Unable to read image " + fileName, e);
        }
        if (bytes.length == 0) {
            throw new ImageSpecificationComplianceException("Image " + fileName + " is empty");
        }
        try (ImageInputStream input = new MemoryCacheImageInputStream(new ByteArrayInputStream(bytes))) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(input);
            if (!readers.hasNext()) {
                throw new ImageIOException(fileName + " is not a readable image");
            }
            ImageReader reader = readers.next();
            try {
                reader.setInput(input, true, true);
                String format = reader.getFormatName();
                if (!specification.accepts(format)) {
                    throw new ImageSpecificationComplianceException(
                            "Image " + fileName + " is " + format + ", not one of: " + specification.describeFormats());
                }
                int width = reader.getWidth(0);
                int height = reader.getHeight(0);
                if (width < 1 || height < 1 || width > MAX_SOURCE_SIDE || height > MAX_SOURCE_SIDE
                        || (long) width * height > MAX_SOURCE_PIXELS) {
                    throw new ImageSpecificationComplianceException(
                            "Image " + fileName + " has an unsupported size " + width + "x" + height);
                }
                return new Image(specification, reader.read(0));
            } finally {
                reader.dispose();
            }
        } catch (ImageIOException | ImageSpecificationComplianceException e) {
            throw e;
        } catch (IOException | RuntimeException e) {
            throw new ImageIOException("Unable to decode image " + fileName, e);
        }
    }

    /** This image shrunk to fit the specification's box, keeping its aspect ratio. */
    public Image scale() {
        int width = image.getWidth();
        int height = image.getHeight();
        double factor = Math.min((double) specification.getMaxWidth() / width, (double) specification.getMaxHeight() / height);
        if (factor >= 1.0) {
            return this;
        }
        int targetWidth = Math.max(1, (int) Math.round(width * factor));
        int targetHeight = Math.max(1, (int) Math.round(height * factor));
        // Halve in steps first: one big bicubic step skips most source pixels and aliases.
        BufferedImage current = image;
        while (current.getWidth() / 2 >= targetWidth && current.getHeight() / 2 >= targetHeight) {
            current = resize(current, current.getWidth() / 2, current.getHeight() / 2);
        }
        return new Image(specification, resize(current, targetWidth, targetHeight));
    }

    /** The image encoded as PNG. */
    public byte[] getBytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            if (!ImageIO.write(image, "png", out)) {
                throw new ImageIOException("No PNG writer for this image");
            }
        } catch (IOException e) {
            throw new ImageIOException("Unable to encode the image as PNG", e);
        }
        return out.toByteArray();
    }

    private static BufferedImage resize(BufferedImage source, int width, int height) {
        BufferedImage target = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = target.createGraphics();
        try {
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            graphics.drawImage(source, 0, 0, width, height, null);
        } finally {
            graphics.dispose();
        }
        return target;
    }
}
