/*
 * Serves the hub branding details of the tenant resolved from the request. It does this by
 * delegating to the inherited helper getBrandingDetailsWithMediaLinks.
 */
package com.vmware.endusercatalog.api.web;

import com.vmware.endusercatalog.domain.brand.hub.HubBrandingDetails;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/services/api/resources/hub-branding")
@Api(tags = "HubBranding")
public class HubBrandingController extends AbstractHubBrandingController {

    @GetMapping(produces = "application/vnd.vmware.catalog.hub-branding-details.v1+json")
    @ApiOperation(value = "getBrandingDetails",
            notes = "get HubBranding Details",
            response = HubBrandingDetails.class)
    public HubBrandingDetails getBrandingDetails(HttpServletRequest request,
                                                    @ApiParam @RequestParam(value = "defaultBrandingAcceptable",
                                                            required = false, defaultValue = "false") boolean
                                                            defaultBrandingAcceptable) {
        // Passes the tenant context, the defaultBrandingAcceptable flag (false when absent) and
        // the API request to the inherited helper, and returns its result unchanged.
        return getBrandingDetailsWithMediaLinks(getTenantContext(request),
                defaultBrandingAcceptable,
                getApiRequest(request));
    }
}
