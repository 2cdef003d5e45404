/*
 * Shared string constants for hub branding requests: a versioned response media type and a request
 * parameter name.
 */
package com.vmware.endusercatalog.api.hub;

public final class HubBrandingConstants {

    public static final String BRANDING_RESPONSE_API_VERSION_1 =
            "application/vnd.vmware.catalog.hub-branding-details.v1+json";

    public static final String REQUEST_PARAM_DEFAULT_BRANDING_ACCEPTABLE = "defaultBrandingAcceptable";

    private HubBrandingConstants() {
        // not called
    }
}
