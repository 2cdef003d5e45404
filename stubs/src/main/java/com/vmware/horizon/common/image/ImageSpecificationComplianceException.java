/*
 * Stand-in for the identity server's image library (com.vmware.horizon.common.image), not
 * available from any registry. Written only from this repo's caller, HubBrandingAdminController,
 * which catches ImageIOException and ImageSpecificationComplianceException in one multi-catch
 * (so neither extends the other; both are unchecked).
 */
package com.vmware.horizon.common.image;

/** The upload is an image, or is empty, but does not meet its ImageSpecification. */
public class ImageSpecificationComplianceException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ImageSpecificationComplianceException(String message) {
        super(message);
    }
}
