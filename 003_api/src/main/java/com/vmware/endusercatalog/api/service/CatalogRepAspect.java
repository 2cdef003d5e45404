/*
 * Spring AOP advice around CatalogRepository that puts the cache engine in front of user context
 * preference and tenant reads, and logs app preference calls. Reads look up the cache by key
 * first. They run the repository method only on a miss, or for tenants when the cached MDM
 * attributes are incomplete, and then write the result back under a per-key lock. Saves run the
 * repository first and then overwrite the cache entry, so later reads see the new value. Tenant
 * keys are lowercased before every cache access, and tenant entries are stored with cacheMaxAge.
 */
package com.vmware.endusercatalog.api.service;

import com.vmware.endusercatalog.cache.client.CacheBucketType;
import com.vmware.endusercatalog.cache.client.CacheEngineClient;
import com.vmware.endusercatalog.cache.client.cacheable.EucCacheValue;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.domain.UserContextSettings;
import com.vmware.endusercatalog.domain.mdm.MdmAdapterAttributes;
import com.vmware.endusercatalog.domain.toggles.FeatureType;
import com.vmware.endusercatalog.repositories.AppPreferences;
import com.vmware.endusercatalog.repositories.CatalogRepository;
import com.vmware.endusercatalog.repositories.TenantAdapters;
import com.vmware.endusercatalog.security.ClientSecretDecryptor;
import com.vmware.endusercatalog.toggles.TogglesService;
import com.vmware.endusercatalog.utils.JsonUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.util.ObjectUtils;

/**
 * Registered as a Spring bean so its advice wraps the repository calls; every field is injected
 * configuration or a shared client, so no per-call state is kept here.
 */
@Component
@Aspect
public class CatalogRepAspect {
    @SuppressFBWarnings(justification = "generated code")
    private static final Logger LOGGER = LoggerFactory.getLogger(CatalogRepAspect.class);
    /**
     * Maximum age handed to the cache engine with each tenant entry; it is 86400 when the property
     * is unset. User context preference entries are written without it.
     */
    @Value("${euc.tenant.cache.maxAge:86400}")
    private int cacheMaxAge;
    /**
     * Root tenant URL added to a tenant's workspace adapter on cache hits; it is an empty string
     * when the property is missing.
     */
    @Value("${euc.workspace.root.url:}")
    private String rootTenantUrl;
    /**
     * Shared by every advice here; all cache reads, writes, locks and removals go through this
     * client.
     */
    @Autowired
    private CacheEngineClient cacheEngineClient;
    /**
     * Used only to check the HUB_UI feature when deciding whether a cached tenant lacks a required
     * device services URL.
     */
    @Autowired
    private TogglesService togglesService;
    /**
     * Supplies the decrypted client secret that is added to a tenant read from cache.
     */
    @Autowired
    private ClientSecretDecryptor clientSecretDecryptor;

    /**
     * The save runs before the cache write, so a save that throws leaves the cache untouched and
     * no unsaved value is ever cached.
     */
    @Around("execution(* com.vmware.endusercatalog.repositories.CatalogRepository.saveUserContextPref(..))")
    public void cacheAroundSaveUserContextPref(final ProceedingJoinPoint joinPoint) throws Throwable { //NOSONAR
        // The first argument is cast to UserContextSettings; its cache user id becomes the cache
        // key.
        UserContextSettings userContextSettings = (UserContextSettings) joinPoint.getArgs()[0];
        joinPoint.proceed();
        // Overwrites any cached copy so a following getUserContextPref read returns the saved
        // settings and not stale ones.
        storeUserContextPrefInCache(userContextSettings);
        LOGGER.info("Cached user context preference for tenant {}, cacheId {}, parent group id {}",
                userContextSettings.getTenantCode(),
                userContextSettings.getCacheUserId(),
                userContextSettings.getParentGroupId());
    }

    @Around("execution(* com.vmware.endusercatalog.repositories.CatalogRepository.getUserContextPref(..))")
    public Optional<UserContextSettings> getUserContextPrefFromCache(final ProceedingJoinPoint joinPoint) throws Throwable { //NOSONAR
        // The key is the second argument, while the save path keys on getCacheUserId of the
        // settings; the two must be equal for a read to hit what a save stored.
        String cacheId = (String) joinPoint.getArgs()[1];

        joinPoint.proceed();

        // On a hit the cached bytes are decoded, decompressed and parsed from JSON into
        // UserContextSettings; a miss falls through to orElseGet.
        return this.cacheEngineClient.getData(CacheBucketType.USER_CONTEXT_PREF, cacheId)
                .map(eucCacheable -> {
                    LOGGER.debug("Retrieved cached user context preference for cacheId {}", cacheId);
                    return Optional.of(JsonUtils.convertFromJsonBytes(
                            eucCacheable.getDecodedAndDecompressedCachedData(), UserContextSettings.class));
                })
                .orElseGet(() -> {
                    try {
                        // The repository result is cast as an Optional; an empty one is returned
                        // as is and nothing is cached, so absent preferences reach the repository
                        // on every call.
                        Optional<Object> objectOptional = Optional.class.cast(joinPoint.proceed());
                        Optional<UserContextSettings> userContextSettings = objectOptional.map(UserContextSettings.class::cast);
                        userContextSettings.ifPresent(this::storeUserContextPrefInCache);
                        LOGGER.debug("User context preference for cacheId {} was not found in cache. " +
                                "Hence retrieved from repository and stored in cache", cacheId);
                        return userContextSettings;
                    } catch (final Throwable ex) { //NOSONAR
                        // A Supplier lambda cannot throw the checked Throwable from proceed, so it
                        // is wrapped in the unchecked AspectProcessingException.
                        throw new AspectProcessingException(ex);
                    }
                });
    }

