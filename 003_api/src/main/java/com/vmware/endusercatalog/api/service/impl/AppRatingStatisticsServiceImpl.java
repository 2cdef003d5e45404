/*
 * Reads and writes aggregate rating statistics for each app in the APP_RATING_STATISTICS bucket,
 * keyed by tenant id and decoded app id, with no user key. The data is stored as the JSON of
 * AppRatingStatisticsData. Both operations require the tenant's HUB_UI toggle. A missing entry
 * reads as new AppRatingStatisticsData(0, 0), so callers always get an object instead of null or
 * an empty Optional.
 */
package com.vmware.endusercatalog.api.service.impl;

import static com.google.common.base.Preconditions.checkArgument;

import com.vmware.endusercatalog.api.service.AppRatingStatisticsService;
import com.vmware.endusercatalog.db.BucketType;
import com.vmware.endusercatalog.db.PersistenceEngine;
import com.vmware.endusercatalog.db.domain.PersistenceDataHolder;
import com.vmware.endusercatalog.domain.AppRatingStatisticsData;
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
public class AppRatingStatisticsServiceImpl implements AppRatingStatisticsService {

    @SuppressFBWarnings(justification = "generated code")
    private static final Logger LOGGER = LoggerFactory.getLogger(AppRatingStatisticsServiceImpl.class);

    @Autowired
    @Qualifier(value = "persistenceEngine")
    private PersistenceEngine persistenceEngine;

    @Autowired
    private TogglesService togglesService;

    /**
     * Validation order: a null tenantAdapters fails first, then a disabled toggle, then a blank
     * app id.
     */
    @Override
    public AppRatingStatisticsData getAppRatingStatistics(final TenantAdapters tenantAdapters,
                                                          final String decodedAppId) {
        checkArgument(Objects.nonNull(tenantAdapters), "TenantAdapters can't be null");
        validateAppRatingsFeatureToggleIsEnabled(tenantAdapters.getTenantId());
        checkArgument(StringUtils.isNotBlank(decodedAppId), "Application Id can't be empty");

        // The app id is passed as the second key.
        final String tenantId = tenantAdapters.getTenantId();

        final Optional<PersistenceDataHolder> persistenceDataHolderOptional;
        // Any exception from the lookup is logged with the tenant and app id and rethrown as
        // DatabaseException, so callers see a single exception type for read failures.
        try {
            persistenceDataHolderOptional = persistenceEngine.get(BucketType.APP_RATING_STATISTICS, tenantId,
                    decodedAppId);
        } catch (final Exception ex) {
            LOGGER.error("Failed to get app rating statics from database for tenantId : {}, for decoded greenbox " +
                    "appId : {}, with exception ", tenantAdapters.getTenantId(), decodedAppId, ex);
            throw new DatabaseException(ex);
        }

        // Stored JSON is parsed into AppRatingStatisticsData; the zero-count default is built only
        // when no entry exists.
        return persistenceDataHolderOptional
                .map(persistenceDataHolder -> JsonUtils.convertFromJson(persistenceDataHolder.getData(),
                        AppRatingStatisticsData.class))
                .orElseGet(this::getDefaultAppRatingsStatisticsData);
    }

    /**
     * The whole statistics object overwrites the entry for this tenant and app; the caller must
     * supply the complete, already updated counts.
     */
    @Override
    public void updateAppRatingStatistics(final TenantAdapters tenantAdapters, final String decodedAppId,
                                          final AppRatingStatisticsData appRatingStatisticsData) {
        checkArgument(Objects.nonNull(tenantAdapters), "TenantAdapters can't be null");
        validateAppRatingsFeatureToggleIsEnabled(tenantAdapters.getTenantId());
        checkArgument(StringUtils.isNotBlank(decodedAppId), "Application Id can't be empty");
        // This check has no message, so a null statistics object fails with a bare
        // IllegalArgumentException.
        checkArgument(Objects.nonNull(appRatingStatisticsData));

        final String appRatingStatisticsDataJson = JsonUtils.convertToJson(appRatingStatisticsData);
        final PersistenceDataHolder persistenceDataHolder = new PersistenceDataHolder(appRatingStatisticsDataJson,
                1L);
        // Unlike the read, exceptions from update are not caught or wrapped here.
        persistenceEngine.update(BucketType.APP_RATING_STATISTICS, tenantAdapters.getTenantId(), decodedAppId,
                persistenceDataHolder);
    }

    private void validateAppRatingsFeatureToggleIsEnabled(final String tenantId) {
        if (!togglesService.isFeatureEnabled(tenantId, FeatureType.HUB_UI)) {
            throw new FeatureToggleOperationNotSupportedException();
        }
    }

    /**
     * Both counts are zero, as for an app that has no stored statistics.
     */
    private AppRatingStatisticsData getDefaultAppRatingsStatisticsData() {
        final int countValueZero = 0;
        return new AppRatingStatisticsData(countValueZero, countValueZero);
    }
}
