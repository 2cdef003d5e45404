/*
 * Servlet helpers covering case-insensitive cookie lookup, expiring cookies through the response,
 * composable predicates over string pairs, and reading the base URL, bearer token and tenant from
 * a request or host name. markCookiesForDeletion validates the names and uses the root path. The
 * per-path variant looks up each named cookie on the request, blanks it with a max age of zero,
 * and adds it to the response. argsMatcher accepts a pair that is either both empty or both
 * non-null and equal.
 */
package com.vmware.endusercatalog.utils;

import com.google.common.base.Preconditions;

import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiPredicate;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.util.StringUtils;

public final class WebUtils {

    private static final String COOKIE_PATH = "/";
    /**
     * The value is two double-quote characters, not an empty string.
     */
    private static final String EMPTY_COOKIE_VALUE = "\"\"";
    public static final String BEARER = "Bearer ";

    private WebUtils() {
        //utility class
    }


    public static Optional<String> getCookieValue(HttpServletRequest request, String cookieName) {
        return getCookie(request, cookieName).map(Cookie::getValue);
    }

    public static Optional<Cookie> getCookie(HttpServletRequest request, String cookieName) {
        Preconditions.checkArgument(cookieName != null, "The cookie name cannot be null");

        // getCookies returns null, not an empty array, when the request carries no cookies. Names
        // are compared ignoring case, and the first match wins if there are duplicates.
        if (Objects.isNull(request.getCookies())) {
            return Optional.empty();
        }

        return Arrays.stream(request.getCookies())
                .filter(cookie -> cookieName.equalsIgnoreCase(cookie.getName()))
                .findFirst();
    }

    public static void markCookieForDeletion(Cookie cookieToDelete, String path) {
        // Max age zero tells the browser to drop the cookie. The path must match the one the
        // cookie was set with, or the browser keeps its copy.
        cookieToDelete.setValue(EMPTY_COOKIE_VALUE);
        cookieToDelete.setHttpOnly(true);
        cookieToDelete.setPath(path);
        cookieToDelete.setMaxAge(0);
    }

    public static void markCookiesForDeletionWithPath(HttpServletRequest request, HttpServletResponse response, String path, String... cookieNames) {
        // Names with no matching cookie on the request are skipped silently, so only cookies the
        // client actually sent are expired.
        Arrays.asList(cookieNames)
                .forEach(cookieName -> getCookie(request, cookieName).ifPresent(cookie -> {
                    markCookieForDeletion(cookie, path);
                    response.addCookie(cookie);
                }));
    }

    public static void markCookiesForDeletion(HttpServletRequest request, HttpServletResponse response, String... cookieNames) {
        Preconditions.checkArgument(cookieNames != null, "The array of cookie to be removed cannot be null");
        Preconditions.checkArgument(cookieNames.length > 0, "The array of cookie to be removed cannot be of zero length");

        markCookiesForDeletionWithPath(request, response, COOKIE_PATH, cookieNames);
    }

    public static boolean isArgsNotNull(String arg1, String arg2) {
        return Objects.nonNull(arg1) &&
                Objects.nonNull(arg2);
    }

    public static boolean isArgsEmpty(String arg1, String arg2) {
        // Spring's isEmpty treats null and "" alike, so (null, "") counts as empty.
        return StringUtils.isEmpty(arg1) && StringUtils.isEmpty(arg2);
    }

    public static boolean isArgsEqual(String arg1, String arg2) {
        // This throws on a null arg1. argsValueMatcher relies on the non-null check running first.
        return arg1.equals(arg2);
    }

    public static BiPredicate<String, String> argsNullMatcher() {
        return WebUtils::isArgsEmpty;
    }

    static BiPredicate<String, String> argsValueMatcher() {
        BiPredicate<String, String> argsValueMatcher = WebUtils::isArgsNotNull;
        // BiPredicate.and short-circuits, so isArgsEqual runs only after both arguments are known
        // to be non-null.
        return argsValueMatcher.and(WebUtils::isArgsEqual);
    }

    public static BiPredicate<String, String> argsMatcher() {
        // For example, (null, "") is true, ("a", "a") is true, and ("a", null) is false.
        return argsNullMatcher().or(argsValueMatcher());
    }

    public static String getBaseUrl(HttpServletRequest request) {
        final int startPosition = 0;
        String requestUrl = request.getRequestURL().toString();
        String contextPath = request.getContextPath();
        int contextStart = requestUrl.length() - request.getRequestURI().length();
        return requestUrl.substring(startPosition, contextStart + contextPath.length());
    }

    public static String getBearerToken(HttpServletRequest request) {
        String authorization = request.getHeader("Authorization");
        // The prefix match is case-sensitive and includes the space, so "bearer abc" yields null,
        // and only the first "Bearer " is removed.
        if(StringUtils.hasText(authorization) && authorization.startsWith(BEARER)){
            return org.apache.commons.lang3.StringUtils.removeStart(authorization, BEARER);
        }
        return null;
    }

    /**
     * This method returns tenant from host name
     *
     * @param hostName This is domain name
     * @return tenant name  in lowercase
     */
    public static String resolveTenant(String hostName) {
        Preconditions.checkArgument(StringUtils.hasText(hostName),
                "Host name should contain text");
        // "Tenant1.example.com " gives "tenant1". A host without a dot returns the whole trimmed
        // name. Locale.US keeps the lower-casing independent of the server locale.
        return hostName.trim().split("\\.")[0].toLowerCase(Locale.US);
    }

    public static Optional<String> getTrimmedLowerCaseOptionalParamValue(String param){
        if(StringUtils.hasText(param)){
            // A null or blank param yields an empty Optional. Otherwise the value is lower-cased
            // with the default locale, then trimmed.
            return Optional.of(param.toLowerCase().trim());
        }
        return Optional.empty();
    }
}
