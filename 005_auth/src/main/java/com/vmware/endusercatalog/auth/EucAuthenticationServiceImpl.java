/*
 * Creates, reuses and removes per-session user catalog contexts kept in a session cache, and
 * issues RS256-signed access and refresh tokens for MDM devices. getUserCatalogContext first
 * authenticates the request with the workspace service when a workspace adapter exists, or with
 * the MDM service otherwise, and stores the authenticated user name on the AuthContext, which the
 * later validity predicates read. An existing context is reused only when a chain of BiPredicates
 * on tenant, device, user and error state passes. Otherwise handleAuthentication picks an
 * auth-provider function from the tenant mode, and the result is cached under a new UUID session
 * id with a TTL capped by the cookie age. When a native app is checked against both workspace and
 * MDM users, a mismatch is turned into OR-ed flag values that select a result handler, and Okta
 * user data may be added to the context.
 */
package com.vmware.endusercatalog.auth;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.vmware.endusercatalog.adapters.ResourceAdapter;
import com.vmware.endusercatalog.auth.token.AuthToken;
import com.vmware.endusercatalog.auth.token.AuthTokenClaims;
import com.vmware.endusercatalog.auth.token.AuthTokenConstants;
import com.vmware.endusercatalog.auth.token.AuthTokenValidationParams;
import com.vmware.endusercatalog.auth.token.AuthTokenValidationUtils;
import com.vmware.endusercatalog.cache.client.CacheBucketType;
import com.vmware.endusercatalog.cache.client.CacheEngineClient;
import com.vmware.endusercatalog.cache.client.cacheable.EucCacheValue;
import com.vmware.endusercatalog.cache.client.cacheable.EucCacheable;
import com.vmware.endusercatalog.domain.AdapterAttributes;
import com.vmware.endusercatalog.domain.AdapterType;
import com.vmware.endusercatalog.domain.AuthErrorType;
import com.vmware.endusercatalog.domain.AuthTokensRequest;
import com.vmware.endusercatalog.domain.AuthTokensResponse;
import com.vmware.endusercatalog.domain.EventContext;
import com.vmware.endusercatalog.domain.MdmUserMode;
import com.vmware.endusercatalog.domain.User;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.domain.UserContextSettings;
import com.vmware.endusercatalog.domain.mdm.MdmAdapterAttributes;
import com.vmware.endusercatalog.domain.okta.OktaAdapterAttributes;
import com.vmware.endusercatalog.domain.toggles.FeatureType;
import com.vmware.endusercatalog.metrics.service.MetricsService;
import com.vmware.endusercatalog.repositories.CatalogRepository;
import com.vmware.endusercatalog.repositories.TenantAdapters;
import com.vmware.endusercatalog.toggles.TogglesService;
import com.vmware.endusercatalog.utils.JsonUtils;
import com.vmware.endusercatalog.utils.UniqueIdCreator;
import com.vmware.endusercatalog.utils.UserAgentResolver;
import com.vmware.endusercatalog.utils.WebUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.jsonwebtoken.SignatureAlgorithm;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * A Spring service whose resultHandler map is filled once in init, after injection, and only read
 * afterwards.
 */
@Service
public class EucAuthenticationServiceImpl implements EucAuthenticationService {

    @SuppressFBWarnings(justification = "generated code")
    private static final Logger LOGGER = LoggerFactory.getLogger(EucAuthenticationServiceImpl.class);

    /**
     * Returned as tokenType in every AuthTokensResponse built here.
     */
    public static final String TOKEN_TYPE = "Bearer";
    /**
     * The values 1, 3 and 5 are OR-ed together in authenticateUsingWorkspaceAndMdm, and the result
     * is the key into resultHandler. Both 3 and 5 already contain bit 1, so OR-ing them with
     * USERS_MIS_MATCH leaves them unchanged.
     */
    private static final int USERS_MIS_MATCH = 1;
    /**
     * Flag value used when the MDM error type is MDM_DEVICE_ENTER_WIPE_PEND.
     */
    private static final int ENTERPRISE_WIPE_PEND = 3;
    /**
     * Flag value used for any non-null MDM error type other than a pending enterprise wipe.
     */
    private static final int OTHER_AUTH_ERROR = 5;
    /**
     * Passed as the second argument of getAdapterAttributes and of the MDM authenticate call. The
     * negated value, false, is used for the workspace and Okta lookups and for the MDM lookup in
     * authenticateUsingWorkspaceAndMdm.
     */
    private static final boolean AUTH_TYPE_CONSTRAINT_NOT_APPLICABLE = true;
    /**
     * These three are plain constants, not resolved by Spring, and are compared literally with the
     * Okta adapter's configured user search parameter.
     */
    private static final String OKTA_USER_SEARCH_PARAM_USERNAME = "${user.userName}";
    private static final String OKTA_USER_SEARCH_PARAM_EMAIL = "${user.email}";
    private static final String OKTA_USER_SEARCH_PARAM_UPN = "${user.userPrincipalName}";
    /**
     * Written into the mismatch log message when the MDM details carry no auth error type.
     */
    private static final String NO_AUTH_ERROR_FOR_LOG_MESSAGE = "no";

    /**
     * Used here for the SESSION, USER_ENTITLEMENTS and EVENTS buckets.
     */
    @Autowired
    private CacheEngineClient cacheEngineClient;

    /**
     * Access token lifetime in minutes. The default 10080 gives an expiry 7 days out and an
     * expiresIn of 604800 seconds.
     */
    @Value("${euc.access.token.maxAge:10080}")
    private int accessTokenAgeInMinutes;

    /**
     * Refresh token lifetime in minutes. The default 43200 gives 30 days. It is used only when
     * tokens are issued from a one-time token; the refresh flow returns the refresh token it was
     * given.
     */
    @Value("${euc.refresh.token.maxAge:43200}")
    private int refreshTokenAgeInMinutes;

    /**
     * Upper bound in seconds on a session's cache TTL. With the default 28800, a token valid for
     * 40000 more seconds still yields a 28800-second session.
     */
    @Value("${euc.cookie.maxAge:28800}")
    private int cookieMaxAge;

    /**
     * Seconds that copied events stay cached; addEventsFromExistingUserContext turns this into an
     * absolute expiry in epoch milliseconds.
     */
    @Value("${euc.events.cache.maxAge:7200}")
    private int cacheMaxAgeSeconds;

    /**
     * Gates the Okta lookup and the DEP switch-user flow per tenant.
     */
    @Autowired
    private TogglesService togglesService;

    /**
     * Supplies stored user context settings, which are read only for multi-org-group MDM setups.
     */
    @Autowired
    private CatalogRepository catalogRepository;

    @Autowired
    @Qualifier("mdmAuthService")
    private AuthenticationService mdmAuthenticationService;

    @Autowired
    @Qualifier("wsAuthService")
    private AuthenticationService wsAuthenticationService;

    /**
     * The error handlers receive the request and the possibly empty user details when
     * authentication gave no usable user.
     */
    @Autowired
    @Qualifier("mdmAuthErrorHandler")
    private EucAuthenticationErrorHandler mdmEucAuthenticationErrorHandler;

