/*
 * Stores and reads one user's rating of an app in the APP_RATING bucket of the persistence engine,
 * keyed by "tenantId:appId" plus the authenticated user id. Both operations throw
 * FeatureToggleOperationNotSupportedException unless the HUB_UI toggle is enabled for the tenant.
 * An update also requires that the user's cached entitlements contain the app; a read does no
 * entitlement check. The rating is stored as the JSON of an int, and a missing entry reads back as
 * the value of AppRatingStatus.NONE.
 */
package com.vmware.endusercatalog.api.service.impl;

import static com.google.common.base.Preconditions.checkArgument;

import com.vmware.endusercatalog.api.service.AppRatingOperationNotAllowedException;
import com.vmware.endusercatalog.api.service.AppRatingService;
import com.vmware.endusercatalog.api.service.EntitlementsCacheService;
import com.vmware.endusercatalog.cache.client.cacheable.catalog.AppDataNotFoundInCacheException;
import com.vmware.endusercatalog.cache.client.cacheable.catalog.UserEntitlementsCacheData;
import com.vmware.endusercatalog.db.BucketType;
import com.vmware.endusercatalog.db.PersistenceEngine;
import com.vmware.endusercatalog.db.domain.PersistenceDataHolder;
import com.vmware.endusercatalog.domain.AppKey;
import com.vmware.endusercatalog.domain.AppRatingStatus;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.domain.toggles.FeatureType;
import com.vmware.endusercatalog.repositories.DatabaseException;
import com.vmware.endusercatalog.repositories.TenantAdapters;
import com.vmware.endusercatalog.toggles.FeatureToggleOperationNotSupportedException;
import com.vmware.endusercatalog.toggles.TogglesService;
import com.vmware.endusercatalog.utils.JsonUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class AppRatingServiceImpl implements AppRatingService {

    @SuppressFBWarnings(justification = "generated code")
    private static final Logger LOGGER = LoggerFactory.getLogger(AppRatingServiceImpl.class);

    /**
     * Joins the tenant id and the app id into the first persistence key; for example, tenant "t1"
     * and app "a1" give "t1:a1".
     */
    private static final String TENANT_ID_APP_ID_SEPARATOR = ":";

    @Autowired
    @Qualifier(value = "persistenceEngine")
    private PersistenceEngine persistenceEngine;

    @Autowired
    private TogglesService togglesService;

    @Autowired
    private EntitlementsCacheService entitlementsCacheService;

    /**
     * Checks run in a fixed order: null arguments, then the toggle, then a blank app id, then the
     * rating. So a disabled toggle is reported before a bad app id or rating, and a rating is
     * accepted only when getAppRatingStatus maps it to a non-null status.
     */
    @Override
    public void updateAppRating(final TenantAdapters tenantAdapters, final UserContext userContext,
        final String appId, final int appRating) {
        checkArgument(Objects.nonNull(tenantAdapters), "TenantAdapters can't be null");
        checkArgument(Objects.nonNull(userContext), "UserContext can't be null");
        validateAppRatingsFeatureToggleIsEnabled(tenantAdapters.getTenantId());
        checkArgument(StringUtils.isNotBlank(appId), "Application Id can't be empty");
        checkArgument(Objects.nonNull(AppRatingStatus.getAppRatingStatus(appRating)),
            "Invalid App rating " + appRating);

        // The storage key uses appKey.getAppId(), not the raw argument. getAppRating uses its
        // argument as is, so a rating is found only when a later read passes exactly that derived
        // id.
        final AppKey appKey = AppKey.createAppKey(appId);
        // Entitlement is checked before anything is written, so a user who is not entitled causes
        // no write.
        validateIfUserIsEntitledToApp(tenantAdapters, userContext, appKey);

        final String tenantIdAppId = createDelimitedTenantIdAppId(tenantAdapters.getTenantId(), appKey.getAppId());
        final String appRatingData = JsonUtils.convertToJson(appRating);
        final PersistenceDataHolder persistenceDataHolder = new PersistenceDataHolder(appRatingData, 1L);
        // The user id is the third key, so each user keeps a separate rating entry for each tenant
        // and app pair.
        persistenceEngine.update(BucketType.APP_RATING, tenantIdAppId, userContext.getAuthenticatedUserId(),
            persistenceDataHolder);
    }

    /**
     * Rejects the update in two cases: no cached entitlements at all, or entitlements that do not
     * contain the app. The second case is detected only through AppDataNotFoundInCacheException;
     * the value returned by getAppData is ignored, and the cause is kept in the thrown exception.
     */
    private void validateIfUserIsEntitledToApp(final TenantAdapters tenantAdapters, final UserContext userContext,
        final AppKey appKey) {

        final UserEntitlementsCacheData userEntitlements = entitlementsCacheService.getCachedEntitlements(userContext,
            tenantAdapters);

        if (Objects.isNull(userEntitlements)) {
            throw new AppRatingOperationNotAllowedException(userContext.getAuthenticatedUserId(),
                userContext.getTenantCode(), userContext.getDeviceUdid(), userContext.getDeviceType(),
                appKey.getAppId());
        }

        try {
            userEntitlements.getAppData(appKey);
        } catch(final AppDataNotFoundInCacheException appDataNotFoundException) {
            throw new AppRatingOperationNotAllowedException(appDataNotFoundException, userContext.getAuthenticatedUserId(),
                userContext.getTenantCode(), userContext.getDeviceUdid(), userContext.getDeviceType(),
                appKey.getAppId());
        }
    }

    @Override
    public int getAppRating(final TenantAdapters tenantAdapters, final UserContext userContext,
        final String decodedGreenBoxAppId) {
        checkArgument(Objects.nonNull(tenantAdapters), "TenantAdapters can't be null");
        checkArgument(Objects.nonNull(userContext), "UserContext can't be null");
        validateAppRatingsFeatureToggleIsEnabled(tenantAdapters.getTenantId());
        checkArgument(StringUtils.isNotBlank(decodedGreenBoxAppId),
            "Application Id can't be empty");

        // No entitlement check here; the rating is looked up directly by the tenantId-appId key.
        final String tenantIdAppId = createDelimitedTenantIdAppId(tenantAdapters.getTenantId(), decodedGreenBoxAppId);
        // Any exception from the lookup is logged and rethrown as DatabaseException; the log
        // reports getCacheUserId while the lookup uses getAuthenticatedUserId.
        Optional<PersistenceDataHolder> persistenceDataHolderOptional;
        try {
            persistenceDataHolderOptional = persistenceEngine.get(BucketType.APP_RATING, tenantIdAppId,
                userContext.getAuthenticatedUserId());
        } catch (final Exception exception) {
            LOGGER.error("Failed to fetch app rating for tenantId : {} for userId : {} with exception",
                tenantAdapters.getTenantId(), userContext.getCacheUserId(), exception);
            throw new DatabaseException(exception);
        }
        // A stored entry is parsed from JSON as an Integer; an absent entry returns
        // AppRatingStatus.NONE's value, which is computed only in that case.
        return persistenceDataHolderOptional
            .map(persistenceDataHolder -> JsonUtils.convertFromJson(persistenceDataHolder.getData(), Integer.class))
            .orElseGet(AppRatingStatus.NONE::value);
    }

    /**
     * The HUB_UI toggle gates both rating operations, and this check runs before the app id is
     * validated.
     */
    private void validateAppRatingsFeatureToggleIsEnabled(final String tenantId) {
        if (!togglesService.isFeatureEnabled(tenantId, FeatureType.HUB_UI)) {
            throw new FeatureToggleOperationNotSupportedException();
        }
    }

    private String createDelimitedTenantIdAppId(final String tenantId, final String appId) {
        return String.join(TENANT_ID_APP_ID_SEPARATOR, tenantId, appId);
    }
}
