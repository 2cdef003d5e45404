/*
 * Serves the signed-in user's device endpoints: listing their devices, unlinking one device, and
 * reading ThinApp device requests for an app. Each handler first resolves the tenant adapters and
 * the user context from the servlet request through inherited BaseController helpers. It then
 * delegates to WorkspaceService or EntitlementService and wraps the result in a HAL resource built
 * from the request's ApiRequest. The device-list and unlink handlers call
 * ensureWorkspaceConfigured before touching the workspace service; the ThinApp handler goes
 * straight to the entitlement service.
 */
package com.vmware.endusercatalog.api.web;

import com.vmware.endusercatalog.api.service.EntitlementService;
import com.vmware.endusercatalog.api.service.WorkspaceService;
import com.vmware.endusercatalog.api.web.resources.BaseWebResource;
import com.vmware.endusercatalog.api.web.resources.ThinappDeviceRequestsResource;
import com.vmware.endusercatalog.api.web.resources.UnlinkUserDeviceResource;
import com.vmware.endusercatalog.api.web.resources.UserDeviceResource;
import com.vmware.endusercatalog.domain.AppKey;
import com.vmware.endusercatalog.domain.AppSubType;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.domain.workspace.ThinappDeviceRequest;
import com.vmware.endusercatalog.repositories.TenantAdapters;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.hateoas.Resources;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Api(tags = "user")
public class UserDevicesController extends BaseController {

    /**
     * One HAL media type shared by all three mappings, so a request whose Accept header rules it
     * out is not routed to these handlers.
     */
    private static final String RESPONSE_MEDIA_TYPE = "application/hal+json";

    @Autowired
    WorkspaceService workspaceService;

    @Autowired
    EntitlementService entitlementService;

    @RequestMapping(value = "/services/api/user/devices", method = RequestMethod.GET, produces = RESPONSE_MEDIA_TYPE)
    @ApiOperation(value = "getDevices", response = Resources.class)
    @SuppressWarnings("unchecked")
    public Resources<UserDeviceResource> getDevices(HttpServletRequest request,
        @ApiParam @RequestParam(value = "appSubType", required = false) final String appSubType) {

        final TenantAdapters tenantAdapters = getTenantContext(request);
        // Called before the sub type is parsed and before the service is queried, so whatever it
        // enforces applies ahead of both.
        ensureWorkspaceConfigured(tenantAdapters);
        final ApiRequest apiRequest = getApiRequest(request);

        // A null or empty appSubType leaves subType null, and that null is passed to the service
        // as the filter. Any other text goes to AppSubType.valueOf unchanged, with no trimming or
        // case change, so "thinapp" and "THINAPP" reach it as different strings.
        AppSubType subType = null;
        if (!StringUtils.isEmpty(appSubType)) {
            subType = AppSubType.valueOf(appSubType);
        }

        // Each device from the service becomes one UserDeviceResource sharing the same apiRequest,
        // in the order the service returned them.
        final List<UserDeviceResource> devicesResources = workspaceService
            .getDevices(getUserContext(request), tenantAdapters, subType)
            .stream().map(device -> new UserDeviceResource(device, apiRequest))
            .collect(Collectors.toList());

        return new Resources(devicesResources, BaseWebResource.createSelfLink(apiRequest));
    }

    @RequestMapping(value = "/services/api/user/devices/{deviceId}/unlink",
            method = RequestMethod.PUT, produces = RESPONSE_MEDIA_TYPE)
    @ApiOperation(value = "unlinkDevice", response = UnlinkUserDeviceResource.class)
    public UnlinkUserDeviceResource unlinkDevice(@ApiParam @PathVariable("deviceId") final String deviceId,
                                                 HttpServletRequest request) {
        final UserContext userContext = getUserContext(request);
        final TenantAdapters tenantAdapters = getTenantContext(request);

        ensureWorkspaceConfigured(tenantAdapters);
        // The response is built from the request context alone and carries nothing returned by the
        // unlink call.
        workspaceService.unlinkDevice(userContext, tenantAdapters, deviceId);
        return new UnlinkUserDeviceResource(getApiRequest(request));
    }

    @RequestMapping(value = "/services/api/thinapps/deviceRequests/{appId}",
        method = RequestMethod.GET, produces = RESPONSE_MEDIA_TYPE)
    @ApiOperation(value = "getThinappDeviceRequests", response = ThinappDeviceRequestsResource.class)
    public ThinappDeviceRequestsResource getThinappDeviceRequests(@ApiParam @PathVariable("appId") final String appId,
        HttpServletRequest request) {
        // get the user context
        final UserContext userContext = getUserContext(request);

        // get tenant context
        final TenantAdapters tenantAdapters = getTenantContext(request);

        final Optional<List<ThinappDeviceRequest>> retVal = entitlementService
            .getThinappDeviceRequests(userContext, tenantAdapters, AppKey.createAppKey(appId));

        // An empty Optional from the service becomes an empty list, so the resource always
        // receives a non-null list.
        final List<ThinappDeviceRequest> deviceReqs = retVal.orElseGet(Collections::emptyList);

        return new ThinappDeviceRequestsResource(deviceReqs, getApiRequest(request));
    }

}
