/*
 * On a fixed schedule, passes every stored user-entitlements record to
 * UserEntitlementsProcessorService, and uses a lock and a last-processed timestamp in the cache so
 * that at most one run happens per interval across instances. The bean exists only under the
 * "cloudStorage" profile. Each run builds a fresh helper. Inside Observable.using, the helper
 * checks the cached timestamp, tries the lock and starts a background task that refreshes the
 * lock. Records are processed only when the lock was acquired, and the end time is then cached.
 * The using disposal step releases the lock and cancels the refresh task. Errors for single
 * records are logged and do not stop the walk.
 */
package com.vmware.endusercatalog.api.service;

import com.google.common.base.Preconditions;
import com.vmware.endusercatalog.api.scheduler.NewAppNotificationsSchedulerConfig;
import com.vmware.endusercatalog.api.scheduler.NewAppNotificationsSchedulerConfigConstraint;
import com.vmware.endusercatalog.cache.client.CacheBucketType;
import com.vmware.endusercatalog.cache.client.CacheEngineClient;
import com.vmware.endusercatalog.cache.client.cacheable.EucCacheValue;
import com.vmware.endusercatalog.cache.client.cacheable.EucCacheable;
import com.vmware.endusercatalog.db.BucketType;
import com.vmware.endusercatalog.db.PersistenceEngine;
import com.vmware.endusercatalog.db.domain.BaseDto;
import com.vmware.endusercatalog.db.domain.UserEntitlementsDto;
import com.vmware.endusercatalog.utils.JsonUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

import rx.Observable;
import rx.Subscription;
import rx.functions.Func0;
import rx.schedulers.Schedulers;

@Profile("cloudStorage")
@Component("userEntitlementsScheduler")
public class UserEntitlementsScheduler {
  @SuppressFBWarnings(justification = "generated code")
  private static final Logger LOGGER             = LoggerFactory.getLogger(UserEntitlementsScheduler.class);
  /**
   * Cache key in the TIMESTAMPS bucket holding the end time, in epoch millis, of the last
   * completed run; it is read to skip early runs and written after each run.
   */
  static final String USER_ENTITLEMENTS_LAST_PROCESSED_TIMESTAMP = "userEntitlementsLastProcessedTimestamp";
  /**
   * Cache key in the LOCKS bucket; acquiring, refreshing and releasing the lock all use this one
   * key.
   */
  static final String USER_ENTITLEMENTS_SCHEDULER_ID = "userEntitlementsSchedulerId";
  /**
   * Left side of the pair when the lock was not attempted or not obtained, which tells the later
   * steps to do nothing.
   */
  private static final Boolean DEFAULT_LOCK_STATE = Boolean.FALSE;

  @Autowired
  private UserEntitlementsProcessorService userEntitlementsProcessorService;

  @Autowired
  private CacheEngineClient cacheEngineClient;

  @Autowired
  @Qualifier("persistenceEngine")
  private PersistenceEngine persistenceEngine;

  @Autowired
  @NewAppNotificationsSchedulerConfigConstraint
  private NewAppNotificationsSchedulerConfig schedulerConfig;

  /**
   * Both delays come from the newAppNotificationsSchedulerConfig bean through SpEL; with
   * fixedDelay, the next run is timed from the end of the previous one.
   */
  @Scheduled(initialDelayString = "#{newAppNotificationsSchedulerConfig.getInitialDelayInMillis()}", fixedDelayString = "#{newAppNotificationsSchedulerConfig.getFixedDelayInMillis()}")
  public void processUserEntitlementsForNewAppsPeriodically() {
    processUserEntitlementsForNewApps(persistenceEngine, cacheEngineClient, schedulerConfig, userEntitlementsProcessorService);
  }