    @Autowired
    @Qualifier("workspaceAuthErrorHandler")
    private EucAuthenticationErrorHandler workspaceEucAuthenticationErrorHandler;

    /**
     * The three result handlers are registered in resultHandler under the flag values by init; the
     * generic handler is also called directly to build contexts.
     */
    @Autowired
    @Qualifier("invalidStateAuthenticationResultHandler")
    private AuthenticationResultHandler invalidStateAuthenticationResultHandler;

    @Autowired
    @Qualifier("genericAuthenticationResultHandler")
    private AuthenticationResultHandler genericAuthenticationResultHandler;

    @Autowired
    @Qualifier("usermismatchResultHandler")
    private AuthenticationResultHandler usermismatchResultHandler;

    /**
     * The workspace adapter supplies user data for the Okta search, the MDM adapter checks
     * one-time tokens and loads device users, and the Okta adapter finds the Okta user.
     */
    @Autowired
    @Qualifier("workspaceAdapter")
    private ResourceAdapter workspaceAdapter;
    
    @Autowired
    @Qualifier("mdmAdapter")
    private ResourceAdapter mdmAdapter;
    
    @Autowired
    @Qualifier("oktaAdapter")
    private ResourceAdapter oktaAdapter;
    
    /**
     * Records user-device and tenant data each time a new context is created.
     */
    @Autowired
    private MetricsService metricsService; 

    /**
     * Maps a flag value to the handler that turns a user mismatch or MDM error into a result. Only
     * keys 1, 3 and 5 are put into it.
     */
    private final Map<Integer, AuthenticationResultHandler> resultHandler = new HashMap<>();

    /**
     * Runs after injection because the handler fields it stores are null before then. A failed
     * check throws IllegalArgumentException and stops bean creation.
     */
    @PostConstruct
    public void init() {
        // The test needs a strictly positive value, so 0 fails as well.
        Preconditions.checkArgument(this.cookieMaxAge > 0, "Cookie max age can't be negative.");
        resultHandler.put(USERS_MIS_MATCH, usermismatchResultHandler);
        resultHandler.put(ENTERPRISE_WIPE_PEND, invalidStateAuthenticationResultHandler);
        resultHandler.put(OTHER_AUTH_ERROR, genericAuthenticationResultHandler);
    }

    /**
     * Returns either the reused existing context or a newly created and cached one. Failures to
     * authenticate surface as exceptions from createNewUserCatalogContext.
     */
    @Override
    public UserContext getUserCatalogContext(final TenantAdapters tenantAdapters, final AuthContext authContext, final Optional<UserContext> existingUserContext) {
        Preconditions.checkArgument(tenantAdapters != null, "Tenant adapters is null.");
        Preconditions.checkArgument(authContext != null, "Auth context is null.");
        Preconditions.checkArgument(authContext.getUserAgent() != null, "User agent is null.");
        Preconditions.checkArgument(authContext.getLocale() != null, "Locale is null.");

        final Optional<UserDetails> userDetailsOpt;
        // With a workspace adapter, the workspace service is called only when an authorization
        // token is present; without one, userDetailsOpt stays empty.
        final Optional<AdapterAttributes> workspaceAdapterAttributes = tenantAdapters.getAdapterAttributes(AdapterType.WORKSPACE, !AUTH_TYPE_CONSTRAINT_NOT_APPLICABLE);
        if (workspaceAdapterAttributes.isPresent()) {
            userDetailsOpt = workspaceAdapterAttributes
                .filter(adapterAttributes -> isAccessTokenPresent(tenantAdapters, authContext))
                .flatMap(adapterAttributes -> this.wsAuthenticationService.authenticate(authContext, workspaceAdapterAttributes.get()));
        } else {
            // Used only when no workspace adapter is found. MDM authentication then runs whenever
            // MDM attributes exist, with or without a token.
            final Optional<AdapterAttributes> mdmAdapterAttributes = tenantAdapters.getAdapterAttributes(AdapterType.MDM, AUTH_TYPE_CONSTRAINT_NOT_APPLICABLE);
            userDetailsOpt = mdmAdapterAttributes
                .flatMap(adapterAttributes -> mdmAuthenticationService.authenticate(authContext, mdmAdapterAttributes.get(), AUTH_TYPE_CONSTRAINT_NOT_APPLICABLE));
        }
        // This must run before the reuse check: isAccessTokenInvalid and isUserIdMatching both
        // read the authenticated user name set here. Without it, every native request with
        // workspace configured would count as carrying an invalid token.
        userDetailsOpt.ifPresent(userDetails -> authContext.setAuthenticatedUserName(userDetails.getUserName()));


        // The filter keeps the cached context only if it is still valid; otherwise orElseGet
        // creates a new one. The original Optional is passed on so that a Windows session's events
        // can be carried over.
        return existingUserContext
                .filter(userContext -> {
                    final boolean existingUserContextValid =
                            this.isCurrentUserContextStillValid(tenantAdapters, authContext, userContext.getSessionId());
                    LOGGER.info("The evaluation process of reusing current user context {} turned out be {}. The parameters in the request are authProviderType:{}, deviceUdid:{}, deviceType:{}, userAgent:{}, tenantCode:{}",
                            userContext.getSessionId(),
                            existingUserContextValid,
                            this.getAuthProviderType(tenantAdapters),
                            authContext.getDeviceId(),
                            authContext.getDeviceType(),
                            authContext.getUserAgent(),
                            authContext.getTenantCode());
                    return existingUserContextValid;
                })
                .orElseGet(() -> createNewUserCatalogContext(tenantAdapters, authContext, existingUserContext, userDetailsOpt));
    }

    /**
     * Issues a token pair for a device that presents a one-time token. The tenant must have an MDM
     * adapter, since Optional.get throws NoSuchElementException when it is absent.
     */
    @Override
    public AuthTokensResponse generateEucAuthTokens(final TenantAdapters tenantAdapters, final AuthTokensRequest authTokensRequest, final String baseUrl) {
        final MdmAdapterAttributes adapterAttributes =
                (MdmAdapterAttributes) tenantAdapters.getAdapterAttributes(AdapterType.MDM, AUTH_TYPE_CONSTRAINT_NOT_APPLICABLE).get();

        // The one-time token is checked for this device UDID before any user data is read.
        if (!mdmAdapter.isOneTimeAccessTokenValid(adapterAttributes, authTokensRequest.getDeviceUdid(), authTokensRequest.getToken())) {
            throw new UnauthorizedAccessException();
        }

        final User user = mdmAdapter.getUserData(authTokensRequest.getDeviceUdid(), adapterAttributes);

        // The same builder serves both tokens; each buildToken call sets its own expiration before
        // building and signing with the tenant's MDM private key.
        final AuthToken.Builder builder = buildToken(tenantAdapters, authTokensRequest.getDeviceUdid(), authTokensRequest.getDeviceType(), baseUrl, user);

        final String accessToken = buildToken(builder, accessTokenAgeInMinutes, adapterAttributes.getPrivateKey());
        // With the defaults, the refresh token expires 43200 minutes (30 days) from now and the
        // access token 10080 minutes (7 days) from now.
        final String refreshToken = buildToken(builder, refreshTokenAgeInMinutes, adapterAttributes.getPrivateKey());

        // expiresIn is in seconds and comes from the configured access age, not from the token
        // itself: 10080 minutes gives 604800.
        return AuthTokensResponse.builder()
                .accessToken(accessToken)
                .refreshToken(refreshToken)
                .tokenType(TOKEN_TYPE)
                .expiresIn(TimeUnit.MINUTES.toSeconds(accessTokenAgeInMinutes))
                .build();
    }

