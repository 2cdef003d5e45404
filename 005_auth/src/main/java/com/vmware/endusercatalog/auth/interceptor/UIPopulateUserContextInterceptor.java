/*
 * Restores a cached UserContext for UI requests. The USER_CATALOG_CONTEXT cookie holds a session
 * id, which is looked up in the SESSION cache bucket. The entry is decoded into a UserContext and
 * stored under the same name as a request attribute. The session id and the current HZN cookie
 * value are copied onto the restored context. Requests without the cookie or without a cache entry
 * continue with no attribute set, and the interceptor always returns true.
 */
package com.vmware.endusercatalog.auth.interceptor;

import com.vmware.endusercatalog.cache.client.CacheBucketType;
import com.vmware.endusercatalog.cache.client.CacheEngineClient;
import com.vmware.endusercatalog.cache.client.cacheable.EucCacheable;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.utils.JsonUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Arrays;
import java.util.Optional;
import java.util.stream.Stream;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

/**
 * Handles the interception of incoming request for UI based endpoints to populate the {@link
 * UserContext} into the request attribute.
 */
public class UIPopulateUserContextInterceptor extends HandlerInterceptorAdapter {

  @SuppressFBWarnings(justification = "generated code")
  private static final Logger LOGGER =
      LoggerFactory.getLogger(UIPopulateUserContextInterceptor.class);

  /**
   * Source of session data, looked up by the session id taken from the cookie.
   */
  private final CacheEngineClient cacheEngineClient;

  /**
   * Initializes {@code UIPopulateUserContextInterceptor}.
   *
   * @param cacheEngineClient CacheEngineClient to fetch the data from cache
   */
  public UIPopulateUserContextInterceptor(CacheEngineClient cacheEngineClient) {
    this.cacheEngineClient = cacheEngineClient;
  }

  @Override
  public boolean preHandle(
      HttpServletRequest request, HttpServletResponse response, Object handler) {

    // Find the user context cookie in the request, if present.
    final Optional<Cookie> contextCookie =
        Optional.ofNullable(request.getCookies()).map(Arrays::stream).orElseGet(this::getEmptyCookiesStream)
        .filter(cookie -> "USER_CATALOG_CONTEXT".equalsIgnoreCase(cookie.getName()))
        .findFirst();

    // Populate the user context into the request
    contextCookie.ifPresent(
        userContextCookie -> {
          // The session id is the value of the first cookie whose name matches case-insensitively.
          String sessionId = contextCookie.get().getValue();

          // A cache miss yields an empty Optional, leaving the request without a user context
          // attribute.
          Optional<EucCacheable> eucCacheable =
              cacheEngineClient.getData(CacheBucketType.SESSION, sessionId);
          eucCacheable.ifPresent(
              cache -> {
                UserContext userContextFromCache =
                        JsonUtils.convertFromJsonBytes(
                            cache.getDecodedAndDecompressedCachedData(), UserContext.class);

                // The session id is set from the cookie instead of relying on whatever the cached
                // payload holds.
                userContextFromCache.setSessionId(sessionId);

                // Calling getCookies again cannot return null here, because the context cookie was
                // already found among those cookies.
                Optional<Cookie> accessTokenCookie =
                    Arrays.stream(request.getCookies())
                        .filter(cookie -> "HZN".equalsIgnoreCase(cookie.getName()))
                        .findFirst();
                // When HZN is present, its current value overwrites the cached access token;
                // otherwise the cached value is kept.
                accessTokenCookie.ifPresent(
                    accessCookie -> userContextFromCache.setAccessToken(accessCookie.getValue()));

                request.setAttribute("USER_CATALOG_CONTEXT", userContextFromCache);

                LOGGER.debug(
                    "The user context with session id {} was found and loaded into the request. "
                        + "Few information present in user context are deviceUdid:{}, "
                        + "deviceType:{}, authUserId:{}, authUserName:{}",
                    userContextFromCache.getSessionId(),
                    userContextFromCache.getDeviceUdid(),
                    userContextFromCache.getDeviceType(),
                    userContextFromCache.getAuthenticatedUserId(),
                    userContextFromCache.getAuthenticatedUserName());
              });
        });

    return true;
  }

  /**
   * Fallback for when getCookies returns null, which the servlet API does for a request carrying
   * no cookies.
   */
  private Stream<Cookie> getEmptyCookiesStream() {
    return Arrays.stream(new Cookie[0]);
  }
}
