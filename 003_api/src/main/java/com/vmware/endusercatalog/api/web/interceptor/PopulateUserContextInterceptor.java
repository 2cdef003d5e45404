/*
 * Attaches a cached user context to API requests that need one. The cookies named
 * USER_CATALOG_CONTEXT (any letter case) are read, and each cookie value is looked up as a session
 * id in the SESSION cache bucket. The first cookie with cached data wins. Its JSON is turned into
 * a UserContext, filled in with the session id, the client address and the HZN cookie value, and
 * stored as a request attribute. Logout, device unregistration, GET toggles and eucTokens requests
 * may go on without a context. Any other request throws when it has no cookie or no cached
 * session.
 */
package com.vmware.endusercatalog.api.web.interceptor;

import com.google.common.base.Predicates;
import com.vmware.endusercatalog.cache.client.CacheBucketType;
import com.vmware.endusercatalog.cache.client.CacheEngineClient;
import com.vmware.endusercatalog.cache.client.cacheable.EucCacheable;
import com.vmware.endusercatalog.domain.InvalidUserContextException;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.domain.UserContextNotFoundException;
import com.vmware.endusercatalog.utils.JsonUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;

public class PopulateUserContextInterceptor extends ApiBaseInterceptor {

    @SuppressFBWarnings(justification = "generated code")
    private static final Logger LOGGER = LoggerFactory.getLogger(PopulateUserContextInterceptor.class);

    /**
     * Used for one SESSION-bucket lookup per matching cookie, keyed by the cookie value.
     */
    private final CacheEngineClient cacheEngineClient;

    /**
     * Lowercase is fine here because servlet header lookup by name ignores case.
     */
    private static final String X_FORWARDED_FOR = "x-forwarded-for";

    public PopulateUserContextInterceptor(final CacheEngineClient cacheEngineClient) {
        this.cacheEngineClient = cacheEngineClient;
    }

    @Override
    public boolean preHandle(final HttpServletRequest request, final HttpServletResponse response, final Object handler) {

		// When the inherited check says no context is needed, the request passes with no cookie or
		// cache work.
		if (!isUserContextPopulationRequired(request)) {
			
			return true;
		}
        final List<Cookie> uccCookieList = getUccCookiesFromRequest(request);
        // Computed once and used for both the missing-cookie check and the invalid-session check
        // below.
        boolean creatingUserContextMandatory = isCreatingUserContextMandatory(request);
        
		// Runs before any cache lookup, so a request with no context cookie fails with
		// UserContextNotFoundException instead of InvalidUserContextException.
		if (creatingUserContextMandatory) {
			
			checkUccCookieIsAvailableInRequest(uccCookieList);
		}
		
        // Example: with two context cookies where the first has no cache entry and the second has
        // one, the second cookie and its data are used.
        final Optional<Pair<Cookie, Optional<EucCacheable>>> uccCookieAndSessionCachePairOptional =
                getValidUccCookieAndSessionCachePair(uccCookieList);
        // A cookie was present but none maps to cached data, so this throws
        // InvalidUserContextException for mandatory requests.
        if (creatingUserContextMandatory) {
            checkValidUccCookieIsAvailable(uccCookieAndSessionCachePairOptional);
        }
		
		// For exempt requests with no usable cookie, no attribute is set and the request still
		// goes on.
		uccCookieAndSessionCachePairOptional.ifPresent(uccCookieAndSessionCachePair -> {
            final String sessionId = uccCookieAndSessionCachePair.getLeft().getValue();
            final Optional<EucCacheable> sessionCacheOptional = uccCookieAndSessionCachePair.getRight();
            sessionCacheOptional.ifPresent(cache -> {
                final UserContext userContextFromCache = 
                        JsonUtils
                                .convertFromJsonBytes(cache.getDecodedAndDecompressedCachedData(), UserContext.class);
                // The cookie value that found this cache entry overwrites the session id in the
                // deserialized context.
                userContextFromCache.setSessionId(sessionId);

                final Optional<String> xffHeader = Optional.ofNullable(request.getHeader(X_FORWARDED_FOR));
                // Falls back to the socket's remote address only when the header is absent.
                userContextFromCache.setXForwardedFor(xffHeader.orElseGet(request::getRemoteAddr));

                Optional<Cookie> accessTokenCookie = Arrays.stream(request.getCookies())
                        .filter(cookie -> "HZN".equalsIgnoreCase(cookie.getName()))
                        .findFirst();

                if (accessTokenCookie.isPresent()) {
                    userContextFromCache.setAccessToken(accessTokenCookie.get().getValue());
                } else {
                    // A missing access token is only logged; the context is still stored and the
                    // request goes on.
                    LOGGER.info(
                            "Access token not present while accessing URL {}. User session attributes are "
                                    + " device id {}, device type{} and logged in user name {}",
                            request.getRequestURI(), userContextFromCache.getDeviceUdid(),
                            userContextFromCache.getDeviceType(), userContextFromCache.getAuthenticatedUserName());
                }
                // Stored under the same name as the cookie.
                request.setAttribute("USER_CATALOG_CONTEXT", userContextFromCache);
            });
        });
        return true;
    }

