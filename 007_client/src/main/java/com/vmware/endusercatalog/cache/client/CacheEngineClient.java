/*
 * Defines what a cache backend offers: EucCacheable values stored, read and removed by bucket and
 * key, per-key locks, a shutdown hook and, through HealthIndicator, a Spring health check. The
 * TTL-less put and lockAndPutData are built from the abstract methods, while refreshLock works
 * only where a backend overrides it.
 */
package com.vmware.endusercatalog.cache.client;

import com.vmware.endusercatalog.cache.client.cacheable.EucCacheable;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.springframework.boot.actuate.health.HealthIndicator;

public interface CacheEngineClient extends HealthIndicator {
    /**
     * One day, 86400 seconds, used by the three-argument putData.
     */
    int DEFAULT_TTL_SECONDS = (int) TimeUnit.DAYS.toSeconds(1);

    default void putData(CacheBucketType cacheBucketType, String key, EucCacheable value) {
        putData(cacheBucketType, key, value, DEFAULT_TTL_SECONDS);
    }

    void putData(CacheBucketType cacheBucketType, String key, EucCacheable value, int ttlInSeconds);

    Optional<EucCacheable> getData(CacheBucketType cacheBucketType, String key);

    void removeData(CacheBucketType cacheBucketType, String key);

    void lockAndRemoveData(CacheBucketType cacheBucketType, String key);

    void lock(CacheBucketType cacheBucketType, String key);

    boolean tryLock(CacheBucketType cacheBucketType, String key);

    void unlock(CacheBucketType cacheBucketType, String key);

    void shutDownCacheClientInstance();

    default void refreshLock(CacheBucketType cacheBucketType, String key) {
        // Backends that don't override refreshLock report it as unsupported through this
        // exception.
        throw new CacheEngineClientImplementationNotFoundException();
    }

    default void lockAndPutData(final CacheBucketType cacheBucketType, final String key, final EucCacheable value,
                                final int ttlInSeconds) {
        // Blocks until the lock is held; unlock runs in finally so a failed put doesn't leave the
        // key locked.
        lock(cacheBucketType, key);
        try {
            putData(cacheBucketType, key, value, ttlInSeconds);
        } finally {
            unlock(cacheBucketType, key);
        }
    }
}
