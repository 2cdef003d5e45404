/*
 * Serves the root of the admin console API as a HAL document. It builds a ConsoleApiResource from
 * the request's ApiRequest and the feature toggles of the caller's tenant.
 */
package com.vmware.endusercatalog.api.web;

import com.vmware.endusercatalog.api.web.resources.ConsoleApiResource;
import com.vmware.endusercatalog.repositories.TenantAdapters;

import io.swagger.annotations.ApiOperation;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ConsoleApplicationController extends BaseController {
    @RequestMapping(method = RequestMethod.GET,
        value = "/services/console/api",
        produces = "application/hal+json")
    @ApiOperation(value = "getApi", notes = "get list of apis for admin console",
        response = ConsoleApiResource.class)
    public ConsoleApiResource getApi(HttpServletRequest request) {
        TenantAdapters tenantAdapters = getTenantContext(request);

        // togglesService is not declared in this class, so it is the inherited BaseController
        // field; toggles are looked up by the tenant id of this request.
        return new ConsoleApiResource(getApiRequest(request), togglesService.getToggles(tenantAdapters.getTenantId()));
    }
}