    /**
     * Issues a new access token from a refresh token, reusing its identity claims; the refresh
     * token is returned unchanged, so its expiry is never extended here.
     */
    @Override
    public AuthTokensResponse generateEucAuthTokens(final TenantAdapters tenantAdapters, final String refreshToken, final String baseUrl) {
        final MdmAdapterAttributes adapterAttributes =
                (MdmAdapterAttributes) tenantAdapters.getAdapterAttributes(AdapterType.MDM, AUTH_TYPE_CONSTRAINT_NOT_APPLICABLE).get();

        final AuthTokenValidationParams authTokenValidationParams = new AuthTokenValidationParams();
        authTokenValidationParams.setToken(refreshToken);
        authTokenValidationParams.setRequestBaseUrl(baseUrl);
        authTokenValidationParams.setPublicKey(adapterAttributes.getPublicKey());

        // The token is validated against the request base URL and the tenant's MDM public key
        // before it is decoded.
        if (!AuthTokenValidationUtils.isValidToken(authTokenValidationParams)) {
            throw new UnauthorizedAccessException();
        }

        final AuthToken authToken = AuthTokenValidationUtils.decode(refreshToken, adapterAttributes.getPublicKey());
        final AuthTokenClaims claims = authToken.getClaims();

        // Device id and type come from the refresh token's claims, not from the request.
        final AuthToken.Builder builder = buildToken(claims.getDeviceId(), claims.getDeviceType(), baseUrl, claims);

        final String accessToken = buildToken(builder, accessTokenAgeInMinutes, adapterAttributes.getPrivateKey());

        return AuthTokensResponse.builder()
                .accessToken(accessToken)
                .refreshToken(refreshToken)
                .tokenType(TOKEN_TYPE)
                .expiresIn(TimeUnit.MINUTES.toSeconds(accessTokenAgeInMinutes))
                .build();
    }

    /**
     * The entitlements entry is removed first because its key comes from the cached context, which
     * can no longer be read once the session entry is gone.
     */
    @Override
    public void removeUserCatalogContext(final String eucToken) {
        final Optional<UserContext> userContext = getUserContextFromCache(eucToken);
        userContext.ifPresent(this::removeEntitlementsCache);
        // The session entry is removed even when no cached context was found for the token.
        this.cacheEngineClient.removeData(CacheBucketType.SESSION, eucToken);
    }

    /**
     * Sets an absolute expiry of now plus the given minutes and signs with RS256. For example,
     * 10080 minutes gives an expiry 7 days after the call.
     */
    private String buildToken(final AuthToken.Builder builder, final int tokenAgeInMinutes, final PrivateKey privateKey) {
        final Date tokenExpiryDate = Date.from(Instant.now().plus(tokenAgeInMinutes, ChronoUnit.MINUTES));
        return builder.withExpiration(tokenExpiryDate).build().signWith(SignatureAlgorithm.RS256, privateKey);
    }

    /**
     * Copies external user id, subject and principal from a decoded token, so a refreshed access
     * token names the same user.
     */
    private AuthToken.Builder buildToken(final String deviceUdid, final String deviceType, final String baseUrl, final AuthTokenClaims claims) {
        return buildToken(deviceUdid, deviceType, baseUrl)
                .withExternalUserId(claims.getExternalUserId())
                .withSubject(claims.getSubject())
                .withPrincipal(claims.getPrincipal());
    }

    /**
     * The principal is the user name joined to the tenant id with "@"; for example, user1 in
     * tenant1 gives "user1@tenant1".
     */
    private AuthToken.Builder buildToken(final TenantAdapters tenantAdapters, final String deviceUdid, final String deviceType, final String baseUrl, final User user) {
        return buildToken(deviceUdid, deviceType, baseUrl)
                .withExternalUserId(user.getExternalId())
                .withSubject(user.getId())
                .withPrincipal(user.getUserName() + "@" + tenantAdapters.getTenantId());
    }

    private AuthToken.Builder buildToken(final String deviceUdid, final String deviceType, final String baseUrl) {
        return AuthToken.Builder.anAuthToken()
                .withTokenType("JWT")
                .withSignatureAlgorithm(AuthTokenConstants.SIGNATURE_ALGORITHM)
                .withDeviceId(deviceUdid)
                .withIssuer(baseUrl + "/services/api/authTokens")
                .withAudience(baseUrl + "/services/*")
                .withDeviceType(deviceType)
                .withPrincipalType("USER")
                .withIdentityProvider(AdapterType.MDM.getName())
                .withScope("openid profile user email")
                .withIssuedAt(new Date());
    }

    /**
     * Removes the cached entitlements for the context's cache user id through the client's
     * lock-and-remove call.
     */
    private void removeEntitlementsCache(final UserContext userContext) {
        this.cacheEngineClient.lockAndRemoveData(CacheBucketType.USER_ENTITLEMENTS, userContext.getCacheUserId());
    }

    /**
     * Authenticates, optionally carries over events, clears entitlements, caches the context under
     * a new session id and records metrics, in that order.
     */
    private UserContext createNewUserCatalogContext(final TenantAdapters tenantAdapters, final AuthContext authContext,
                                                    final Optional<UserContext> existingValidUserContextOptional, final Optional<UserDetails> wsUserDetailsOpt) {

        // An empty result from the chosen auth provider becomes
        // UserCatalogContextNotCreatedException, carrying tenant code, device id and device type.
        final UserContext newlyCreateduserContext = this.handleAuthentication(tenantAdapters, authContext, wsUserDetailsOpt)
                .orElseThrow(() -> new UserCatalogContextNotCreatedException(authContext.getTenantCode(), authContext.getDeviceId(), authContext.getDeviceType()));

        // Events move only when the old context came from a Windows device type and its cached
        // parameters still match this request; the match re-reads the old session from the cache.
        existingValidUserContextOptional
                .filter(existingUsercontext -> this.isRequestFromWindowsNative(existingUsercontext)
                        && this.isCurrentUserContextParmsMatchesAuthContext(authContext, existingUsercontext.getSessionId()))
                .ifPresent(existingUsercontext -> this.addEventsFromExistingUserContext(newlyCreateduserContext, existingUsercontext));

        // Drops entitlements cached under the new context's cache user id, so they are rebuilt
        // after the new session starts.
        this.removeEntitlementsCache(newlyCreateduserContext);

        // The random UUID is both the SESSION cache key and the session id handed back in the
        // context.
        final String sessionId = UUID.randomUUID().toString();

        // This can throw InvalidSuiteTokenException; entitlements have already been removed by
        // then, but nothing has been cached yet.
        final int ttlInSeconds = this.deriveUserContextExpiry(authContext, tenantAdapters).intValue();
        this.cacheEngineClient.putData(CacheBucketType.SESSION, sessionId,
                new EucCacheValue.Builder().withCacheableData(newlyCreateduserContext).build(),
                ttlInSeconds);
        // getUserContextFromCache sets the session id from the cache key on every read, so the
        // cached value need not carry it.
        newlyCreateduserContext.setSessionId(sessionId);
        // Stored as epoch seconds. For example, a clock of 1,000,000 and a TTL of 28800 give
        // 1,028,800.
        newlyCreateduserContext.setExpiryTime(currentTimeInSeconds(ttlInSeconds).intValue());

        LOGGER.info("A new user context {} was created and assigned. The parameters in the request are authProviderType:{}, domainName:{}, deviceUdid:{}, deviceType:{}, userAgent:{}, tenantCode:{}",
                newlyCreateduserContext.getSessionId(),
                this.getAuthProviderType(tenantAdapters),
                newlyCreateduserContext.getDomainName(),
                authContext.getDeviceId(),
                authContext.getDeviceType(),
                authContext.getUserAgent(),
                authContext.getTenantCode());

        // Metrics are recorded only after the context has been cached and given its session id.
        this.metricsService.captureUserDeviceData(newlyCreateduserContext, tenantAdapters);
        this.metricsService.captureTenantData(newlyCreateduserContext, tenantAdapters);
        return newlyCreateduserContext;
    }