  /**
   * Static so a run can be started with explicit dependencies; each of the four must be non-null
   * or IllegalArgumentException is thrown.
   */
  public static void processUserEntitlementsForNewApps(PersistenceEngine persistenceEngine,
                                                       CacheEngineClient cacheEngineClient,
                                                       NewAppNotificationsSchedulerConfig schedulerConfig,
                                                       UserEntitlementsProcessorService userEntitlementsProcessorService) {
    Preconditions.checkArgument(Objects.nonNull(persistenceEngine), "Persistence engine can't be null");
    Preconditions.checkArgument(Objects.nonNull(cacheEngineClient), "Cache engine client can't be null");
    Preconditions.checkArgument(Objects.nonNull(schedulerConfig), "Schedule configuration engine can't be null");
    Preconditions.checkArgument(Objects.nonNull(userEntitlementsProcessorService), "UserEntitlementsProcessorService can't be null");

    // A new helper per run means no state carries over between runs except what sits in the cache.
    UserEntitlementsSchedulerHelper userEntitlementsSchedulerHelper = UserEntitlementsSchedulerHelper.builder()
                                                                                                     .persistenceEngine(persistenceEngine)
                                                                                                     .cacheEngineClient(cacheEngineClient)
                                                                                                     .schedulerConfig(schedulerConfig)
                                                                                                     .userEntitlementsProcessorService(userEntitlementsProcessorService)
                                                                                                     .build();

    userEntitlementsSchedulerHelper.processUserEntitlementsForNewApps();
  }

  @AllArgsConstructor(access = AccessLevel.PACKAGE)
  @lombok.Builder(builderClassName = "Builder")
  private static class UserEntitlementsSchedulerHelper {
    private final UserEntitlementsProcessorService userEntitlementsProcessorService;
    private final CacheEngineClient                cacheEngineClient;
    private final PersistenceEngine                persistenceEngine;
    private final NewAppNotificationsSchedulerConfig schedulerConfig;

    /**
     * using() calls the resource factory on subscribe, emits its pair once through
     * Observable::just, and calls unlockIfNeeded after the subscriber is done; with no scheduler
     * involved, processing finishes on this thread before the lock is released.
     */
    private void processUserEntitlementsForNewApps() {
      Observable.using(
          tryLockForUserEntitlementsProcessing(),
          Observable::just,
          this::unlockIfNeeded
      )
                .subscribe(this::processEntitlementsIfLockIsAcquired, this::logErrorMessage);
    }

    private void logErrorMessage(Throwable throwable) {
      LOGGER.error(throwable.getMessage(), throwable);
    }

    /**
     * Deferred as a Func0 so the readiness check and tryLock happen only at subscription; a run
     * that isn't due and a lock that is held both fall through to the same log line and (false,
     * empty).
     */
    private Func0<Pair<Boolean, Optional<Subscription>>> tryLockForUserEntitlementsProcessing() {
      return () -> {
        if (isReadyForUserEntitlementsProcessing()) {
          LOGGER.info("Trying to acquire lock for user entitlements scheduler");
          boolean lockAcquired = cacheEngineClient.tryLock(CacheBucketType.LOCKS, USER_ENTITLEMENTS_SCHEDULER_ID);
          if (lockAcquired) {
            // The refresh task starts only after a successful tryLock, and its Subscription
            // travels in the pair so disposal can cancel it.
            Subscription cancelLockRefreshTask = scheduleLockRefreshTask();
            return Pair.of(lockAcquired, Optional.ofNullable(cancelLockRefreshTask));
          }
        }
        LOGGER.info("User entitlements have been processed once in current scheduler interval. Hence, skipping this run.");
        return Pair.of(DEFAULT_LOCK_STATE, Optional.empty());
      };
    }

    /**
     * Only a run that acquired the lock releases it, so a skipped run never unlocks a lock held by
     * another instance; the refresh task is unsubscribed only if it is still active.
     */
    private void unlockIfNeeded(Pair<Boolean, Optional<Subscription>> lockAcquiredAndCancelRefreshLockPair) {
      boolean lockAcquired = lockAcquiredAndCancelRefreshLockPair.getLeft();
      if (lockAcquired) {
        LOGGER.info("Releasing the lock for user entitlements scheduler");
        cacheEngineClient.unlock(CacheBucketType.LOCKS, USER_ENTITLEMENTS_SCHEDULER_ID);
        Optional<Subscription> cancelRefreshLockOptional = lockAcquiredAndCancelRefreshLockPair.getRight();
        cancelRefreshLockOptional.ifPresent(cancelRefreshLock -> {
          if (!cancelRefreshLock.isUnsubscribed()) {
            cancelRefreshLock.unsubscribe();
          }
        });
      }
    }

