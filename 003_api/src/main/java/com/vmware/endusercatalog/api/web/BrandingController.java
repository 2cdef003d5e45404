/*
 * Serves tenant branding on one GET endpoint under a vendor-specific media type. It can refresh
 * BrandingService's cache first and then reads the details. It never returns null: uncustomized
 * branding the client does not accept, and absent branding, both become an empty BrandingDetails.
 */
package com.vmware.endusercatalog.api.web;

import com.vmware.endusercatalog.api.service.BrandingService;
import com.vmware.endusercatalog.domain.brand.BrandingDetails;
import com.vmware.endusercatalog.repositories.TenantAdapters;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/services/api/branding")
@Api(tags = "")
public class BrandingController extends BaseController {

    @Autowired
    private BrandingService brandingService;

    /**
     * Versioned vendor media type; the handler is mapped only for requests that accept it.
     */
    private static final String BRANDING_RESPONSE_API_VERSION_1 =
        "application/vnd.vmware.catalog.branding-details.v1+json";

    @RequestMapping(produces = BRANDING_RESPONSE_API_VERSION_1, method = RequestMethod.GET)
    @ApiOperation(value = "getBrandingDetails",
        notes = "get Branding Details",
        response = BrandingDetails.class)
    public BrandingDetails getBrandingDetails(HttpServletRequest request,
                                              @ApiParam
                                              @RequestParam(value = "refreshCache", required = false,
                                                  defaultValue = "false") boolean refreshCache,
                                              @ApiParam
                                              @RequestParam(value = "defaultBrandingAcceptable", required = false,
                                                  defaultValue = "false") boolean defaultBrandingAcceptable) {
        TenantAdapters tenantAdapters = getTenantContext(request);

        // Refresh comes before the read so that the details returned below reflect it.
        if (refreshCache) {
            brandingService.refreshCache(tenantAdapters);
        }

        // Trace: customized null or true returns the details; false returns them only if
        // defaultBrandingAcceptable is true. Otherwise the mapper's null turns the Optional empty,
        // and orElseGet builds a default object, as it also does when the service finds nothing.
        return brandingService.getBrandingDetails(tenantAdapters)
            .map(brandingDetails -> {
                Boolean customized = brandingDetails.isCustomized();
                return customized == null || customized || defaultBrandingAcceptable
                        ? brandingDetails
                        : null;
            })
            .orElseGet(() -> new BrandingDetails.Builder().build());
    }
}
