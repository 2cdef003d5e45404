/*
 * Requires a non-blank bearer token on each request and hands it to
 * AuthenticationService.checkValidServiceAuthToken. A missing or blank token throws
 * UnauthorizedAccessException. Otherwise preHandle returns true once the check returns without
 * throwing.
 */
package com.vmware.endusercatalog.api.web.interceptor;

import com.vmware.endusercatalog.auth.AuthenticationService;
import com.vmware.endusercatalog.auth.UnauthorizedAccessException;
import com.vmware.endusercatalog.utils.WebUtils;

import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

public class ApiTenantConfigAuthInterceptor extends ApiBaseInterceptor {
    private final AuthenticationService authenticationService;

    public ApiTenantConfigAuthInterceptor(AuthenticationService authenticationService) {
        this.authenticationService = authenticationService;
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        String token = WebUtils.getBearerToken(request);
        // isNotBlank also rejects a token made only of whitespace, which then throws like a
        // missing one.
        return Optional.ofNullable(token)
                .filter(StringUtils::isNotBlank)
                .map(authToken -> {
                    authenticationService.checkValidServiceAuthToken(token);
                    return Boolean.TRUE;
                })
                .orElseThrow(UnauthorizedAccessException::new);
    }
}
