/*
 * Recovers an administrator's UserContext from the ADMIN_CONSOLE_CONTEXT cookie. The cookie value
 * is used as a key into the cache's SESSION bucket, the cached bytes are decoded, decompressed and
 * parsed from JSON, and the result is kept only if it marks an admin user. Any miss along that
 * chain yields null, so callers must null-check.
 */
package com.vmware.endusercatalog.api.web.console;

import com.vmware.endusercatalog.cache.client.CacheBucketType;
import com.vmware.endusercatalog.cache.client.CacheEngineClient;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.utils.JsonUtils;
import com.vmware.endusercatalog.utils.WebUtils;

import java.util.Objects;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AdminContextHelper {

    /**
     * A named null, used by both lookup methods as the result when no admin is found.
     */
    private static final UserContext VALID_ADMIN_CONTEXT_NOT_FOUND = null;

    @Autowired
    private CacheEngineClient cacheEngineClient;

    public UserContext getAdminContext(final HttpServletRequest request) {
        // A missing cookie, a cache miss or a non-admin user all end in null; a null from
        // getAdminContextFromCache turns into an empty Optional through map, so filter is skipped.
        return WebUtils.getCookie(request, "ADMIN_CONSOLE_CONTEXT")
                .map(Cookie::getValue).map(this::getAdminContextFromCache)
                .filter(this::isValidAdminContext)
                .orElse(VALID_ADMIN_CONTEXT_NOT_FOUND);
    }

    private UserContext getAdminContextFromCache(final String sessionId) {
        return cacheEngineClient.getData(CacheBucketType.SESSION, sessionId)
                .map(eucCacheable -> JsonUtils.convertFromJsonBytes(eucCacheable.getDecodedAndDecompressedCachedData(), UserContext.class))
                .orElse(VALID_ADMIN_CONTEXT_NOT_FOUND);
    }

    private boolean isValidAdminContext(final UserContext userContext) {
        return Objects.nonNull(userContext) && userContext.isAdminUser();
    }
}