    /**
     * The TTL is the seconds left on the access token, from the MDM service in MDM-only mode and
     * from the workspace service otherwise, capped at cookieMaxAge.
     */
    private Long deriveUserContextExpiry(final AuthContext authContext, final TenantAdapters tenantAdapters) {
        final long differenceInSeconds;
        if (tenantAdapters.isMdmOnlyMode()) {
            differenceInSeconds = mdmAuthenticationService.getAccessTokenExpiryTime(authContext, tenantAdapters.getAdapterAttributes(AdapterType.MDM, AUTH_TYPE_CONSTRAINT_NOT_APPLICABLE).get()) - currentTimeInSeconds();
        } else {
            differenceInSeconds = wsAuthenticationService.getAccessTokenExpiryTime(authContext) - currentTimeInSeconds();
        }
        // A token that expires now or has already expired cannot back a session, so no context is
        // cached. For example, expiry 500 with a clock of 600 gives -100 and throws.
        if (differenceInSeconds <= 0L) {
            throw new InvalidSuiteTokenException();
        }
        // For example, 3600 seconds left gives 3600, while 40000 left with the default cap gives
        // 28800.
        return Long.min(differenceInSeconds, this.cookieMaxAge);
    }

    private Long currentTimeInSeconds() {
        return Instant.now().getEpochSecond();
    }

    private Long currentTimeInSeconds(final int seconds) {
        return this.currentTimeInSeconds() + seconds;
    }

    /**
     * The provider function is chosen first and only then applied to the AuthContext, so the MDM
     * or workspace services are not called until the andThen step runs.
     */
    private Optional<UserContext> handleAuthentication(final TenantAdapters tenantAdapters, final AuthContext authContext,
                                                                   final Optional<UserDetails> wsUserDetailsOpt) {
        final Function<AdapterType, Function<AuthContext, Optional<UserContext>>> identifyAuthProvider;
        
        // Authenticates user using workspace/mdm auth service based on auth type
        // First we determine which auth provider to use with the user context and details
        // Second step is to authenticate based on the determined auth provider
        identifyAuthProvider = adapterType -> determineAuthProvider(adapterType, tenantAdapters, authContext, wsUserDetailsOpt);

        return identifyAuthProvider
                .andThen(authProvider -> this.authenticate(authProvider, authContext))
                .apply(getAuthProviderType(tenantAdapters));
    }

    /**
     * MDM-only tenants use MDM; every other tenant is treated as WORKSPACE.
     */
    private AdapterType getAuthProviderType(TenantAdapters tenantAdapters) {
        return tenantAdapters.isMdmOnlyMode() ? AdapterType.MDM : AdapterType.WORKSPACE;
    }

    /**
     * Returns a deferred provider rather than a result. An invalid token, or no usable provider,
     * yields one that returns empty, which createNewUserCatalogContext turns into an exception.
     */
    private Function<AuthContext, Optional<UserContext>> determineAuthProvider(
            AdapterType adapterType,
            TenantAdapters tenantAdapters,
            AuthContext authContext,
            Optional<UserDetails> wsUserDetailsOpt) {

        // Without a valid access token or a usable auth provider no user context is created
        if (this.checkAccessTokenPresentAndInvalid()
                .or(this.checkValidAuthProvidersAvailableForGivenRequest().negate())
                .test(tenantAdapters, authContext)) {
            LOGGER.warn("The incoming request is not having a valid access token. Or we could not determine whether to use MDM or WORKSPACE auth provider. The parameters in the request are " +
                            "deviceUdid:{}, deviceType:{}, userAgent:{}, tenantCode:{}",
                    authContext.getDeviceId(),
                    authContext.getDeviceType(),
                    authContext.getUserAgent(),
                    authContext.getTenantCode());

            // The same empty provider is used for both failed checks and for adapter types other
            // than MDM and WORKSPACE.
            return inpAuthcontext -> this.defaultAuthProvider();
        }
        else if (AdapterType.MDM == adapterType) {
            // The MDM provider ignores any workspace user details.
            return inpAuthcontext -> this.mdmOnlyAuthProvider(inpAuthcontext, tenantAdapters);
        } else if (AdapterType.WORKSPACE == adapterType) {
            return inpAuthcontext -> this.workspaceAuthProvider(inpAuthcontext, tenantAdapters, wsUserDetailsOpt);
        } else {
            return inpAuthcontext -> this.defaultAuthProvider();
        }
    }

    private Optional<UserContext> defaultAuthProvider() {
        return Optional.empty();
    }

    /**
     * Builds a context purely from MDM details, which are assumed present because get is called
     * without a check.
     */
    private Optional<UserContext> mdmOnlyAuthProvider(AuthContext authContext, TenantAdapters tenantAdapters) {
        final Optional<UserDetails> mdmUserDetails = this.getMdmUserDetails(authContext, tenantAdapters);
        // An empty external user id sends the details and their error type to the MDM error
        // handler; if the handler returns, the context is still built from the same details.
        if (StringUtils.isEmpty(mdmUserDetails.get().getExternalUserId())) {
            mdmEucAuthenticationErrorHandler.handleError(authContext, mdmUserDetails, Optional.of(mdmUserDetails.get().getAuthErrorType()));
        }

        // Passes the MDM group id with the boolean arguments true and false, the same pair used
        // when workspace and MDM users match.
        return Optional.of(genericAuthenticationResultHandler.createUserCatalogContext(
                authContext, mdmUserDetails.get(), mdmUserDetails.get().getAuthErrorType(), mdmUserDetails.get().getGroupId(), true,
                false, Optional.empty()));
    }

