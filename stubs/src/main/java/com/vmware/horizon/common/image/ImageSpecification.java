/*
 * Stand-in for the identity server's image library (com.vmware.horizon.common.image), not
 * available from any registry. Written only from this repo's caller, HubBrandingAdminController,
 * which uses MOBILE_LOGO. The sizes and formats are this stand-in's choice.
 */
package com.vmware.horizon.common.image;

import java.util.Arrays;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

/** What an uploaded image must be: one of the formats, and the box that scale() fits it into. */
public enum ImageSpecification {

    /** PNG, JPEG (.jpg/.jpeg) or GIF, scaled to fit 512 x 512. */
    MOBILE_LOGO(512, 512, "png", "jpg", "gif");

    private final int maxWidth;
    private final int maxHeight;
    private final Set<String> formats;

    ImageSpecification(int maxWidth, int maxHeight, String... formats) {
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.formats = Arrays.stream(formats).map(ImageSpecification::normalize).collect(Collectors.toSet());
    }

    int getMaxWidth() {
        return maxWidth;
    }

    int getMaxHeight() {
        return maxHeight;
    }

    /** Whether a file extension or javax.imageio format name is one of the accepted formats. */
    boolean accepts(String formatOrExtension) {
        return formatOrExtension != null && formats.contains(normalize(formatOrExtension));
    }

    String describeFormats() {
        return String.join(", ", formats);
    }

    private static String normalize(String format) {
        String lower = format.trim().toLowerCase(Locale.ROOT);
        return "jpg".equals(lower) ? "jpeg" : lower;
    }
}
