/*
 * Starts an admin console session from a launch token. The token is checked as a workspace admin
 * token first, and as an MDM admin token only if that check fails. If either check passes, an
 * admin UserContext is built from the request and the tenant's toggles, then stored in the SESSION
 * cache bucket under a fresh random id, and that id is returned. Any older session named by the
 * ADMIN_CONSOLE_CONTEXT cookie is removed from the cache first.
 */
package com.vmware.endusercatalog.api.service.impl;

import com.vmware.endusercatalog.auth.AuthenticationService;
import com.vmware.endusercatalog.cache.client.CacheBucketType;
import com.vmware.endusercatalog.cache.client.CacheEngineClient;
import com.vmware.endusercatalog.cache.client.cacheable.EucCacheValue;
import com.vmware.endusercatalog.domain.AdapterConfigurationNotFoundException;
import com.vmware.endusercatalog.domain.AdapterType;
import com.vmware.endusercatalog.domain.AdminDetails;
import com.vmware.endusercatalog.domain.ConsoleLaunchData;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.domain.toggles.FeatureType;
import com.vmware.endusercatalog.mdm.InvalidAccessTokenException;
import com.vmware.endusercatalog.repositories.TenantAdapters;
import com.vmware.endusercatalog.toggles.TogglesService;
import com.vmware.endusercatalog.utils.WebUtils;
import com.vmware.endusercatalog.workspace.SuiteTokenDeserializationException;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class ConsoleLaunchService {
    @SuppressFBWarnings(justification = "generated code")
    private static final Logger LOGGER = LoggerFactory.getLogger(ConsoleLaunchService.class);
    /**
     * Passed to every UserContext built here, so each session created by this service is marked as
     * an admin session.
     */
    public static final boolean ADMIN_SCOPE = true;

    /**
     * Max age for each session entry stored by saveSession.
     */
    @Value("${admin.session.expiry.time.in.seconds:28800}") // 8 Hours
    private int sessionExpiryTimeInSeconds;

    @Autowired
    private TogglesService togglesService;

    @Autowired
    private CacheEngineClient cacheEngineClient;

    @Autowired
    @Qualifier("wsAuthService")
    private AuthenticationService wsAuthenticationService;

    @Autowired
    @Qualifier("mdmAuthService")
    private AuthenticationService mdmAuthenticationService;

    /**
     * Throws InvalidAccessTokenException unless one of the two checks accepts the token; the MDM
     * check can also throw instead of returning false.
     */
    public String createUserContext(HttpServletRequest request, TenantAdapters tenantAdapters,
                                    ConsoleLaunchData consoleLaunchData) {
        final String token = consoleLaunchData.getCredentials();
        if (!isValidToken(token, tenantAdapters)) {
            throw new InvalidAccessTokenException();
        }
        return createUserCatalogContext(tenantAdapters.getTenantId(), consoleLaunchData.getAdminDetails(),
                request).getSessionId();
    }

    public void removeUserFromCacheSession(String sessionId) {
        cacheEngineClient.removeData(CacheBucketType.SESSION, sessionId);
    }

    private boolean isValidToken(final String token, TenantAdapters tenantAdapters) {
        // The || short-circuits, so MDM validation runs only when the workspace check returns
        // false or cannot deserialize the token.
        return isValidHzn(token, tenantAdapters) || isValidMdmJwt(token, tenantAdapters);
    }

    private boolean isValidHzn(final String hznJwt, TenantAdapters tenantAdapters) {
        try {
            return wsAuthenticationService.isValidAdminToken(hznJwt, tenantAdapters);
        } catch (SuiteTokenDeserializationException exception) {
            LOGGER.error("Failed to deserialize jwt token with exception : ", exception);
            return false;
        }
    }

    private boolean isValidMdmJwt(final String mdmJwt, TenantAdapters tenantAdapters) {
        // When MDM is not configured this branch always throws: an MDM admin token that is valid
        // for the tenant id yields AdapterConfigurationNotFoundException for MDM, and any other
        // token yields InvalidAccessTokenException.
        if (!tenantAdapters.isMdmConfigured()) {
            if (mdmAuthenticationService.isValidAdminToken(mdmJwt, tenantAdapters.getTenantId())) {
                throw new AdapterConfigurationNotFoundException(AdapterType.MDM);
            }
            throw new InvalidAccessTokenException();
        }
        return mdmAuthenticationService.isValidAdminToken(mdmJwt, tenantAdapters);
    }

    /**
     * The admin user name fills both the user id and the user name. Locale and User-Agent come
     * from the request, and toggles are fetched per tenant.
     */
    private UserContext createUserCatalogContext(String tenantCode, AdminDetails adminDetails, HttpServletRequest request) {
        Map<FeatureType, Boolean> userToggles = togglesService.getToggles(tenantCode);

        UserContext userContext = new UserContext.Builder()
                .withTenantCode(tenantCode)
                .withAuthenticatedUserId(adminDetails.getUserName())
                .withAuthenticatedUserName(adminDetails.getUserName())
                .withUserLocale(request.getLocale())
                .withUserAgent(request.getHeader("User-Agent"))
                .withToggles(userToggles)
                .withAdminDetails(adminDetails)
                .withIsAdminUser(ADMIN_SCOPE)
                .build();

        userContext.setSessionId(getSessionId(request));
        saveSession(userContext);
        return userContext;
    }

    /**
     * Removes any session named by the existing cookie, then always returns a new UUID, so the old
     * id is never reused.
     */
    private String getSessionId(HttpServletRequest request) {
        Optional<String> sessionOpt = WebUtils.getCookieValue(request, "ADMIN_CONSOLE_CONTEXT");
        sessionOpt.ifPresent(this::removeUserFromCacheSession);
        return UUID.randomUUID().toString();
    }

    private void saveSession(UserContext userContext) {
        cacheEngineClient.putData(CacheBucketType.SESSION, userContext.getSessionId(),
                new EucCacheValue.Builder().withCacheableData(userContext).build(), sessionExpiryTimeInSeconds);
    }
}