    /**
     * Native apps with a token are checked against both workspace and MDM, and browsers with a
     * token against workspace only; any other request gets an empty context.
     */
    private Optional<UserContext> workspaceAuthProvider(AuthContext authContext,
                                                        TenantAdapters tenantAdapters,
                                                        Optional<UserDetails> wsUserDetailsOpt) {
        Optional<UserContext> userContext = Optional.empty();
        
        // Each branch needs an auth token; requests without one fall through with an empty
        // context.
        if (authContext.isNativeAppRequestWithAuthToken()) {
            userContext = this.authenticateUsingWorkspaceAndMdm(authContext, tenantAdapters, wsUserDetailsOpt);
        }else if (authContext.isBrowserRequestWithAuthToken()) {
            userContext = this.authenticateUsingWorkspace(authContext, wsUserDetailsOpt);    
        }

        // If user not authenticated in workspace, no need to verify with Okta
        if (!wsUserDetailsOpt.isPresent()) {
            return userContext;
        }

        // Null covers the toggle being off, missing workspace or Okta adapters, an empty or
        // unknown search parameter, no Okta match and any lookup failure; in each case the context
        // is returned without Okta data.
        User oktaUser = getOktaUser(tenantAdapters, userContext);
        if (oktaUser == null) {
            return userContext;
        }
        Optional<UserContext> finalUserContext = userContext;
        // Okta data is written onto the same context instance that is returned.
        finalUserContext.ifPresent(context -> {
            LOGGER.info("Found the user in Okta. Setting Okta user info in UserContext.");
            context.setOktaUserId(oktaUser.getId());
            context.setOktaUserChangePasswordAllowed(oktaUser.isChangePasswordAllowed());
        });

        return userContext;
    }

    /**
     * Runs the Okta lookup only for an existing context with OKTA_INTEGRATION enabled and both
     * workspace and Okta adapters configured.
     */
    private User getOktaUser(TenantAdapters tenantAdapters, Optional<UserContext> userContext) {
        if (userContext.isPresent()
            && togglesService.isFeatureEnabled(tenantAdapters.getTenantId(), FeatureType.OKTA_INTEGRATION)) {
            Optional<AdapterAttributes> wsAdapterAttributes =
                    tenantAdapters.getAdapterAttributes(AdapterType.WORKSPACE, !AUTH_TYPE_CONSTRAINT_NOT_APPLICABLE);
            Optional<AdapterAttributes> oktaAdapterAttributes =
                    tenantAdapters.getAdapterAttributes(AdapterType.OKTA, !AUTH_TYPE_CONSTRAINT_NOT_APPLICABLE);

            if (wsAdapterAttributes.isPresent() &&
                    oktaAdapterAttributes.isPresent()) {
                OktaAdapterAttributes oktaAttrs =
                        TenantAdapters.typecastOktaAdapterAttributes(oktaAdapterAttributes.get());

                // Get user search param associated with Okta
                String userSearchParam = oktaAttrs.getUserSearchParam();
                // An unconfigured search parameter ends the lookup before any workspace or Okta
                // call is made.
                if (StringUtils.isEmpty(userSearchParam)) {
                    return null;
                }

                UserContext uc = userContext.get();

                // Get user from workspace
                User wsUser = workspaceAdapter.getUserData(uc, wsAdapterAttributes.get());
                // The workspace user record supplies the value matching the configured
                // placeholder, for example the email when the parameter is "${user.email}".
                String userSearchParamVal = getOktaUserSearchParamValueFromWSUser(userSearchParam, wsUser);
                LOGGER.info("Getting Okta user for workspace user data with userName {}, email {}, UPN {} " +
                            "and user search param value {}", wsUser.getUserName(),
                            wsUser.getEmailAddress(),
                            wsUser.getUserPrincipalName(),
                            userSearchParamVal);

                User oktaUser = null;
                // Any exception from the Okta adapter is logged and turned into a null user, so
                // Okta failures never stop authentication.
                try {
                    oktaUser = oktaAdapter.getUser(uc, oktaAttrs, userSearchParamVal);
                } catch (Exception ex) {
                    LOGGER.info("User not found in OKTA for current user with userName {} and userSearchParam {}",
                            wsUser.getUserName(), userSearchParamVal);
                    LOGGER.error("Retrieving OKTA user failed with error:", ex);
                }
                return oktaUser;
            }
        }
        return null;
    }

    /**
     * Maps each of the three placeholders to the matching workspace user field; any other value
     * gives null, which is still passed to the Okta lookup.
     */
    private String getOktaUserSearchParamValueFromWSUser(String userSearchParam,
                                                         User wsUser) {
        if (OKTA_USER_SEARCH_PARAM_USERNAME.equals(userSearchParam)) {
            return wsUser.getUserName();
        } else if (OKTA_USER_SEARCH_PARAM_EMAIL.equals(userSearchParam)) {
            return wsUser.getEmailAddress();
        } else if (OKTA_USER_SEARCH_PARAM_UPN.equals(userSearchParam)) {
            return wsUser.getUserPrincipalName();
        } else {
            return null;
        }
    }


    /**
     * Applying the function is the point at which the chosen provider actually calls the
     * authentication services.
     */
    private Optional<UserContext> authenticate(
            final Function<AuthContext, Optional<UserContext>> authProvider,
            final AuthContext authContext) {

        return authProvider.apply(authContext);
    }

    /**
     * Requires MDM attributes to be configured, since get is called on the lookup result.
     */
    private Optional<UserDetails> getMdmUserDetails(final AuthContext authContext,
                                                    final TenantAdapters tenantAdapters) {
        final Optional<AdapterAttributes> mdmAdapterAttributes;
        mdmAdapterAttributes = tenantAdapters.getAdapterAttributes(AdapterType.MDM, AUTH_TYPE_CONSTRAINT_NOT_APPLICABLE);
        // The third argument tells the MDM service whether the tenant is in MDM-only mode.
        return mdmAuthenticationService.authenticate(authContext, mdmAdapterAttributes.get(), tenantAdapters.isMdmOnlyMode());
    }

