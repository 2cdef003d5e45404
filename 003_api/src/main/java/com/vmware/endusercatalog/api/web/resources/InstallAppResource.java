/*
 * Exposes InstallAppDetails as JSON: status is always written, while the optional fields are left
 * out when absent.
 */
package com.vmware.endusercatalog.api.web.resources;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.vmware.endusercatalog.domain.InstallAppDetails;

public class InstallAppResource extends BaseWebResource {

    private final InstallAppDetails installAppDetails;

    public InstallAppResource(InstallAppDetails installAppDetails) {
        this.installAppDetails = installAppDetails;
    }

    /**
     * Written as the status constant's name; the status must be non-null.
     */
    public String getStatus() {
        return installAppDetails.getStatus().name();
    }

    /**
     * NON_NULL omits the launch URL only when it is null; an empty string is still written.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String getLaunchUrl() {
        return installAppDetails.getLaunchUrl();
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String getRedirectUrl() {
        return installAppDetails.getRedirectUrl();
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String getMessage() {
        return installAppDetails.getMessage();
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String getEulaContentId() {
        return installAppDetails.getEulaContentId();
    }

    /**
     * Unlike the getters above, NON_EMPTY also drops an empty string, so a value of "" yields no
     * privacyUrl property.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public String getPrivacyUrl() {
        return installAppDetails.getPrivacyUrl();
    }
}
