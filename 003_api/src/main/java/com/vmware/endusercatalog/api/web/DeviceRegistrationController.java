/*
 * Exposes device registration endpoints for end users: registering a device as container managed,
 * reading management and registration details, unregistering a device, and listing child groups
 * for registration. Each handler resolves the tenant through BaseController's getTenantContext and
 * builds an ApiRequest from the servlet request. It then delegates to RegistrationService and
 * wraps the result in a response resource. The two detail handlers share one service call and
 * differ only in whether a platform type is passed and which parts of the result reach the
 * response.
 */
package com.vmware.endusercatalog.api.web;

import com.vmware.endusercatalog.api.service.RegistrationService;
import com.vmware.endusercatalog.api.web.resources.ChildGroupDetailsResource;
import com.vmware.endusercatalog.api.web.resources.DeviceRegistrationDetailsResource;
import com.vmware.endusercatalog.api.web.resources.RegistrationResource;
import com.vmware.endusercatalog.domain.devices.DevicePlatformDetails;
import com.vmware.endusercatalog.domain.devices.DevicePlatformType;
import com.vmware.endusercatalog.domain.devices.DeviceRegisterConfirmationDetails;
import com.vmware.endusercatalog.domain.devices.DeviceRegisterDetails;
import com.vmware.endusercatalog.domain.devices.DeviceRegistrationDetails;
import com.vmware.endusercatalog.repositories.TenantAdapters;
import com.vmware.endusercatalog.utils.JsonUtils;
import com.vmware.endusercatalog.utils.WebUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Api(tags = "device")
public class DeviceRegistrationController extends BaseController {

    @SuppressFBWarnings(justification = "generated code")
    private static final Logger LOGGER = LoggerFactory.getLogger(DeviceRegistrationController.class);

    /**
     * Register requests must carry this content type to match the mapping. The constant is public,
     * so other classes can refer to the same value.
     */
    public static final String REGISTER_API_REQUEST_VERSION_1 = "application/vnd.vmware.catalog.devices-register-v1+json";
    public static final String REGISTER_API_RESPONSE_VERSION_1 = "application/vnd.vmware.catalog.devices-register-confirmation-v1-hal+json";

    /**
     * Each read endpoint below produces its own versioned media type, so the client's Accept
     * header decides which mapping can answer.
     */
    private static final String DEVICE_REGISTER_DETAILS_API_RESPONSE_VERSION_1 = "application/vnd.vmware.catalog.devices-registration-details-v1-hal+json";
    private static final String DEVICE_MGMT_REGISTER_DETAILS_API_RESPONSE_VERSION_1 = "application/vnd.vmware.catalog.devices-management-registration-details-v1-hal+json";
    private static final String CHILD_GROUPS_RESPONSE_MEDIA_TYPE = "application/vnd.vmware.catalog.child-groups-v1-hal+json";

    @Autowired
    private RegistrationService registrationService;

    @RequestMapping(value = "/services/api/devices/register", method = RequestMethod.POST,
            consumes = REGISTER_API_REQUEST_VERSION_1, produces = REGISTER_API_RESPONSE_VERSION_1)
    @ApiOperation(value = "registerDeviceAsContainerManaged", notes = "Register the device to MDM",
            response = com.vmware.endusercatalog.api.web.resources.RegistrationResource.class)
    public RegistrationResource registerDeviceAsContainerManaged(@ApiParam @RequestBody DeviceRegisterDetails deviceRegisterDetails,
                                    HttpServletRequest request) {
        // Tenant and request context are resolved first, so the log line and the service call both
        // use the same tenant id, user agent and locale.
        TenantAdapters tenantAdapters = getTenantContext(request);
        ApiRequest apiRequest = getApiRequest(request);

        // Copies each request header name with the value getHeader returns for it; for a header
        // that appears more than once, that is its first value.
        Map<String, String> headersMap = new HashMap<String, String>();
        Collections.list(request.getHeaderNames())
                .forEach(headerName -> headersMap.put(headerName, request.getHeader(headerName)));

        // Only the platform details, not the whole registration body, are serialized to JSON for
        // the log line.
        DevicePlatformDetails devicePlatformDetails = deviceRegisterDetails.getDevicePlatformDetails();
        LOGGER.info("Device Registration call with tenantId: {}, userAgent: {}, deviceRegisterDetails: {}",
                new Object[] { tenantAdapters.getTenantId(), apiRequest.getUserAgent(),
                        JsonUtils.convertToJson(devicePlatformDetails) });

        // The service receives the register details plus values taken from the request: the value
        // of the cookie named here, the base URL, and the user agent and locale carried by
        // ApiRequest.
        DeviceRegisterConfirmationDetails registerConfirmationDetails = registrationService.registerContainerDevice(tenantAdapters,
                deviceRegisterDetails, WebUtils.getCookieValue(request, "HZN"), WebUtils.getBaseUrl(request),
                apiRequest.getUserAgent(), apiRequest.getLocale());

        return new RegistrationResource(apiRequest, registerConfirmationDetails);
    }