    /**
     * Writes under a lock on the same cache user id; the finally block releases the lock even when
     * putData throws, so other writers are not blocked.
     */
    private void storeUserContextPrefInCache(UserContextSettings userContextSettings) {
        cacheEngineClient.lock(CacheBucketType.USER_CONTEXT_PREF, userContextSettings.getCacheUserId());
        try {
            cacheEngineClient.putData(CacheBucketType.USER_CONTEXT_PREF, userContextSettings.getCacheUserId(),
                    new EucCacheValue.Builder()
                            .withCacheableData(userContextSettings)
                            .build());
        } finally {
            cacheEngineClient.unlock(CacheBucketType.USER_CONTEXT_PREF, userContextSettings.getCacheUserId());
        }
    }

    /**
     * Matches only the single-UserContext getMyAppsPreferences and binds that argument for the
     * logging advice.
     */
    @Pointcut(value = "execution(public * com.vmware.endusercatalog.repositories.CatalogRepository.getMyAppsPreferences"
            + "(com.vmware.endusercatalog.domain.UserContext)) && args(userContext)")
    void pointCutForGetMyAppsPreferences(UserContext userContext) { //NOSONAR
    }

    /**
     * Runs only after a normal return, so calls that throw are not logged; the bound result is not
     * used.
     */
    @AfterReturning(pointcut = "pointCutForGetMyAppsPreferences(userContext)", returning = "result")
    public void logGetMyAppsPreferencesResponse(UserContext userContext, Object result) {
        LOGGER.info("getting Apps preference for tenant {}, cacheId {}, user id {}",
                userContext.getTenantCode(), userContext.getCacheUserId(), userContext.getGreenBoxUserId());
    }

    /**
     * Matches updateMyAppsPreferences with exactly these two parameter types and binds both by
     * name for logging.
     */
    @Pointcut(value = "execution(public * com.vmware.endusercatalog.repositories.CatalogRepository." +
            "updateMyAppsPreferences(com.vmware.endusercatalog.repositories.AppPreferences,"
            + " com.vmware.endusercatalog.domain.UserContext)) " +
            "&& args(newAppPreferences, userContext)")
    void updateMyAppsPreferences(AppPreferences newAppPreferences, UserContext userContext) {
    }

    /**
     * Logs after a successful update only; the preference values themselves go into the log line.
     */
    @AfterReturning(pointcut = "updateMyAppsPreferences(newAppPreferences, userContext)")
    public void logUpdateMyAppsPreferencesResponse(AppPreferences newAppPreferences, UserContext userContext) {
        LOGGER.info("Updating Apps preference: sessionId: {}, tenant: {}, user id: {}, app preferences: {}, cacheId: {}",
                userContext.getSessionId(), userContext.getTenantCode(), userContext.getGreenBoxUserId(),
                newAppPreferences.getPreferences(), userContext.getCacheUserId()
        );
    }

    /**
     * Matches getTenant with any parameters; getTenantFromCache narrows it by binding the first
     * argument as tenantId.
     */
    @Pointcut("execution(* com.vmware.endusercatalog.repositories.CatalogRepository.getTenant(..))")
    public void pointCutForGetTenant() {

    }