    /**
     * Records are walked only when the pair says the lock was taken; the cached timestamp is the
     * end time, so the next interval is measured from completion.
     */
    private void processEntitlementsIfLockIsAcquired(Pair<Boolean, Optional<Subscription>> lockAcquiredAndCancelRefreshLockPair) {
      boolean lockAcquired = lockAcquiredAndCancelRefreshLockPair.getLeft();
      if (lockAcquired) {
        long processingStartTime = System.currentTimeMillis();
        LOGGER.info("Processing of user entitlements started at {}.", processingStartTime);
        persistenceEngine.forEach(BucketType.USER_ENTITLEMENTS, getUserEntitlementsProcessor());
        long processingEndTime = System.currentTimeMillis();
        cacheUserEntitlementsLastProcessedTime(processingEndTime);
        LOGGER.info("Completed processing of user entitlements at {} in {}ms.", processingEndTime, calculateProcessingTime(processingStartTime, processingEndTime));
      } else {
        LOGGER.info("Lock is not available. Skipping to process user entitlements for new entitlements");
      }
    }

    /**
     * Example: with interval 30 and expiry 120, elapsed starts at 30, refreshes happen at 30s, 60s
     * and 90s (elapsed becomes 60, 90, 120), and the tick at 120s fails takeWhile and ends the
     * task.
     */
    private Subscription scheduleLockRefreshTask() {
      long lockRefreshIntervalInSeconds = schedulerConfig.getLockRefreshIntervalInSeconds();
      AtomicLong elapsedTime = new AtomicLong(lockRefreshIntervalInSeconds);

      return Observable.interval(lockRefreshIntervalInSeconds, TimeUnit.SECONDS, Schedulers.io())
                       .takeWhile(tick -> elapsedTime.get() < schedulerConfig.getLockRefreshTaskExpiryInSeconds())
                       .doOnUnsubscribe(() -> LOGGER.info("Scheduled refresh lock task is cancelled"))
                       .subscribe(tick -> {
                         LOGGER.info("Refreshing the new app notification scheduler lock");
                         cacheEngineClient.refreshLock(CacheBucketType.LOCKS, USER_ENTITLEMENTS_SCHEDULER_ID);
                         // Elapsed time moves forward only after a refresh call returns, so a
                         // refresh that throws goes to logErrorMessage and ends the task.
                         elapsedTime.getAndAdd(lockRefreshIntervalInSeconds);
                       }, this::logErrorMessage);
    }

    private Consumer<BaseDto> getUserEntitlementsProcessor() {
      // Each record is cast to UserEntitlementsDto and wrapped in its own Observable, so an
      // exception from processing one record is logged and forEach moves on to the next.
      return dto -> Observable.just((UserEntitlementsDto) dto)
                              .subscribe(userEntitlementsProcessorService::processForNewUserEntitlements,
                                         this::logErrorMessage);
    }

    private long calculateProcessingTime(long processingStartTimeInMillis, long processingEndTimeInMillis) {
      return processingEndTimeInMillis - processingStartTimeInMillis;
    }

    /**
     * A missing timestamp, for example on the first run or after the cached entry ages out, counts
     * as ready.
     */
    private boolean isReadyForUserEntitlementsProcessing() {
      return cacheEngineClient
          .getData(CacheBucketType.TIMESTAMPS, USER_ENTITLEMENTS_LAST_PROCESSED_TIMESTAMP)
          .map(cachedTimestamp -> JsonUtils.convertFromJsonBytes(cachedTimestamp.getDecodedAndDecompressedCachedData(), Long.class))
          .map(this::isAboveSchedulerInterval)
          .orElse(Boolean.TRUE);
    }

    private boolean isAboveSchedulerInterval(Long lastProcessedTimestampMillis) {
      LOGGER.info("User entitlements were last processed at {}.", lastProcessedTimestampMillis);
      // Example: last run ended at 1,000,000 and fixed delay is 600,000, so the run is due only
      // when now exceeds 1,600,000; exactly equal is not due.
      return System.currentTimeMillis() > (lastProcessedTimestampMillis + schedulerConfig.getFixedDelayInMillis());
    }

    private void cacheUserEntitlementsLastProcessedTime(long timestampMillis) {
      EucCacheable timestampToCache = new EucCacheValue.Builder()
          .withCacheableData(timestampMillis)
          .build();

      // Stored with a max age from the config; once it expires, the next check finds no timestamp
      // and treats the run as due.
      cacheEngineClient.lockAndPutData(CacheBucketType.TIMESTAMPS, USER_ENTITLEMENTS_LAST_PROCESSED_TIMESTAMP, timestampToCache, schedulerConfig.getLastProcessedTimestampCacheMaxAgeInSeconds());
    }
  }
}
