/*
 * Runs two admin operations on a tenant's app rating data: purging the stored ratings and
 * statistics, and writing a CSV report of ratings. Both use one cache lock keyed "appRating:" plus
 * the tenant id. The purge takes this lock through Observable.using and releases it in that
 * operator's dispose callback. The report only probes the lock, taking and releasing it at once,
 * and refuses to start while someone else holds it. Both operations run their work on the io
 * scheduler. Each waits for its work to finish for a configurable number of seconds, defaulting to
 * 600.
 */
package com.vmware.endusercatalog.api.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Preconditions;
import com.vmware.endusercatalog.adapters.AppCatalogService;
import com.vmware.endusercatalog.api.exception.AppRatingPurgeAlreadyInProgressException;
import com.vmware.endusercatalog.api.web.AdapterDetailsNotFoundException;
import com.vmware.endusercatalog.cache.client.CacheBucketType;
import com.vmware.endusercatalog.cache.client.CacheEngineClient;
import com.vmware.endusercatalog.db.BucketType;
import com.vmware.endusercatalog.db.PersistenceEngine;
import com.vmware.endusercatalog.db.domain.AppRatingDto;
import com.vmware.endusercatalog.db.domain.AppRatingStatisticsDto;
import com.vmware.endusercatalog.db.domain.BaseDto;
import com.vmware.endusercatalog.domain.AdapterAttributes;
import com.vmware.endusercatalog.domain.AdapterType;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.domain.apprating.ConsolidatedAppRatingRecord;
import com.vmware.endusercatalog.domain.exception.AppRatingCsvReportException;
import com.vmware.endusercatalog.domain.workspace.WorkspaceAdapterAttributes;
import com.vmware.endusercatalog.localization.Messages;
import com.vmware.endusercatalog.mdm.exception.MdmCatalogException;
import com.vmware.endusercatalog.repositories.TenantAdapters;
import com.vmware.endusercatalog.workspace.exception.WorkspaceCatalogException;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

import rx.Completable;
import rx.Observable;
import rx.functions.Func0;
import rx.schedulers.Schedulers;

@Service
public class AdminAppRatingService {

    @SuppressFBWarnings(justification = "generated code")
    private static final Logger LOGGER = LoggerFactory.getLogger(AdminAppRatingService.class);
    /**
     * The report collects records only for these adapter types. Any other type in the tenant's
     * adapters is filtered out before collection.
     */
    private static final AdapterType[] SUPPORTED_ADAPTER_TYPES = new AdapterType[]{AdapterType.WORKSPACE, AdapterType.MDM};

    /**
     * Purge wait in seconds. The same value bounds the outer purge stream and, separately, the
     * per-app deletion inside it.
     */
    @Value("${euc.console.appRating.purge.timeout:600}")
    private int appRatingPurgeTimeoutInSeconds;

    @Value("${euc.console.appRating.report.download.timeout:600}")
    private int appRatingReportDownloadInSeconds;

    @Autowired
    @Qualifier("persistenceEngine")
    private PersistenceEngine persistenceEngine;

    @Autowired
    private CacheEngineClient cacheEngineClient;

    /**
     * Each provider builds a JsonNode consumer that turns catalog items into
     * ConsolidatedAppRatingRecord entries. Those entries are appended to the list passed in.
     */
    @Autowired
    @Qualifier("appRatingWsCatalogItemNodeConsumerProvider")
    private AppRatingCatalogItemNodeConsumerProvider wsCatalogItemNodeConsumerProvider;

    @Autowired
    @Qualifier("appRatingMdmCatalogItemNodeConsumerProvider")
    private AppRatingCatalogItemNodeConsumerProvider mdmCatalogItemNodeConsumerProvider;

    @Autowired
    @Qualifier("workspaceCatalogService")
    private AppCatalogService workspaceCatalogService;

    @Autowired
    @Qualifier("mdmCatalogService")
    private AppCatalogService mdmCatalogService;

    @Autowired
    private Messages messages;

    /**
     * Entry point for the purge. It rejects a null TenantAdapters and then works only with the
     * tenant id.
     */
    public void purgeAppRatingData(TenantAdapters tenantAdapters) {
        Preconditions.checkArgument(Objects.nonNull(tenantAdapters), "TenantAdapters can't be null");
        final String tenantId = tenantAdapters.getTenantId();
        purgeAppRatingData(tenantId);
    }

