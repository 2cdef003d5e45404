/*
 * Loads the admin console user context for console API requests and stores it under
 * ADMIN_CONSOLE_CONTEXT for later handlers. Three exact paths pass through with no context: the
 * console API root, launch and logout. Every other path needs a non-null context from
 * AdminContextHelper, or the request fails with UserContextNotFoundException.
 */
package com.vmware.endusercatalog.api.web.interceptor;

import com.vmware.endusercatalog.api.web.console.AdminContextHelper;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.domain.UserContextNotFoundException;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.util.UrlPathHelper;

public class ApiAdminConsoleInterceptor extends ApiBaseInterceptor {

    @SuppressFBWarnings(justification = "generated code")
    private static final Logger LOGGER = LoggerFactory.getLogger(ApiAdminConsoleInterceptor.class);

    private final AdminContextHelper adminContextHelper;
    private final UrlPathHelper urlPathHelper = new UrlPathHelper();

    public ApiAdminConsoleInterceptor(AdminContextHelper adminContextHelper) {
        this.adminContextHelper = adminContextHelper;
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        if(!isAdminContextRequired(request)){
            return true;
        }
        UserContext userContext = adminContextHelper.getAdminContext(request);
        // The attribute is set before the null check, so a request that fails here still carries
        // the null value.
        request.setAttribute("ADMIN_CONSOLE_CONTEXT", userContext);
        if(Objects.isNull(userContext)){
            throw new UserContextNotFoundException("ADMIN_CONSOLE_CONTEXT");
        }
        return true;
    }

    private boolean isAdminContextRequired(HttpServletRequest request){
        String pathInfo = urlPathHelper.getPathWithinApplication(request);
        LOGGER.info("Checking isAdminContextRequired for path: {}", pathInfo);
        // Compares the path within the application, which excludes the context path, by exact
        // match, so /services/console/api/ with a trailing slash still needs a context.
        return !"/services/console/api/launch".equals(pathInfo) &&
                !"/services/console/api/logout".equals(pathInfo) &&
                !"/services/console/api".equals(pathInfo);
    }
}