    /**
     * Compares the workspace user with the MDM user for a native-app request and decides between a
     * matched context, a switch-user context or a mismatch handler.
     */
    private Optional<UserContext> authenticateUsingWorkspaceAndMdm(
                                                  final AuthContext authContext,
                                                  final TenantAdapters tenantAdapters,
                                                  final Optional<UserDetails> wsUserDetailsOpt) {

        if (!wsUserDetailsOpt.isPresent()) {
            workspaceEucAuthenticationErrorHandler.handleError(authContext, wsUserDetailsOpt, Optional.empty());
        }
        // Unlike getMdmUserDetails, this lookup passes false as the constraint flag; its presence
        // decides whether MDM is consulted at all.
        final Optional<AdapterAttributes> mdmAdapterAttributes = tenantAdapters.getAdapterAttributes(AdapterType.MDM, !AUTH_TYPE_CONSTRAINT_NOT_APPLICABLE);

        // MDM is consulted only when MDM attributes exist and the workspace user has an external
        // id; otherwise the context comes from workspace alone with a null group id.
        if (isMdmCommunicationNeeded(wsUserDetailsOpt, mdmAdapterAttributes)) {
            /* get contextSettings from db to reset group id for multi org group. */
            final Optional<UserContextSettings> userContextSettingsOpt = mdmAdapterAttributes
                    .filter(mdmAdapterAttr -> ((MdmAdapterAttributes) mdmAdapterAttr).isMultiOrgGroupSetup())
                    .map(mdmAdapterAttr -> {
                        // The settings key combines tenant code, workspace user name, device id
                        // and device type.
                        final Optional<UserContextSettings> usrContextSetOpt = this.catalogRepository.getUserContextPref(authContext.getTenantCode(),
                                UniqueIdCreator.createCacheId(authContext.getTenantCode(), wsUserDetailsOpt.get().getUserName(),
                                        authContext.getDeviceId(),
                                        authContext.getDeviceType()));

                        // The reset runs before getMdmUserDetails below, so any change it makes to
                        // tenantAdapters is in place for that MDM lookup.
                        usrContextSetOpt.ifPresent(userContextSettings -> tenantAdapters.resetAdapterAttributes(wsUserDetailsOpt.get().getDomainName(),
                                userContextSettings.getParentGroupId(), wsUserDetailsOpt.get().getDirectoryName()));
                        return usrContextSetOpt;
                    })
                    .orElseGet(Optional::empty);

            // The MDM lookup is assumed to return details, since get is called without a check.
            final UserDetails mdmUserDetails = this.getMdmUserDetails(authContext, tenantAdapters).get();
            // A match requires no MDM error and equal, non-empty external ids; the context then
            // takes the MDM group id and the loaded settings.
            if (this.doUsersMatch(wsUserDetailsOpt.get(), mdmUserDetails)) {
                return Optional.of(genericAuthenticationResultHandler.createUserCatalogContext(
                        authContext, wsUserDetailsOpt.get(), mdmUserDetails.getAuthErrorType(), mdmUserDetails.getGroupId(),
                        true, false, userContextSettingsOpt
                        )
                );
            }

            // Check for any switch user flow use case
            if (this.isSwitchUserFlowApplicable(mdmUserDetails, tenantAdapters, mdmAdapterAttributes)) {
                // The switch-user context passes false and true, the reverse of the matched case.
                return Optional.of(genericAuthenticationResultHandler.createUserCatalogContext(
                        authContext, wsUserDetailsOpt.get(),
                        mdmUserDetails.getAuthErrorType(),
                        mdmUserDetails.getGroupId(), false, true,
                        userContextSettingsOpt
                        )
                );
            }


            // Reaching this point means the users did not match, so the first term is always 1.
            // Adding a pending wipe gives 1|3 = 3, any other MDM error gives 1|5 = 5, and no error
            // leaves 1.
            final int authResult = this.doBothUsersMismatch(wsUserDetailsOpt.get(), mdmUserDetails) |
                    this.getEnterWipePend(mdmUserDetails) |
                    this.getOtherAuthError(mdmUserDetails);
            printErrorMessageWithAllContextualInfoForUserMismatch(wsUserDetailsOpt.get(), mdmUserDetails, authContext, authResult);
            // The combined flag picks the mismatch, invalid-state or generic handler, which
            // produces the final result.
            return resultHandler.get(authResult)
                                .handle(authContext, wsUserDetailsOpt.get(), mdmUserDetails.getAuthErrorType(), userContextSettingsOpt);

        } else {
            return Optional.of(genericAuthenticationResultHandler.createUserCatalogContext(
                    authContext, wsUserDetailsOpt.get(), wsUserDetailsOpt.get().getAuthErrorType(),
                    null, false, false,
                    Optional.empty()
                    )
            );
        }
    }

    /*
        Logs the contextual details when the workspace and UEM users mismatch
     */
    private void printErrorMessageWithAllContextualInfoForUserMismatch(final UserDetails wsUserDetails,
                                                                     final UserDetails mdmUserDetails,
                                                                     final AuthContext authContext,
                                                                     final int authResult) {
        // Only a plain mismatch (value 1) is logged here; results 3 and 5 are not.
        if (USERS_MIS_MATCH != authResult) {
            return;
        }
        // A null error type is logged as "no", otherwise the enum constant's name is used.
        final String authErrorForLogMessage = Optional.ofNullable(mdmUserDetails.getAuthErrorType())
                                                      .map(Enum::name)
                                                      .orElse(NO_AUTH_ERROR_FOR_LOG_MESSAGE);

        LOGGER.error("Workspace user {} with id {} for the tenant {} is mismatched with UEM user {} with id {} from the group {} " +
                        "for the device id {} device type {} with {} auth error.",
                wsUserDetails.getUserName(),
                wsUserDetails.getExternalUserId(),
                authContext.getTenantCode(),
                mdmUserDetails.getUserName(),
                mdmUserDetails.getExternalUserId(),
                mdmUserDetails.getGroupId(),
                authContext.getDeviceId(),
                authContext.getDeviceType(),
                authErrorForLogMessage
        );
    }

    /**
     * All four conditions must hold. Missing MDM attributes count as no DEP support, and the
     * toggle service is called only after the other three checks pass.
     */
    private boolean isSwitchUserFlowApplicable(final UserDetails mdmUserDetails,
                                               final TenantAdapters tenantAdapters,
                                               final Optional<AdapterAttributes> adapterAttributes) {

        final boolean isDepSupportedByMdm =
                adapterAttributes.map(attrs -> ((MdmAdapterAttributes) attrs).isDepSupported()).orElse(Boolean.FALSE);
        // Checks for null first because the user mode is read from mdmUserDetails.
        return isDepSupportedByMdm && Objects.nonNull(mdmUserDetails)
                && mdmUserDetails.getMdmUserMode() == MdmUserMode.MULTIPLE_USER_STAGING
                && this.togglesService.isFeatureEnabled(tenantAdapters.getTenantId(), FeatureType.DEP);
    }

    /**
     * Copies the old session's cached events to the new context's cache user id with a fresh
     * expiry; the old entry is left in place.
     */
    private void addEventsFromExistingUserContext(final UserContext userContext, final UserContext existingValidUserContext) {
        final Optional<EucCacheable> eucCacheable = this.cacheEngineClient.getData(CacheBucketType.EVENTS, existingValidUserContext.getCacheUserId());
        if (eucCacheable.isPresent()) {
            final List<EventContext> events = eucCacheable
                    .map(cache -> JsonUtils.convertFromJsonToList(new String(eucCacheable.get().getDecodedAndDecompressedCachedData(), StandardCharsets.UTF_8),
                            List.class, EventContext.class))
                    .orElseGet(ArrayList::new);

            // With the default 7200 seconds, events expire two hours after the copy, given in
            // epoch milliseconds.
            final long cacheExpiryTimeMills = Instant.now().plusSeconds(this.cacheMaxAgeSeconds).toEpochMilli();
            this.cacheEngineClient.putData(CacheBucketType.EVENTS, userContext.getCacheUserId(),
                    new EucCacheValue.Builder().withCacheableData(events).withCacheExpiryTime(cacheExpiryTimeMills).build());
        }
    }