    /**
     * The purge runs in a fixed order: try the lock, read the app ids from the tenant's statistics
     * records, and then delete each app's per-user cache entries, rating rows and statistics
     * cache. The tenant's statistics bucket is deleted last. App ids come only from that bucket,
     * so deleting it first would leave rating rows that a later purge could no longer find.
     */
    private void purgeAppRatingData(final String tenantId) {
        Observable.using(tryLockFactory(tenantId),
                lockAcquired -> Observable.just(lockAcquired),
                lockAcquired -> unlockIfNeeded(lockAcquired, tenantId))
                .subscribeOn(Schedulers.io())
                .flatMap(lockAcquired -> {
                    // A lock already held elsewhere ends the stream with an error rather than
                    // running a second purge at the same time.
                    if (!lockAcquired) {
                        // We get false, if the lock is already acquired(by another thread)
                        throw new AppRatingPurgeAlreadyInProgressException(tenantId);
                    }
                    LOGGER.info("Purging app rating data for the tenant {}", tenantId);
                    final List<String> appIdList = new ArrayList<>();
                    // Collects one id per statistics record into a plain list. The list is filled
                    // on this thread before it is emitted.
                    persistenceEngine.forEach(BucketType.APP_RATING_STATISTICS, tenantId, collectAppIdsToPurge(appIdList));
                    return Observable.just(appIdList);
                }).flatMapCompletable(appIdsToPurge -> {
                                      // Called directly inside the lambda, so per-app deletion
                                      // finishes or throws before the statistics deletion is even
                                      // built. A timeout here therefore keeps the statistics
                                      // bucket in place.
                                      purgeAppRatingStatisticsCacheAndUserAppRatingInfo(tenantId, appIdsToPurge);
                                      return Completable.fromAction(() -> deleteAppRatingStatisticsIfNeeded(tenantId, 
                                                                                                              appIdsToPurge));
                                    })
                .toCompletable()
                .await(appRatingPurgeTimeoutInSeconds, TimeUnit.SECONDS);
    }

    private void purgeAppRatingStatisticsCacheAndUserAppRatingInfo(final String tenantId, List<String> appIdsToPurge) {
        // Deletes up to two apps at a time. The arguments false and 2 are delayErrors and
        // maxConcurrency, so the first failure stops the stream. The method throws if the work
        // does not finish within the purge timeout.
        final boolean completed = Observable.from(appIdsToPurge)
            .flatMapCompletable(applicationId -> Completable.fromAction(() -> {
                // Per-app key used both as the rating bucket key and as the statistics cache id.
                // For example, tenant "t1" and app "a9" give "t1:a9".
                final String delimitedTenantIdAppId = String.join(":", tenantId, applicationId);
                // Cache entries are removed per user before the rows are deleted, because the user
                // ids needed to build the cache ids come from those rows.
                persistenceEngine.forEach(BucketType.APP_RATING, delimitedTenantIdAppId, deleteAppRatingCacheConsumer());
                LOGGER.info("Deleting user rating data for app {} for tenant {} ", applicationId, tenantId);
                persistenceEngine.delete(BucketType.APP_RATING, delimitedTenantIdAppId, null);
                cacheEngineClient.lockAndRemoveData(CacheBucketType.APP_RATING_STATISTICS, delimitedTenantIdAppId);
                
            }).subscribeOn(Schedulers.io()), false, 2).toCompletable()
            .await(appRatingPurgeTimeoutInSeconds, TimeUnit.SECONDS);
        if (!completed) {
            throw new IllegalStateException("Timed out purging user app rating data for tenant " + tenantId);
        }
    }

    /**
     * Casts each record to AppRatingStatisticsDto, so a record of any other type fails with
     * ClassCastException. Repeated app ids are kept, not merged.
     */
    private Consumer<BaseDto> collectAppIdsToPurge(final List<String> appIdsToPurge) {
        return dto -> {
            final AppRatingStatisticsDto appRatingStatisticsDto = (AppRatingStatisticsDto) dto;
            appIdsToPurge.add(appRatingStatisticsDto.getAppId());
        };
    }

    private void deleteAppRatingStatisticsIfNeeded(final String tenantId, final List<String> appIdsToPurge) {
        // With no statistics records there is nothing to delete, and the completion is not logged.
        if (!CollectionUtils.isEmpty(appIdsToPurge)) {
            LOGGER.info("Deleting app rating statistics for tenant {}", tenantId);
            persistenceEngine.delete(BucketType.APP_RATING_STATISTICS, tenantId, null);
            LOGGER.info("Completed purging app rating data for tenant {}", tenantId);
        }
    }

