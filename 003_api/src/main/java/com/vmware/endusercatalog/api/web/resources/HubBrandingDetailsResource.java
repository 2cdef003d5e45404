/*
 * Wraps HubBrandingDetails as a hypermedia resource whose JSON carries the branding fields plus
 * links. The constructor always adds a self link and two upload links built on the request's base
 * URL. It then adds a media link for the company logo and one for the navigation bar icon, each
 * only when that item is present. Both media links come from
 * AbstractHubBrandingController.buildMediaLink, so their form follows that helper.
 */
package com.vmware.endusercatalog.api.web.resources;

import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.vmware.endusercatalog.api.web.AbstractHubBrandingController;
import com.vmware.endusercatalog.api.web.ApiRequest;
import com.vmware.endusercatalog.domain.brand.hub.HubBrandingDetails;
import com.vmware.endusercatalog.domain.brand.hub.NavigationBarBranding;

import java.util.Objects;

import org.springframework.hateoas.Link;

public class HubBrandingDetailsResource extends BaseWebResource {

    /**
     * Rel names under which the constructor adds links; clients find each link by these keys.
     */
    public static final String COMPANY_LOGO_URL_REL_KEY = "companylogo-url";
    public static final String COMPANY_LOGO_UPLOAD_REL_KEY = "upload-companylogo";
    public static final String NAV_BAR_ICON_URL_REL_KEY = "navbar-icon-url";
    public static final String NAV_BAR_ICON_UPLOAD_REL_KEY = "upload-navbar-icon";

    /**
     * Unwrapped, so the branding fields sit at the top level of the JSON beside the links rather
     * than in a nested object.
     */
    @JsonUnwrapped
    private final HubBrandingDetails hubBrandingDetails;

    public HubBrandingDetailsResource(HubBrandingDetails hubBrandingDetails, ApiRequest apiRequest) {
        this.hubBrandingDetails = hubBrandingDetails;

        add(createSelfLink(apiRequest));
        // The upload paths are fixed and appended to the base URL, so they do not depend on which
        // path served the request.
        add(createRelativeLink(apiRequest.getBaseUrl(),
                "/services/console/api/hub-branding/companylogo", COMPANY_LOGO_UPLOAD_REL_KEY));
        add(createRelativeLink(apiRequest.getBaseUrl(),
                "/services/console/api/hub-branding/navbaricon", NAV_BAR_ICON_UPLOAD_REL_KEY));

        if (Objects.nonNull(hubBrandingDetails.getCompanyLogo())) {
            add(new Link(AbstractHubBrandingController
                    .buildMediaLink(hubBrandingDetails.getCompanyLogo(), apiRequest),
                    COMPANY_LOGO_URL_REL_KEY));
        }
        // Needs both a navigation bar and its icon, so a missing bar yields no icon link instead
        // of a NullPointerException.
        if (isNavigationBarIconPresent(hubBrandingDetails.getNavigationBar())) {
            add(new Link(AbstractHubBrandingController
                    .buildMediaLink(hubBrandingDetails.getNavigationBar().getIcon(), apiRequest),
                    NAV_BAR_ICON_URL_REL_KEY));
        }
    }

    private boolean isNavigationBarIconPresent(NavigationBarBranding navigationBarBranding) {
        return Objects.nonNull(navigationBarBranding) && Objects.nonNull(navigationBarBranding.getIcon());
    }

    public HubBrandingDetails getHubBrandingDetails() {
        return this.hubBrandingDetails;
    }
}
