/*
 * Guards an admin tenant API: each request needs a non-empty bearer token that the authentication
 * service accepts as an admin token for the request's tenant under the CreateWSOneCatalogTenant
 * name, or InvalidAccessTokenException is thrown. The tenant comes from the USER_TENANT_CONTEXT
 * request attribute, so the interceptor that stores it must run before this one.
 */
package com.vmware.endusercatalog.api.web.interceptor;

import com.vmware.endusercatalog.auth.AuthenticationService;
import com.vmware.endusercatalog.mdm.InvalidAccessTokenException;
import com.vmware.endusercatalog.repositories.TenantAdapters;
import com.vmware.endusercatalog.utils.WebUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

public class AdminConsoleTenantApiInterceptor extends ApiBaseInterceptor {
    private final AuthenticationService authenticationService;

    public AdminConsoleTenantApiInterceptor(AuthenticationService authenticationService){
        this.authenticationService = authenticationService;
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        String accessToken = WebUtils.getBearerToken(request);

        if(StringUtils.isEmpty(accessToken)){
            // bearer token not found
            throw new InvalidAccessTokenException();
        }

        // Stored by ApiTenantAdaptersInterceptor once it has resolved the tenant.
        TenantAdapters tenantAdapters = (TenantAdapters) request.getAttribute("USER_TENANT_CONTEXT");

        if(!authenticationService.isValidAdminToken(accessToken,tenantAdapters.getTenantId(),"CreateWSOneCatalogTenant")){
            throw new InvalidAccessTokenException();
        }
        return true;
    }
}
