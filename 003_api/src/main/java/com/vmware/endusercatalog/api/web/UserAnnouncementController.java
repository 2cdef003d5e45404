/*
 * Serves the current user's announcement for the request's user and tenant contexts, both taken
 * from the inherited base controller. GET asks the workspace service for the announcement and
 * wraps it as a HAL resource, or answers 204 with an empty body when there is none. DELETE asks
 * the workspace service to dismiss it and always answers 204.
 */
package com.vmware.endusercatalog.api.web;

import com.vmware.endusercatalog.api.service.WorkspaceService;
import com.vmware.endusercatalog.api.web.resources.UserAnnouncementResource;
import com.vmware.endusercatalog.domain.UserAnnouncement;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.repositories.TenantAdapters;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/services/api/user/announcements/current")
@Api(tags = { "user" })
public class UserAnnouncementController extends BaseController {

    @Autowired
    private WorkspaceService workspaceService;

    @RequestMapping(produces = "application/hal+json", method = RequestMethod.GET)
    @ApiOperation(value = "getUserAnnouncement", notes = "This API is used to get the current user " +
            "announcement message posted by tenant operator through vIDM user notification management API.")
    public UserAnnouncementResource getUserAnnouncement(HttpServletRequest request, HttpServletResponse response) {
        UserContext userContext = getUserContext(request);
        TenantAdapters tenantAdapters = getTenantContext(request);

        // The service gets both contexts, so an announcement is looked up for this user within
        // this tenant.
        Optional<UserAnnouncement> userAnnouncement =
                workspaceService.getUserAnnouncement(userContext, tenantAdapters);

        // A present announcement is wrapped with the request's API details, which the resource
        // uses for its representation.
        return userAnnouncement
                .map(announcement -> new UserAnnouncementResource(announcement, getApiRequest(request)))
                .orElseGet(() -> {
                    // Status is set before returning null, so Spring writes a 204 with no body
                    // instead of an empty JSON document.
                    response.setStatus(HttpStatus.NO_CONTENT.value());
                    return null;
                });
    }

    @RequestMapping(method = RequestMethod.DELETE)
    @ApiOperation(value = "dismissUserAnnouncement", notes = "Dismiss User Announcement")
    public void dismissUserAnnouncement(HttpServletRequest request, HttpServletResponse response) {
        UserContext userContext = getUserContext(request);
        TenantAdapters tenantAdapters = getTenantContext(request);

        // Any exception from the service propagates before the 204 is set, so a 204 means the
        // dismiss call returned normally.
        workspaceService.dismissUserAnnouncement(userContext, tenantAdapters);
        response.setStatus(HttpStatus.NO_CONTENT.value());
    }

}
