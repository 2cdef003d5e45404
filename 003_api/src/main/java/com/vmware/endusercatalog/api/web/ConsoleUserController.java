/*
 * Serves the details of the admin who is logged in to the console. The GET handler reads the admin
 * context cookie from the request and passes its value to ConsoleUserService as a session id. It
 * wraps the returned User in a UserResource built with the ApiRequest from BaseController. A
 * request without that cookie ends in UserContextNotFoundException instead of a resource.
 */
package com.vmware.endusercatalog.api.web;

import com.vmware.endusercatalog.api.service.ConsoleUserService;
import com.vmware.endusercatalog.api.web.resources.UserResource;
import com.vmware.endusercatalog.domain.User;
import com.vmware.endusercatalog.domain.UserContextNotFoundException;
import com.vmware.endusercatalog.utils.WebUtils;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Optional;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Api(tags = "admin-details")
public class ConsoleUserController extends BaseController {

    @Autowired
    private ConsoleUserService consoleUserService;

    @RequestMapping(value = "/services/console/api/users/current", produces = "application/hal+json", method = RequestMethod.GET)
    @ApiOperation(value = "getAdminCurrent", notes = "This API will give the details of the current logged-in admin.")
    public UserResource getAdminDetails(HttpServletRequest request) {
        // An empty Optional here means the cookie is absent, so the mapping lambda below is
        // skipped and orElseThrow runs.
        Optional<Cookie> adminContextCookieOpt = WebUtils.getCookie(request, "ADMIN_CONSOLE_CONTEXT");

        return adminContextCookieOpt
                .map(adminContextCookie -> {
                    String sessionId = adminContextCookieOpt.get().getValue();

                    // The cookie value goes to the service unchanged as the session id, and
                    // whatever User comes back is wrapped.
                    User userDetails = consoleUserService.getCurrentUser(sessionId);
                    return new UserResource(userDetails, getApiRequest(request));
                })
                .orElseThrow(() -> new UserContextNotFoundException("ADMIN_CONSOLE_CONTEXT"));
    }
}