    /**
     * Throws when no cookie was found or the found pair carries no cache data.
     */
    private void checkValidUccCookieIsAvailable(
            Optional<Pair<Cookie, Optional<EucCacheable>>> userCatalogContextCookieOptional) {
        if (!userCatalogContextCookieOptional.isPresent()
                || !userCatalogContextCookieOptional.get().getRight().isPresent()) {
            throw new InvalidUserContextException("USER_CATALOG_CONTEXT");
        }
    }

    /**
     * A null or empty list gives empty. findFirst is lazy, so cache lookups stop at the first
     * cookie that has data.
     */
    private Optional<Pair<Cookie, Optional<EucCacheable>>> getValidUccCookieAndSessionCachePair(
            final List<Cookie> userCatalogContextCookieList) {

        if (!isEmptyList(userCatalogContextCookieList)) {
            return userCatalogContextCookieList.stream().map(this::createCookieAndSessionCachePair)
                    .filter(cookieAndSessionCachePair -> cookieAndSessionCachePair.getRight().isPresent()).findFirst();
        }
        return Optional.empty();
    }

    private void checkUccCookieIsAvailableInRequest(final List<Cookie> userCatalogContextCookieList) {
        if (isEmptyList(userCatalogContextCookieList)) {
            throw new UserContextNotFoundException("USER_CATALOG_CONTEXT");
        }

    }

    /**
     * Pairs each cookie with its lookup result so the caller can keep the cookie that actually
     * hit.
     */
    private Pair<Cookie, Optional<EucCacheable>> createCookieAndSessionCachePair(Cookie cookie) {
        final String sessionId = cookie.getValue();
        final Optional<EucCacheable> sessionCache =
                cacheEngineClient.getData(CacheBucketType.SESSION, sessionId);
        return Pair.of(cookie, sessionCache);
    }

    /**
     * A request with no cookies (null array) yields an empty list rather than failing.
     */
    private List<Cookie> getUccCookiesFromRequest(HttpServletRequest request) {
        return Optional.ofNullable(request.getCookies()).map(Arrays::stream).orElseGet(Stream::empty)
                .filter(cookie -> "USER_CATALOG_CONTEXT".equalsIgnoreCase(cookie.getName()))
                .collect(Collectors.toList());
    }

    private boolean isEmptyList(final List<?> list) {
        return Objects.isNull(list) || list.isEmpty();
    }

    /**
     * True unless one of the four exemptions matches. Example: DELETE on
     * /services/api/user/devices/x matches device unregistration, so this returns false.
     */
    private boolean isCreatingUserContextMandatory(HttpServletRequest request) {
        return Predicates
                .not(Predicates.or(req -> isLogoutUrl((HttpServletRequest) req),
                        req -> isDeviceUnregistrationUrl((HttpServletRequest) req),
                        req -> isUserToggleUriWithGetMethod((HttpServletRequest) req),
                        req -> isAuthenticationUrl((HttpServletRequest) req)))
                .apply(request);
    }

    /**
     * Unlike the other checks, this matches the exact path within the application. Because of &&,
     * the method is parsed only when the path matches.
     */
    private boolean isUserToggleUriWithGetMethod(final HttpServletRequest request) {
        return "/services/api/toggles".equals(urlPathHelper.getPathWithinApplication(request))
                && HttpMethod.GET == HttpMethod.valueOf(request.getMethod());
    }

    /**
     * Substring match on the full URI, so any URI containing this segment counts.
     */
    private boolean isAuthenticationUrl(HttpServletRequest request) {
        final String requestUri = request.getRequestURI();
        return requestUri.contains("/services/auth/eucTokens");
    }

    /**
     * Substring match on the full URI, context path included.
     */
    private boolean isLogoutUrl(HttpServletRequest request) {
        final String requestUri = request.getRequestURI();
        return requestUri.contains("/services/auth/logout");
    }

    /**
     * The method must equal "DELETE" exactly; comparing with equals is case-sensitive.
     */
    private boolean isDeviceUnregistrationUrl(HttpServletRequest request) {
        final String requestUri = request.getRequestURI();
        return requestUri.contains("/services/api/user/devices")
                && request.getMethod().equals(HttpMethod.DELETE.name());
    }
}
