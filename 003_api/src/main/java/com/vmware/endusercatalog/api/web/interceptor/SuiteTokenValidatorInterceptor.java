/*
 * Lets a request through only when the authentication service accepts the value of the HZN cookie.
 * Otherwise it throws InvalidSuiteTokenException, so preHandle never returns false.
 */
package com.vmware.endusercatalog.api.web.interceptor;

import com.vmware.endusercatalog.auth.AuthenticationService;
import com.vmware.endusercatalog.workspace.InvalidSuiteTokenException;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

public class SuiteTokenValidatorInterceptor extends ApiBaseInterceptor {

    private static final String SUITE_TOKEN_COOKIE_NAME = "HZN";
    private final AuthenticationService authenticationService;

    /** Constructor
     *
     * @param authenticationService that will check if token is valid or not.
     */
    public SuiteTokenValidatorInterceptor(final AuthenticationService authenticationService) {
        this.authenticationService = authenticationService;
    }

    @Override
    public boolean preHandle(final HttpServletRequest request, final HttpServletResponse response,
            final Object handler) {

        final String token = getTokenFromRequestCookies(request);

        // The token may be null here, when there is no cookie or its value is blank; that null is
        // passed on to isValidToken.
        if (authenticationService.isValidToken(token)) {
            return true;
        } else {
            throw new InvalidSuiteTokenException();
        }
    }

    /**
     * Takes the first cookie whose name matches exactly, case included, and ignores any later
     * duplicates.
     */
    private static String getTokenFromRequestCookies(final HttpServletRequest request) {
        String serializedAuthContextToken = null;

        final Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (final Cookie cookie : cookies) {
                if (StringUtils.equals(SUITE_TOKEN_COOKIE_NAME, cookie.getName())) {
                    serializedAuthContextToken = cookie.getValue();
                    break;
                }
            }
        }

        // Example: a value of " abc " becomes "abc", and a value of "   " becomes null.
        return StringUtils.trimToNull(serializedAuthContextToken);
    }
}
