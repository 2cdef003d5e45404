package com.vmware.endusercatalog.api.scheduler;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.endusercatalog.cache.client.config.CacheLockConfig;

import java.util.concurrent.TimeUnit;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

/**
 * Values come from properties, with defaults. The builder and the private all-args constructor let
 * instances be made without Spring.
 */
@Configuration
@Getter
@Builder(builderClassName = "Builder")
@NoArgsConstructor
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class NewAppNotificationsSchedulerConfig {

    /**
     * The initial delay in seconds.
     */
    @Value("${euc.userEntitlements.scheduler.initialDelay.seconds:300}")
    private int initialDelayInSeconds;
    /**
     * At what interval Scheduler will fetch incremental updates to the user entitlements.
     */
    @Value("${euc.userEntitlements.scheduler.fixedDelay.seconds:86400}")
    private int fixedDelayInSeconds;

    /**
     * Maximal age (in seconds) of records in Cache that hold a timestamp of the last processed notification record
     */
    @Value("${euc.userEntitlements.scheduler.last.processed.timestamps.cache.maxAge:86400}")
    private int lastProcessedTimestampCacheMaxAgeInSeconds;

    /**
     * Number of seconds after which a user lock refresh task is created
     */
    @Value("${euc.userEntitlements.scheduler.lock.refresh.interval:900}")
    private int lockRefreshIntervalInSeconds;

    /**
     * Number of seconds lock refresh runnable has after the task started
     */
    @Value("${euc.userEntitlements.scheduler.lock.refresh.task.expiry:129600}")
    private int lockRefreshTaskExpiryInSeconds;

    /**
     * Both lock timeouts are read from the shared cache lock config, not from properties here.
     */
    @Autowired
    private CacheLockConfig cacheLockConfig;

    /**
     * Must stay above lockRefreshIntervalInSeconds, which the validator checks.
     */
    public int getRefreshLockTimeoutInSeconds() {
        return cacheLockConfig.getRefreshLockTimeoutInSeconds();
    }

    public int getInitialLockTimeoutInSeconds() {
        return cacheLockConfig.getCacheTryLockTimeoutInSeconds();
    }

    /**
     * For example, the default of 300 s gives 300000 ms.
     */
    public long getInitialDelayInMillis() {
        return TimeUnit.SECONDS.toMillis(initialDelayInSeconds);
    }

    /**
     * For example, the default of 86400 s (24 h) gives 86400000 ms.
     */
    public long getFixedDelayInMillis() {
        return TimeUnit.SECONDS.toMillis(fixedDelayInSeconds);
    }

    @VisibleForTesting
    public static class Builder {
    }
}