    /**
     * Returns false when the workspace details are absent or lack an external id, even if MDM is
     * configured.
     */
    private boolean isMdmCommunicationNeeded(final Optional<UserDetails> wsUserDetails,
                                             final Optional<AdapterAttributes> mdmAdapterAttributes) {
          return mdmAdapterAttributes.isPresent() &&
                  wsUserDetails.map(UserDetails::isExternalIdPresent).orElse(Boolean.FALSE);
    }

    /**
     * Returns 0 only for matching users with no MDM error, and USERS_MIS_MATCH in every other
     * case.
     */
    private int doBothUsersMismatch(final UserDetails wsUserDetails, final UserDetails mdmUserDetails) {
        return this.doUsersMatch(wsUserDetails, mdmUserDetails) && Objects.isNull(mdmUserDetails.getAuthErrorType()) ? 0 : USERS_MIS_MATCH;
    }

    private boolean isDeviceEnterWipePending(final UserDetails mdmUserDetails) {
        return Objects.nonNull(mdmUserDetails.getAuthErrorType()) &&
                AuthErrorType.MDM_DEVICE_ENTER_WIPE_PEND == mdmUserDetails.getAuthErrorType();
    }

    /**
     * Wipe pending and other errors exclude each other, so at most one of getEnterWipePend and
     * getOtherAuthError is non-zero.
     */
    private int getEnterWipePend(final UserDetails mdmUserDetails) {
        return isDeviceEnterWipePending(mdmUserDetails) ? ENTERPRISE_WIPE_PEND : 0;
    }

    private int getOtherAuthError(final UserDetails mdmUserDetails) {
        return Objects.nonNull(mdmUserDetails.getAuthErrorType()) && !isDeviceEnterWipePending(mdmUserDetails) ? OTHER_AUTH_ERROR : 0;
    }

    /**
     * Matches only when MDM reports no error and the MDM external id has text and equals the
     * workspace one. For example, "42" and "42" match, while two empty ids do not.
     */
    private boolean doUsersMatch(final UserDetails wsUserDetails, final UserDetails mdmUserDetails) {

        return Objects.isNull(mdmUserDetails.getAuthErrorType()) &&
                Predicates
                        .and( StringUtils::hasText, Predicates.equalTo(wsUserDetails.getExternalUserId()) )
                        .apply(mdmUserDetails.getExternalUserId());
    }

    /**
     * Builds a workspace-only context for browser requests with a null group id and both flags
     * false.
     */
    private Optional<UserContext> authenticateUsingWorkspace(final AuthContext authContext,
                                                               final Optional<UserDetails> wsUserDetailsOpt) {

        if (!wsUserDetailsOpt.isPresent()) {
                workspaceEucAuthenticationErrorHandler.handleError(authContext, wsUserDetailsOpt, Optional.empty());
        }
        return Optional.of(genericAuthenticationResultHandler.createUserCatalogContext(
                authContext, wsUserDetailsOpt.get(), wsUserDetailsOpt.get().getAuthErrorType(),
                null, false, false,
                Optional.empty()
                )
        );
    }

    /*
     * Checks whether the cached user context for the given token can be reused.
     */
    @Override
    public boolean isExistingUserContextValid(final AuthContext authContext, final String existingEucToken) {
        // A lighter check than isCurrentUserContextStillValid: it ignores device and user name,
        // requires no recorded user-id mismatch, the same tenant code and no earlier MDM error,
        // and returns false when the session is not cached.
        return this.getUserContextFromCache(existingEucToken)
                .map(existingUserContext -> {
                    final BiPredicate<AuthContext, UserContext> checkArgsValid = EucAuthenticationServiceImpl::isArgsNotNull;
                    final Predicate<UserContext> checkUserIdMismatchFalse = EucAuthenticationServiceImpl::isUserIdMismatchFalse;
                    return checkUserIdMismatchFalse
                            .test(existingUserContext) &&
                            checkArgsValid
                                    .and(EucAuthenticationServiceImpl::isTenantCodeMatching)
                                    .and(EucAuthenticationServiceImpl::isPreviousMdmErrorsNotPresent)
                                    .test(authContext, existingUserContext);
                })
                .orElse(Boolean.FALSE);
    }

    /**
     * Reads the user-id-mismatch flag stored on the cached context.
     */
    private static boolean isUserIdMismatchFalse(final UserContext userContext) {
        return !userContext.isUserIdMismatch();
    }

    /**
     * A context is reused only when the token check passes, the session is cached, an auth
     * provider is usable and all seven field predicates hold.
     */
    private boolean isCurrentUserContextStillValid(final TenantAdapters tenantAdapters, final AuthContext authContext, final String existingEucToken) {
        // A token that needed validation but produced no authenticated user name forces a new
        // context, even if the cached one matches.
        if (this.checkAccessTokenPresentAndInvalid().test(tenantAdapters, authContext)) {
            LOGGER.info("The incoming request is not having a valid access token. Hence we will recreate a new user catalog context cookie instead of reusing old one {}. " +
                            "The parameters in the request are " +
                            "deviceUdid:{}, deviceType:{}, userAgent:{}, tenantCode:{}",
                    existingEucToken,
                    authContext.getDeviceId(),
                    authContext.getDeviceType(),
                    authContext.getUserAgent(),
                    authContext.getTenantCode());
            return false;
        }

        // The predicates short-circuit in order, so the first false one ends evaluation.
        return this.getUserContextFromCache(existingEucToken)
                .filter(existingUserContext -> this.checkValidAuthProvidersAvailableForGivenRequest().test(tenantAdapters, authContext))
                .map(existingUserContext -> {
                    final BiPredicate<AuthContext, UserContext> checkArgsValid = EucAuthenticationServiceImpl::isArgsNotNull;
                    return checkArgsValid
                            .and(EucAuthenticationServiceImpl::isUserIdMatching)
                            .and(EucAuthenticationServiceImpl::isTenantCodeMatching)
                            .and(EucAuthenticationServiceImpl::isDeviceUdidMatching)
                            .and(EucAuthenticationServiceImpl::isDeviceTypeMatching)
                            .and(EucAuthenticationServiceImpl::isPreviousMdmErrorsNotPresent)
                            .and(EucAuthenticationServiceImpl::isAuthAdapterTypeMatching)
                            .test(authContext, existingUserContext);
                })
                .orElse(Boolean.FALSE);
    }

    /**
     * True when a token check applies and no user was authenticated. For example, a native app
     * with workspace configured but no token skips workspace authentication, so the name stays
     * empty and this returns true. A browser without a token is never checked, so it returns
     * false.
     */
    private BiPredicate<TenantAdapters, AuthContext> checkAccessTokenPresentAndInvalid() {
        final BiPredicate<TenantAdapters, AuthContext> checkRequestFromNative = this::isRequestFromNativeApp;
        final BiPredicate<TenantAdapters, AuthContext> checkAccessTokenInvalid = this::isAccessTokenInvalid;

        // Native apps are checked whenever workspace is configured, whether or not a token was
        // sent.
        final BiPredicate<TenantAdapters, AuthContext> checkAccessTokenValidationNeededForNative =
                checkRequestFromNative.and(this::isWorkspaceConfigPresent);

        // Browsers are checked only when they sent a token and workspace is configured.
        final BiPredicate<TenantAdapters, AuthContext> checkAccessTokenValidationNeededForBrowser =
                checkRequestFromNative
                        .negate()
                        .and(this::isAccessTokenPresent)
                        .and(this::isWorkspaceConfigPresent);

        final BiPredicate<TenantAdapters, AuthContext> checkAccessTokenValidationNeeded =
                checkAccessTokenValidationNeededForNative
                        .or(checkAccessTokenValidationNeededForBrowser);

        // isAccessTokenInvalid is evaluated only when validation applies.
        return checkAccessTokenValidationNeeded.and(checkAccessTokenInvalid);
    }