    /**
     * Return a Consumer that deletes app rating cache data
     *
     * @return Consumer to handle app rating cache deletion
     */
    private Consumer<BaseDto> deleteAppRatingCacheConsumer() {
        return dto -> {
            AppRatingDto appRatingDto = (AppRatingDto) dto;
            // Builds the user-level cache id by appending the user id to the tenant-app key. For
            // example, "t1:a9" and user "u5" give "t1:a9:u5".
            final String cacheId = String.join(":", appRatingDto.getTenantIdAppId(), appRatingDto.getUserId());
            cacheEngineClient.lockAndRemoveData(CacheBucketType.APP_RATING, cacheId);
        };
    }

    /**
     * Observable.using calls this factory when the stream is subscribed. The boolean it returns
     * becomes the resource handed to both the emitting function and the dispose callback.
     */
    private Func0<Boolean> tryLockFactory(final String tenantId) {

        return () -> {
            LOGGER.info("Trying to acquire lock to purge app rating data for tenant {}",
                    tenantId);
            return cacheEngineClient.tryLock(CacheBucketType.LOCKS, "appRating:" + tenantId);
        };
    }

    /**
     * Unlocks only when this purge took the lock. A failed attempt therefore never releases a lock
     * held by another purge.
     */
    private void unlockIfNeeded(boolean lockAcquired, final String tenantId) {
        if (lockAcquired) {
            LOGGER.info("Releasing the lock after purging app rating data for tenant {}", 
                                                            tenantId);
            cacheEngineClient.unlock(CacheBucketType.LOCKS, "appRating:" + tenantId);
        }
    }

    /**
     * Validation runs before any collection: arguments not null, an admin user, no purge in
     * progress, and at least one adapter. Collection then runs per supported adapter type, up to
     * two at a time. The CSV is written only after the wait ends.
     */
    public void composeAppRatingStatisticsCsvReport(final TenantAdapters tenantAdapters, 
                                                    final UserContext userContext, final Writer writer) {
        Preconditions.checkArgument(Objects.nonNull(tenantAdapters), "TenantAdapters can't be null");
        Preconditions.checkArgument(Objects.nonNull(writer), "Writer can't be null");
        validateUserContext(userContext);
        final String tenantId = tenantAdapters.getTenantId();
        // The purge check runs once, here. A purge that starts after this point is not detected by
        // the report.
        validateAppRatingDataPurgeIsNotInProgress(tenantId);

        // A tenant with adapters of unsupported types only passes this check but collects nothing,
        // so the report then holds just the header row.
        final Set<AdapterType> adapterTypeSet = tenantAdapters.getAdapters().keySet();
        if (CollectionUtils.isEmpty(adapterTypeSet)) {
            throw new AdapterDetailsNotFoundException();
        }
        // Up to two io threads append to this list at once, hence the synchronized wrapper. Record
        // order follows the order in which the threads add them.
        final List<ConsolidatedAppRatingRecord> threadSafeAppRatingRecords = getSynchronizedAppRatingRecords();
        Observable.from(adapterTypeSet).subscribeOn(Schedulers.io())
                  .filter(adapterType -> ArrayUtils.contains(SUPPORTED_ADAPTER_TYPES, adapterType))
                  .flatMapCompletable(adapterType -> Completable.fromAction(() ->
                            collectAppRatingRecords(adapterType, tenantAdapters, 
                                                    userContext, threadSafeAppRatingRecords))
                                    .subscribeOn(Schedulers.io()), false, 2).toCompletable()
                  .await(appRatingReportDownloadInSeconds, TimeUnit.SECONDS);

        composeCsvReport(writer, tenantId, threadSafeAppRatingRecords);
    }

    private List<ConsolidatedAppRatingRecord> getSynchronizedAppRatingRecords() {
        return Collections.synchronizedList(new ArrayList<>());
    }

    private void validateAppRatingDataPurgeIsNotInProgress(final String tenantId) {
        if (isAppRatingDataPurgeInProgress(tenantId)) {
            throw new AppRatingPurgeAlreadyInProgressException(tenantId);
        }
    }

    private void composeCsvReport(final Writer writer, final String tenantId, 
                                  final List<ConsolidatedAppRatingRecord> threadSafeAppRatingRecords) {
        try {
            final BufferedWriter bufferedWriter = new BufferedWriter(writer);
            // Writes in RFC 4180 CSV format: a header row from the localized messages, then one
            // row per collected record.
            final CSVPrinter csvPrinter = new CSVPrinter(bufferedWriter, CSVFormat.RFC4180);
            LOGGER.info("Adding column headers to consolidated app rating report..");
            ConsolidatedAppRatingRecord.printCsvHeaders(csvPrinter, messages);
            threadSafeAppRatingRecords.forEach(appRatingRecord -> appRatingRecord.printCsvRecord(csvPrinter));
            // Flushing pushes the buffered text out to the caller's writer. Without it the tail of
            // the report could stay in the buffer.
            bufferedWriter.flush();
            LOGGER.info("Completed writing app rating data to consolidated app rating report");
        } catch (IOException exception) {
            throw new AppRatingCsvReportException(exception, tenantId);
        }
    }

