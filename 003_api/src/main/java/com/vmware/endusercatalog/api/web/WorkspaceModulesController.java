/*
 * Serves the workspace modules for the current user and tenant through one GET endpoint. The
 * handler resolves the user and tenant context through inherited BaseController helpers. It
 * returns WorkspaceService's Modules object directly as the response body, with no resource
 * wrapper or links added here.
 */
package com.vmware.endusercatalog.api.web;

import com.vmware.endusercatalog.api.service.WorkspaceService;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.domain.workspace.Modules;
import com.vmware.endusercatalog.repositories.TenantAdapters;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/services/api/modules")
@Api(tags = "")
public class WorkspaceModulesController extends BaseController {

    @Autowired
    private WorkspaceService workspaceService;

    @RequestMapping(method = RequestMethod.GET, produces = "application/hal+json")
    @ApiOperation(value = "getModules", response = Modules.class)
    public Modules getModules(HttpServletRequest request) {
        final UserContext userContext = getUserContext(request);
        final TenantAdapters tenantAdapters = getTenantContext(request);

        // Whatever Modules the service returns is serialized as-is, so its shape is the response
        // contract for this endpoint.
        return workspaceService.getModules(userContext, tenantAdapters);
    }
}
