/*
 * REST endpoint that clears the in-app notification beacon for the calling user. It resolves the
 * user and tenant from the servlet request, hands both to InAppNotificationService, and answers
 * with an empty 204 response.
 */
package com.vmware.endusercatalog.api.web;

import com.vmware.endusercatalog.api.service.InAppNotificationService;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.repositories.TenantAdapters;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/services/api/actioncards/beacon")
@Api(tags = {"beacon"})
/**
 * End points for managing the beacon and notifications for In-App Notifications
 */
public class ActionCardBeaconController extends BaseController {

    @Autowired
    InAppNotificationService inAppNotificationService;

    @ApiOperation(value = "clearBeacon", notes = "Clears the beacon for the current user, marking all notifications as read.")
    @RequestMapping(method = RequestMethod.DELETE)
    public void clearBeacon(HttpServletRequest servletRequest, HttpServletResponse servletResponse) {
        // Both contexts come from BaseController helpers reading the current request; the service
        // needs the user and the tenant together.
        UserContext userContext = getUserContext(servletRequest);
        TenantAdapters tenantAdapters = getTenantContext(servletRequest);
        inAppNotificationService.clearBeacon(userContext, tenantAdapters);
        // A void handler that takes HttpServletResponse would otherwise send the default 200.
        // Setting 204 tells clients there is no body.
        servletResponse.setStatus(HttpStatus.NO_CONTENT.value());
    }
}
