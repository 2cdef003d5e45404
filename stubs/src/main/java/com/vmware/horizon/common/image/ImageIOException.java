/*
 * Stand-in for the identity server's image library (com.vmware.horizon.common.image), not
 * available from any registry. Written only from this repo's caller, HubBrandingAdminController,
 * which catches ImageIOException and ImageSpecificationComplianceException in one multi-catch
 * (so neither extends the other; both are unchecked).
 */
package com.vmware.horizon.common.image;

/** The upload cannot be read, or is not an image that javax.imageio can decode. */
public class ImageIOException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ImageIOException(String message) {
        super(message);
    }

    public ImageIOException(String message, Throwable cause) {
        super(message, cause);
    }
}