    /**
     * "Around Advice" for method "com.vmware.endusercatalog.repositories.CatalogRepository.getTenant".
     * It reduces hits to the repository by reading the tenant details from the cache engine first.
     * <p>
     * 1. If the tenant is found in cache and does not need a refresh (see isRefreshRequired()), the cached
     * tenant is returned with the workspace adapter details added.
     * <p>
     * 2. If the tenant is found in cache but needs a refresh, it is removed from cache, retrieved from the
     * repository and stored in cache again.
     * <p>
     * 3. If the tenant is not available in cache, it is retrieved from the repository and stored in cache.
     */
    @Around(value = "pointCutForGetTenant() && args(tenantId,..) )")
    public Optional<TenantAdapters> getTenantFromCache(final ProceedingJoinPoint joinPoint, String tenantId) throws Throwable { //NOSONAR
        // Lowercasing makes the key case-insensitive, so "Tenant-A" and "tenant-a" share one
        // entry; the same lowercase key is used for store and remove.
        String tenantIdLowerCase = tenantId.toLowerCase();
        // A hit is parsed from JSON into TenantAdapters; a miss yields an empty Optional.
        Optional<TenantAdapters> cachedTenantAdapters = this.cacheEngineClient.getData(CacheBucketType.TENANT, tenantIdLowerCase)
                .map(tenantData -> {
                    TenantAdapters tenantAdapters = JsonUtils
                            .convertFromJsonBytes(tenantData.getDecodedAndDecompressedCachedData(), TenantAdapters.class);
                    return Optional.of(tenantAdapters);
                })
                .orElseGet(Optional::empty);

        // A miss counts as needing no refresh; only a tenant actually found in cache can be
        // flagged.
        boolean cachedAdaptersRequireRefresh = cachedTenantAdapters.map(this::isRefreshRequired).orElse(Boolean.FALSE);
        if (cachedAdaptersRequireRefresh) {
            // Removing the stale entry and emptying the Optional sends control into the repository
            // branch below, which stores a fresh copy.
            removeTenantInCache(tenantIdLowerCase);
            cachedTenantAdapters = Optional.empty();
        }
        // On a hit the cached tenant gets the root URL and decrypted client secret added before it
        // is returned; this enrichment happens on every hit.
        return cachedTenantAdapters.map(tenantAdapters ->
                Optional.of(CatalogRepository.addDetailsToWorkspaceAdapter(tenantAdapters, rootTenantUrl,
                        clientSecretDecryptor.getDecryptedClientSecret())
                )).orElseGet(() -> {
            try {
                // On a miss or refresh the repository result is cached under the lowercase key and
                // returned as is, without the enrichment applied on hits; an empty result is not
                // cached.
                Optional<Object> objectOptional = Optional.class.cast(joinPoint.proceed());
                Optional<TenantAdapters> tenantAdaptersOptional = objectOptional.map(TenantAdapters.class::cast);
                tenantAdaptersOptional.ifPresent(tenantAdapters -> storeTenantInCache(tenantIdLowerCase, tenantAdapters));
                return tenantAdaptersOptional;
            } catch (final Throwable ex) { //NOSONAR
                // Same wrapping as in the preference read, since proceed throws a checked
                // Throwable inside a Supplier.
                throw new AspectProcessingException(ex);
            }
        });
    }

    /**
     * Example: MDM attributes with an empty product version force a refresh. With a version
     * present but a blank device services URL, a refresh happens only if isDSUrlRequired is true.
     * A tenant with no MDM attributes is never refreshed.
     */
    private boolean isRefreshRequired(final TenantAdapters adapters) {
        return adapters.getAttributesOptional(MdmAdapterAttributes.class)
                .map(mdmAdapterAttributes -> {
                            if (ObjectUtils.isEmpty(mdmAdapterAttributes.getProductVersion())) {
                                // No product version available: refresh data from DB.
                                return Boolean.TRUE;
                            }
                            // Device services url is required but not available: refresh data from DB.
                            return isDSUrlRequired(adapters) && StringUtils.isBlank(mdmAdapterAttributes.getDeviceServicesUrl());
                        }
                )
                // No MDM adapter attributes: no refresh needed.
                .orElse(Boolean.FALSE);
    }

    private boolean isDSUrlRequired(final TenantAdapters adapters) {
        // The device services URL counts as required when the HUB_UI toggle is on for the tenant,
        // or when MDM is configured without Workspace.
        return isHubIntegrationEnabled(adapters) || isMdmOnlyMode(adapters);
    }


    private boolean isHubIntegrationEnabled(final TenantAdapters adapters) {
        // Evaluated on each cache hit whose MDM attributes have a product version, because the &&
        // in isRefreshRequired checks it before the URL.
        return this.togglesService.isFeatureEnabled(adapters.getTenantId(), FeatureType.HUB_UI);
    }

    private boolean isMdmOnlyMode(final TenantAdapters adapters) {
        // True only when MDM is configured and Workspace is not.
        return !adapters.isWorkspaceConfigured() && adapters.isMdmConfigured();
    }


    /**
     * The entry carries cacheMaxAge, so it expires even if no refresh is ever triggered; the
     * finally block releases the lock if putData throws.
     */
    private void storeTenantInCache(final String tenantId, final TenantAdapters tenantAdapters) {
        this.cacheEngineClient.lock(CacheBucketType.TENANT, tenantId);
        try {
            this.cacheEngineClient.putData(CacheBucketType.TENANT, tenantId,
                    new EucCacheValue.Builder()
                            .withCacheableData(tenantAdapters)
                            .build(),
                    cacheMaxAge);
        } finally {
            this.cacheEngineClient.unlock(CacheBucketType.TENANT, tenantId);
        }
    }


    /**
     * Lock and removal happen in one client call, unlike the separate lock, put and unlock in
     * storeTenantInCache.
     */
    private void removeTenantInCache(final String tenantId) {
        this.cacheEngineClient.lockAndRemoveData(CacheBucketType.TENANT, tenantId);
    }
}