    @RequestMapping(value = "/services/api/user/devices/{deviceId}", method = RequestMethod.GET,
            produces = DEVICE_REGISTER_DETAILS_API_RESPONSE_VERSION_1)
    @Deprecated
    @ApiOperation(value = "getDeviceRegistrationDetails", notes = "Get device reg details",
            response = com.vmware.endusercatalog.api.web.resources.DeviceRegistrationDetailsResource.class)
    public DeviceRegistrationDetailsResource getDeviceRegistrationDetails(@ApiParam @PathVariable("deviceId") String deviceId,
            @ApiParam @RequestParam(value = "registDetails", required = false) boolean deviceRegistDetails, HttpServletRequest request) {

        // The flag is optional, and Spring binds a missing primitive boolean to false. Only an
        // explicit registDetails=true reaches the service; anything else fails with
        // UnsupportedOperationException.
        if (!deviceRegistDetails) {
            throw new UnsupportedOperationException("Query parameter 'registDetails' is not set to true");
        }
        ApiRequest apiRequest = getApiRequest(request);
        // No platform type is passed here, unlike the deviceType endpoint below. The locale comes
        // from the servlet request rather than from ApiRequest.
        DeviceRegistrationDetails deviceRegistrationDetails = registrationService.getDeviceRegistrationDetails(getTenantContext(request),
                getUserContextOpt(request), deviceId, Optional.empty(),
                getAccessTokenCookieOpt(request), apiRequest.getUserAgent(), request.getLocale());
        // Only the management details reach the response; the registration part is left null for
        // this deprecated endpoint.
        return new DeviceRegistrationDetailsResource(deviceRegistrationDetails.getDeviceMgmtDetails(), null);
    }

    @RequestMapping(value = "/services/api/user/devices/{deviceId}", method = RequestMethod.DELETE)
    @ApiOperation(value = "unregisterDevice", notes = "Unregister the device", response = org.springframework.http.ResponseEntity.class)
    public ResponseEntity<String> unregisterDevice(@ApiParam @PathVariable("deviceId") String deviceId, HttpServletRequest request) {
        ApiRequest apiRequest = getApiRequest(request);
        boolean deviceUnregistered = registrationService.unregisterDevice(getTenantContext(request), getUserContextOpt(request), deviceId,
                getAccessTokenCookieOpt(request), apiRequest.getUserAgent(), request.getLocale());
        // A true result from the service answers 202 Accepted and false answers 204 No Content;
        // neither response has a body.
        return deviceUnregistered ? new ResponseEntity(HttpStatus.ACCEPTED) : new ResponseEntity(HttpStatus.NO_CONTENT);
    }

    @RequestMapping(value = "/services/api/user/devices/childGroups", method = RequestMethod.GET,
            produces = CHILD_GROUPS_RESPONSE_MEDIA_TYPE)
    @ApiOperation(value = "getChildGroupsForDeviceReg", notes = "Get Child Groups",
            response = com.vmware.endusercatalog.api.web.resources.ChildGroupDetailsResource.class)
    public ChildGroupDetailsResource getChildGroupsForDeviceReg(@ApiParam @RequestParam(value = "groupId", required = false) String parentGroupId,
            HttpServletRequest request) {
        ApiRequest apiRequest = getApiRequest(request);
        // A missing groupId parameter becomes Optional.empty, so the service receives an empty
        // Optional rather than null. Unlike the other handlers here, this one calls getUserContext
        // rather than getUserContextOpt.
        return new ChildGroupDetailsResource(registrationService.getChildGroupsForDeviceReg(getTenantContext(request),
                getUserContext(request), Optional.ofNullable(parentGroupId), apiRequest.getUserAgent()), apiRequest);
    }

    @RequestMapping(value = "/services/api/user/devices/{deviceId}/deviceTypes/{deviceType}", method = RequestMethod.GET,
            produces = DEVICE_MGMT_REGISTER_DETAILS_API_RESPONSE_VERSION_1)
    @ApiOperation(value = "getDeviceManagementAndRegistrationDetails", notes = "Get device management and registration details",
            response = com.vmware.endusercatalog.api.web.resources.DeviceRegistrationDetailsResource.class)
    public DeviceRegistrationDetailsResource getDeviceManagementAndRegistrationDetails(@ApiParam @PathVariable("deviceId") String deviceId,
            @ApiParam @PathVariable("deviceType") DevicePlatformType devicePlatformType, HttpServletRequest request) {
        ApiRequest apiRequest = getApiRequest(request);
        // Spring binds the deviceType path segment to DevicePlatformType before this method runs,
        // so a value that matches no enum constant never gets here. The bound type is passed to
        // the service as a present Optional.
        DeviceRegistrationDetails deviceRegistrationDetails = registrationService.getDeviceRegistrationDetails(getTenantContext(request),
                getUserContextOpt(request), deviceId, Optional.of(devicePlatformType),
                getAccessTokenCookieOpt(request), apiRequest.getUserAgent(), request.getLocale());
        // Both the management details and the registration info go into the resource, unlike the
        // deprecated endpoint above.
        return new DeviceRegistrationDetailsResource(deviceRegistrationDetails.getDeviceMgmtDetails(),
                deviceRegistrationDetails.getDeviceRegistrationInfo());
    }
}
