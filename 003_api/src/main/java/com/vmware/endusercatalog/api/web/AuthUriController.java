/*
 * Returns the tenant's Workspace connection URL on one GET path, as plain text or, for HAL JSON
 * clients, wrapped in an AuthURI. Spring picks the handler by matching the request's Accept header
 * against each produces list, and both handlers share getAuthUriString.
 */
package com.vmware.endusercatalog.api.web;

import com.vmware.endusercatalog.domain.AdapterAttributes;
import com.vmware.endusercatalog.domain.AdapterType;
import com.vmware.endusercatalog.domain.AuthURI;
import com.vmware.endusercatalog.repositories.AuthUriNotFoundException;
import com.vmware.endusercatalog.repositories.TenantAdapters;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@Deprecated
@RestController
@RequestMapping(value = "/services/api/authUri")
@Api(tags = "")
public class AuthUriController extends BaseController {

    /**
     * Serves text/plain, text/html or any type, and returns the bare URL string.
     */
    @Deprecated
    @RequestMapping(produces = {MediaType.TEXT_PLAIN_VALUE, MediaType.TEXT_HTML_VALUE, MediaType.ALL_VALUE}, method = RequestMethod.GET)
    @ApiOperation(value = "getAuthUri",
    notes = "get Authorization URI",
    response = String.class)
    public String getAuthUri(HttpServletRequest request) {
        return getAuthUriString(request);
    }

    /**
     * Chosen when the client asks for application/hal+json; wraps the same URL in an AuthURI
     * object.
     */
    @Deprecated
    @RequestMapping(produces = APPLICATION_HAL_JSON, method = RequestMethod.GET)
    @ApiOperation(value = "getAuthUriString",
        notes = "get Authorization String",
        response = String.class)
    public AuthURI getAuthUriJSON(HttpServletRequest request) {
        return new AuthURI(getAuthUriString(request));
    }

    private String getAuthUriString(HttpServletRequest request) {
        TenantAdapters tenantAdapters = getTenantContext(request);

        AdapterAttributes wsConnectionAttributes = tenantAdapters.getConnectionAttributesFor(AdapterType.WORKSPACE);
        // Null attributes mean the tenant has no Workspace adapter connection, which is reported
        // as AuthUriNotFoundException carrying the tenant id.
        if (wsConnectionAttributes == null) {
            throw new AuthUriNotFoundException(tenantAdapters.getTenantId());
        }
        return wsConnectionAttributes.getUrl();
    }

}