    private void collectAppRatingRecords(final AdapterType adapterType, 
                    final TenantAdapters tenantAdapters,
                    final UserContext userContext, 
                    final List<ConsolidatedAppRatingRecord> threadSafeAppRatingRecords) {
        // The default branch only logs. The filter upstream lets through only WORKSPACE and MDM.
        switch (adapterType) {
            case WORKSPACE:
                collectWorkspaceAppRatingReportData(tenantAdapters, userContext, threadSafeAppRatingRecords);
                break;
            case MDM:
                collectMdmAppRatingReportData(tenantAdapters, userContext, threadSafeAppRatingRecords);
                break;
            default:
                LOGGER.error("App rating report generation is not supported for adapter type {}",
                        adapterType.getName());
        }
    }

    private void collectMdmAppRatingReportData(TenantAdapters tenantAdapters, UserContext userContext,
                                               List<ConsolidatedAppRatingRecord> appRatingRecords) {
        // If the tenant has no MDM attributes, no MDM records are added and no error is raised.
        Optional<AdapterAttributes> mdmConfigOpt = tenantAdapters.getAdapterAttributes(AdapterType.MDM, false);
        mdmConfigOpt.ifPresent(mdmConfig -> {
            Consumer<JsonNode> catalogItemConsumer = this.mdmCatalogItemNodeConsumerProvider
                    .getCatalogItemNodeConsumer(tenantAdapters, appRatingRecords);
            try {
                this.mdmCatalogService.forEachCatalogItem(mdmConfig, userContext, catalogItemConsumer);
            } catch (MdmCatalogException wce) {
                // The catalog exception is wrapped with the tenant id, which fails this adapter's
                // Completable and with it the collection stream.
                throw new AppRatingCsvReportException(wce, tenantAdapters.getTenantId());
            }
        });
    }

    private void validateUserContext(UserContext userContext) {
        Preconditions.checkArgument(Objects.nonNull(userContext), "User context can't be null");
        // Only admin users may build the report. The exception carries the user id, tenant code,
        // device udid and device type.
        if (!userContext.isAdminUser()) {
            throw new AppRatingOperationNotAllowedException(
                userContext.getAuthenticatedUserId(), userContext.getTenantCode(), 
                userContext.getDeviceUdid(), userContext.getDeviceType());
        }
    }

    protected void collectWorkspaceAppRatingReportData(final TenantAdapters tenantAdapters,
                                final UserContext userContext,
                                final List<ConsolidatedAppRatingRecord> appRatingRecords) {
        Optional<AdapterAttributes> workspaceConfigOpt = tenantAdapters.getAdapterAttributes(AdapterType.WORKSPACE, false);
        workspaceConfigOpt.ifPresent(workspaceConfig -> {
            // The attributes are cast to WorkspaceAdapterAttributes, so attributes of another
            // class fail with ClassCastException before any catalog call.
            final WorkspaceAdapterAttributes wsAdapterAttributes = WorkspaceAdapterAttributes.class.cast(workspaceConfig);
            Consumer<JsonNode> catalogItemConsumer = this.wsCatalogItemNodeConsumerProvider
                    .getCatalogItemNodeConsumer(tenantAdapters, appRatingRecords);
            try {
                this.workspaceCatalogService.forEachCatalogItem(wsAdapterAttributes, userContext, catalogItemConsumer);
            } catch (WorkspaceCatalogException wce) {
                throw new AppRatingCsvReportException(wce, tenantAdapters.getTenantId());
            }
        });
    }

    /**
     * Probes the purge lock by taking it and releasing it at once. It returns true only when the
     * lock could not be taken. If tryLock throws, nothing is unlocked and the exception propagates
     * to the caller.
     */
    private boolean isAppRatingDataPurgeInProgress(final String tenantId) {
        boolean lockAcquired = false;
        try {
            lockAcquired = cacheEngineClient.tryLock(CacheBucketType.LOCKS, "appRating:" + tenantId);
        } finally {
            if (lockAcquired) {
                cacheEngineClient.unlock(CacheBucketType.LOCKS, "appRating:" + tenantId);
            }
        }
        return !lockAcquired;
    }

}