    /**
     * A provider is usable in MDM-only mode, or when workspace is configured and the request
     * carries an auth token from a browser or native app.
     */
    private BiPredicate<TenantAdapters, AuthContext> checkValidAuthProvidersAvailableForGivenRequest() {
        final BiPredicate<TenantAdapters, AuthContext> mdmOnlyAuth = this::isMdmOnlyAuth;

        return mdmOnlyAuth.or(this::isWorkspaceAuth);
    }

    // is the request from a native app?
    private boolean isRequestFromNativeApp(final TenantAdapters tenantAdapters, final AuthContext authContext) {
        // tenantAdapters is taken only to fit the BiPredicate shape; the answer depends only on
        // the user agent.
        return UserAgentResolver.isNativeApp(authContext.getUserAgent());
    }

    /**
     * Checks the adapter map's keys directly.
     */
    private boolean isWorkspaceConfigPresent(final TenantAdapters tenantAdapters, final AuthContext authContext) {
        return tenantAdapters.getAdapters().containsKey(AdapterType.WORKSPACE);
    }

    private boolean isMdmOnlyAuth(final TenantAdapters tenantAdapters, final AuthContext authContext) {
        return tenantAdapters.isMdmOnlyMode();
    }

    /**
     * Needs both a workspace adapter and a request carrying an auth token.
     */
    private boolean isWorkspaceAuth(final TenantAdapters tenantAdapters, final AuthContext authContext) {
        return isWorkspaceConfigPresent(tenantAdapters, authContext) &&
                (authContext.isBrowserRequestWithAuthToken() || authContext.isNativeAppRequestWithAuthToken());
    }

    // is authorization token present?
    private boolean isAccessTokenPresent(final TenantAdapters tenantAdapters, final AuthContext authContext) {
        // Only null counts as absent, so an empty string is treated as present.
        return Objects.nonNull(authContext.getAuthorizationToken());
    }

    private boolean isAccessTokenInvalid(final TenantAdapters tenantAdapters, final AuthContext authContext) {
        // The name is set only when authentication in getUserCatalogContext succeeded, so null or
        // empty means the token gave no user.
        return StringUtils.isEmpty(authContext.getAuthenticatedUserName());
    }


    /**
     * Case-insensitive substring test on the old context's device type; for example,
     * "WindowsPhone" and "WinRT" both match.
     */
    private boolean isRequestFromWindowsNative(final UserContext userContext) {
        return userContext.getDeviceType().toLowerCase().contains("windows") ||
                userContext.getDeviceType().toLowerCase().contains("winrt");
    }


    /**
     * Checks user, tenant and device type only; device UDID and earlier errors are ignored here,
     * unlike the reuse check.
     */
    private boolean isCurrentUserContextParmsMatchesAuthContext(final AuthContext authContext, final String existingEucToken) {
        return this.getUserContextFromCache(existingEucToken)
                .map(existingUserContext -> {
                    final BiPredicate<AuthContext, UserContext> checkArgsValid = EucAuthenticationServiceImpl::isArgsNotNull;
                    return checkArgsValid
                            .and(EucAuthenticationServiceImpl::isUserIdMatching)
                            .and(EucAuthenticationServiceImpl::isTenantCodeMatching)
                            .and(EucAuthenticationServiceImpl::isDeviceTypeMatching)
                            .test(authContext, existingUserContext);
                })
                .orElse(Boolean.FALSE);
    }

    /**
     * Reads and deserializes the session entry; a missing entry gives empty.
     */
    private Optional<UserContext> getUserContextFromCache(final String existingEucToken) {
        final Optional<EucCacheable> eucCacheable = this.cacheEngineClient.getData(CacheBucketType.SESSION, existingEucToken);
        return eucCacheable
                .map(cacheable -> {
                    final UserContext existingUserContext =
                            JsonUtils.convertFromJsonBytes(cacheable.getDecodedAndDecompressedCachedData(), UserContext.class);
                    // The session id is restored from the cache key on every read.
                    existingUserContext.setSessionId(existingEucToken);
                    return Optional.of(existingUserContext);
                })
                .orElseGet(Optional::empty);
    }

    /**
     * Shared as the first link of every predicate chain so the later links get non-null arguments.
     */
    static boolean isArgsNotNull(final AuthContext authContext, final UserContext existingUserContext) {
        return Objects.nonNull(authContext) && Objects.nonNull(existingUserContext);
    }

    /**
     * Comparison rules come from WebUtils.argsMatcher, as in the device UDID and device type
     * checks.
     */
    static boolean isTenantCodeMatching(final AuthContext authContext, final UserContext existingUserContext) {
        return  WebUtils.argsMatcher().test(authContext.getTenantCode(), existingUserContext.getTenantCode());
    }

    static boolean isDeviceUdidMatching(final AuthContext authContext, final UserContext existingUserContext) {
        return  WebUtils.argsMatcher().test(authContext.getDeviceId(), existingUserContext.getDeviceUdid());
    }

    static boolean isDeviceTypeMatching(final AuthContext authContext, final UserContext existingUserContext) {
        return  WebUtils.argsMatcher().test(authContext.getDeviceType(), existingUserContext.getDeviceType());
    }

    /**
     * An empty authenticated name on the request counts as a match, so only an authenticated user
     * different from the stored one fails.
     */
    static boolean isUserIdMatching(final AuthContext authContext, final UserContext existingUserContext) {
        return  StringUtils.isEmpty(authContext.getAuthenticatedUserName()) ||
                WebUtils.argsMatcher().test(authContext.getAuthenticatedUserName(), existingUserContext.getAuthenticatedUserName());
    }


    // Are previous authentication errors present in the existing user context?
    static boolean isPreviousMdmErrorsNotPresent(final AuthContext authContext, final UserContext existingUserContext) {
        // Ignores the request and looks only at the stored error type.
        return  Objects.isNull(existingUserContext.getAuthErrorType());
    }

    /**
     * A request without an auth adapter accepts any context.
     */
    private static boolean isAuthAdapterTypeMatching(final AuthContext authContext, final UserContext existingUserContext) {
        if (Objects.isNull(authContext.getAuthAdapter())) {
            return true;
        } else {
            // Otherwise the stored context must be a hub-app context with the same adapter,
            // compared with ==.
            return existingUserContext.isHubApp() && authContext.getAuthAdapter() == existingUserContext.getAuthAdapter();
        }
    }
}
