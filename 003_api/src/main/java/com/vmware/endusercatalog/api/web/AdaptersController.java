/*
 * REST endpoint that reports the adapters configured for the caller's tenant. It resolves the
 * tenant from the request, asks AdapterService for per-type adapter details and for the adapter
 * type acting as identity provider, and combines both into one resource.
 */
package com.vmware.endusercatalog.api.web;

import com.vmware.endusercatalog.api.service.AdapterService;
import com.vmware.endusercatalog.api.web.resources.AdapterDetailsResource;
import com.vmware.endusercatalog.domain.AdapterDetails;
import com.vmware.endusercatalog.domain.AdapterType;
import com.vmware.endusercatalog.repositories.TenantAdapters;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * Endpoint to fetch info about the adapters that are configured for an end user
 */
@RestController
@RequestMapping("/services/api/adapters")
@Api(tags = {""})
public class AdaptersController extends BaseController {

    // A vendor media type, so only requests that accept this type, or any type, are matched by the
    // GET mapping.
    private static final String RESPONSE_TYPE = "application/vnd.vmware.catalog.adapters.details+json";

    @Autowired
    private AdapterService adapterService;

    /**
     * Get details for all of the adapters configured for a tenant
     *
     * @param request servlet request
     * @return list of adapters configured for a tenant
     */
    @ApiOperation(value = "getAdaptersDetails", notes = "get Adapters Details",
            response = AdapterDetailsResource.class)
    @RequestMapping(produces = RESPONSE_TYPE, method = RequestMethod.GET)
    @ResponseBody
    public AdapterDetailsResource getAdaptersDetails(HttpServletRequest request) {
        TenantAdapters tenantAdapters = getTenantContext(request);
        // Without a tenant context there is nothing to look up, so the request fails with the 404
        // declared on AdapterDetailsNotFoundException before any service call.
        if (Objects.isNull(tenantAdapters)) {
            throw new AdapterDetailsNotFoundException();
        }
        // The details map is keyed by AdapterType. The resource also receives which of those types
        // is the identity provider, so clients can tell it apart.
        Map<AdapterType, AdapterDetails> adapterDetails = adapterService.getAdapterDetails(tenantAdapters);
        AdapterType adapterConfiguredAsIdp = adapterService.getAdapterConfiguredAsIdp(tenantAdapters);
        return new AdapterDetailsResource(adapterDetails, adapterConfiguredAsIdp, getApiRequest(request));
    }
}
