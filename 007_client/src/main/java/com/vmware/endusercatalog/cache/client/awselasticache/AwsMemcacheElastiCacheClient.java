/*
 * Implements CacheEngineClient over a spymemcached MemcachedClient, storing each value as the
 * bytes from getJsonifiedDataToCache under the key bucket name, ':' and caller key. Locks are
 * separate entries whose key inserts LOCK_PREFIX_FOR_KEY before the caller key; they are taken
 * with add(), which stores only when the key is absent, and carry an expiry so a missed unlock
 * still frees them. Writes, deletes and lock attempts wait on their futures, so calls block until
 * the server replies. Failed data operations surface as the localized exceptions, while unlock,
 * lock attempts and health log failures and carry on.
 */
package com.vmware.endusercatalog.cache.client.awselasticache;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.vmware.endusercatalog.cache.client.CacheBucketType;
import com.vmware.endusercatalog.cache.client.CacheEngineClient;
import com.vmware.endusercatalog.cache.client.CacheLockNotFoundToRefreshException;
import com.vmware.endusercatalog.cache.client.CacheLockRefreshFailedException;
import com.vmware.endusercatalog.cache.client.CacheReadFailedException;
import com.vmware.endusercatalog.cache.client.CacheWriteFailedException;
import com.vmware.endusercatalog.cache.client.DeleteFromCacheFailedException;
import com.vmware.endusercatalog.cache.client.cacheable.EucCacheValue;
import com.vmware.endusercatalog.cache.client.cacheable.EucCacheable;
import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.utils.JsonUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Optional;
import java.util.concurrent.ExecutionException;

import javax.annotation.PreDestroy;

import net.spy.memcached.MemcachedClient;
import net.spy.memcached.internal.OperationFuture;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.actuate.health.Health;

public class AwsMemcacheElastiCacheClient implements CacheEngineClient {

    @SuppressFBWarnings(justification = "generated code")
    private static final Logger LOGGER = LoggerFactory.getLogger(AwsMemcacheElastiCacheClient.class);
    /**
     * Inserted between bucket name and caller key to keep lock entries apart from data entries:
     * bucket LOCKS and key "job1" give lock key "LOCKS:LOCK_PREFIX_FOR_KEY:job1".
     */
    static final String LOCK_PREFIX_FOR_KEY = "LOCK_PREFIX_FOR_KEY";
    /**
     * A single zero byte, the payload of the lock marker value.
     */
    private static final byte[] SAMPLE_BYTE = new byte[]{0};
    static final char DELIMITER = ':';
    private static final Health HEALTH_DOWN = Health.down().build();
    private static final Health HEALTH_UP = Health.up().build();
    /**
     * Marker stored under every lock key; only its presence matters, and refreshLock checks for it
     * by reading the lock key back.
     */
    static final EucCacheValue SAMPLE_LOCK_DATA_TO_CACHE = new EucCacheValue.Builder()
            .withCacheableData(SAMPLE_BYTE)
            .build();
    private final MemcachedClient memcachedClient;
    /**
     * Expiry given to locks taken by the blocking lock(), bounding how long a holder that never
     * unlocks keeps others waiting.
     */
    private final int awsMemcacheAutoLockReleaseAfterInSeconds;
    private final int awsMemcacheRetryAfterMillsToAcquireLock;
    /**
     * Expiry of locks taken by tryLock().
     */
    private final int cacheTryLockTimeoutInSeconds;
    /**
     * Expiry written onto an existing lock entry by refreshLock().
     */
    private final int refreshLockTimeoutInSeconds;

    public AwsMemcacheElastiCacheClient(MemcachedClient memcachedClient,
                                        int awsMemcacheAutoLockReleaseAfterInSeconds,
                                        int awsMemcacheRetryAfterMillsToAcquireLock,
                                        int cacheTryLockTimeoutInSeconds,
                                        int refreshLockTimeoutInSeconds) {

        // Each check throws IllegalArgumentException, so a zero or negative setting fails at
        // construction rather than reaching the lock calls.
        Preconditions.checkArgument(memcachedClient != null, "Instance can't be null.");
        Preconditions.checkArgument(awsMemcacheAutoLockReleaseAfterInSeconds > 0,
                "Auto Lock expiry should be greater than zero.");
        Preconditions.checkArgument(awsMemcacheRetryAfterMillsToAcquireLock > 0,
                "Retry time should be greater than zero.");
        Preconditions.checkArgument(cacheTryLockTimeoutInSeconds > 0,
                "tryLock timeout should be greater than zero.");
        Preconditions.checkArgument(refreshLockTimeoutInSeconds > 0,
                "refreshLock timeout should be greater than zero.");


        this.memcachedClient = memcachedClient;
        this.awsMemcacheAutoLockReleaseAfterInSeconds = awsMemcacheAutoLockReleaseAfterInSeconds;
        this.awsMemcacheRetryAfterMillsToAcquireLock = awsMemcacheRetryAfterMillsToAcquireLock;
        this.cacheTryLockTimeoutInSeconds = cacheTryLockTimeoutInSeconds;
        this.refreshLockTimeoutInSeconds = refreshLockTimeoutInSeconds;
    }

    /**
     * Calls set() method of the memcached client
     */
    @Override
    public void putData(CacheBucketType cacheBucketType, String key, EucCacheable value, int ttlInSeconds) {
        // The supplier covers a set that reports false and the mapper wraps any thrown error, both
        // as CacheWriteFailedException.
        setData(cacheBucketType, key, value, ttlInSeconds, () -> new CacheWriteFailedException(null),
                CacheWriteFailedException::new);
    }

    /**
     * Shared by putData and refreshLock so each can choose its exception types; set() overwrites
     * any existing entry under createKey's bucket-prefixed key.
     */
    @SuppressFBWarnings(value = "LEST_LOST_EXCEPTION_STACK_TRACE",
            justification = "Exception mapper would take of propagating the cause")
    private void setData(final CacheBucketType cacheBucketType, final String cacheKey, final EucCacheable value,
                         final int ttlInSeconds,
                         final Supplier<? extends LocalizationParamValueException> operationFailedExceptionSupplier,
                         final Function<Exception, ? extends LocalizationParamValueException> exceptionMapper) {

        try {
            final OperationFuture<Boolean> commandStatus =
                    memcachedClient.set(createKey(cacheBucketType, cacheKey), ttlInSeconds,
                            value.getJsonifiedDataToCache());

            // get() blocks until the server answers; false means the value wasn't stored.
            if (!commandStatus.get()) {
                LOGGER.error("Memcached set operation failed for key {}", cacheKey);
                // The supplied exception is unchecked, so the catch below also takes it, logs
                // again and passes it to exceptionMapper, which wraps it.
                throw operationFailedExceptionSupplier.get();
            }
        } catch (InterruptedException | ExecutionException | RuntimeException e) {
            LOGGER.error("Memcached write failed for key {} with error: ", cacheKey, e);
            throw exceptionMapper.apply(e);
        }
    }

    /**
     * Calls get() method of the memcached client
     */
    @Override
    public Optional<EucCacheable> getData(CacheBucketType cacheBucketType, String key) {
        Optional<EucCacheable> cachedData = Optional.empty();
        try {
            // Synchronous read; null means no entry, whether expired or never written, and leaves
            // the result empty.
            final Object dataFromCache = memcachedClient.get(createKey(cacheBucketType, key));
            if (dataFromCache != null) {
                // Entries are decoded as EucCacheValue whatever EucCacheable type was stored; a
                // value that isn't byte[] fails the cast and becomes CacheReadFailedException.
                cachedData = Optional.of(
                        JsonUtils.convertFromJsonBytes((byte[]) dataFromCache,
                                EucCacheValue.class));
            }
        } catch (RuntimeException e) {
            LOGGER.error("Memcached get failed for key {} with error: ", key, e);
            throw new CacheReadFailedException(e);
        }
        return cachedData;
    }

    /**
     * Calls delete() method of the memcached client
     */
    @Override
    public void removeData(CacheBucketType cacheBucketType, String key) {
        try {
            final OperationFuture<Boolean> operationStatus =
                    memcachedClient.delete(createKey(cacheBucketType, key));

            // A false status, as when the key isn't stored, is only logged at debug level, so
            // removing a missing entry ends without error.
            final boolean commandStatus = operationStatus.get();
            if (!commandStatus) {
                LOGGER.debug("Memcached delete failed for key {}", key);
            }
        } catch (InterruptedException | ExecutionException | RuntimeException e) {
            LOGGER.error("Memcached delete failed for key {} with error: ", key, e);
            throw new DeleteFromCacheFailedException(e);
        }
    }

    /**
     * Locks and Calls delete() method of the memcached client
     */
    @Override
    public void lockAndRemoveData(CacheBucketType cacheBucketType, String key) {
        try {
            // Holds the entry's lock across the delete; an error from removeData propagates after
            // unlock runs in finally.
            lock(cacheBucketType, key);
            removeData(cacheBucketType, key);
        } finally {
            unlock(cacheBucketType, key);
        }
    }

    /**
     * This method tries to get a lock by calling the add() method of the memcached client. If the add() fails to
     * successfully acquire the distributed lock, it retries after awsMemcacheRetryAfterMillsToAcquireLock
     * milliseconds until the lock is successfully acquired.
     */
    @Override
    public void lock(CacheBucketType cacheBucketType, String key) {

        boolean operationStatus = false;
        boolean interrupted = false;

        // addDataToSimulateDistributedLock returns false both for a held key and for a server
        // error, so both are retried with no limit; with a 100 ms pause and a holder that unlocks
        // after 1 second, about ten attempts are made.
        while (!operationStatus) {
            operationStatus = addDataToSimulateDistributedLock(
                    cacheBucketType, key, awsMemcacheAutoLockReleaseAfterInSeconds);

            if (!operationStatus) {
                LOGGER.warn("Memcached add failed in lock operation for key {} ", key);
                try {
                    Thread.sleep(awsMemcacheRetryAfterMillsToAcquireLock);
                } catch (InterruptedException e) {
                    // After an interrupt the loop keeps retrying, and the interrupt is restored once
                    // the lock is held.
                    LOGGER.warn("Thread sleep is interrupted in lock operation for key {} ", key);
                    interrupted = true;
                }
            } else {
                break;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * This method tries once to get a lock by calling the add() method of the memcached client. Unlike the blocking
     * lock(), tryLock() doesn't retry. The lock expires after cacheTryLockTimeoutInSeconds unless refreshLock() is
     * called to extend its expiry.
     */
    @Override
    public boolean tryLock(CacheBucketType cacheBucketType, String key) {
        // Returns false both when another caller holds the key and when the add fails with an
        // error.
        return addDataToSimulateDistributedLock(cacheBucketType, key, cacheTryLockTimeoutInSeconds);
    }

    /**
     * This method unlocks the lock which was acquired by being able to successfully add a dummy data to Elastic Cache.
     * Even if this method is not called, since the dummy data is added with an expiry, the lock gets released
     * automatically once that expiry has passed.
     */
    @Override
    public void unlock(CacheBucketType cacheBucketType, String key) {
        try {
            // Deletes the lock entry by the same key form add() used; the marker records no owner,
            // so any caller's unlock removes it.
            final OperationFuture<Boolean> operationStatus =
                    memcachedClient.delete(createLockKey(cacheBucketType, key));
            boolean commandStatus = operationStatus.get();
            if (!commandStatus) {
                LOGGER.warn("Memcached delete failed in unlock operation for key {} ", key);
            }
        } catch (InterruptedException | ExecutionException | RuntimeException e) {
            // Errors are logged, never thrown, so finally blocks that call unlock don't replace an
            // exception already propagating.
            LOGGER.error("Memcached delete failed in unlock operation for key {} with error: ", key, e);
        }
    }

    /**
     * This method tries to acquire lock by calling lock(). If it is able to acquire lock, it sets the expiry of
     * the existing lock to refreshLockTimeoutInSeconds.
     */
    @Override
    public void refreshLock(CacheBucketType cacheBucketType, String key) {
        // Builds "LOCK_PREFIX_FOR_KEY:key" so createKey turns it into the key tryLock used: bucket
        // LOCKS and key "job1" give "LOCKS:LOCK_PREFIX_FOR_KEY:job1".
        final String lockKey = StringUtils
                .joinWith(String.valueOf(DELIMITER), LOCK_PREFIX_FOR_KEY, key);

        // Takes a guard lock, stored under "LOCKS:LOCK_PREFIX_FOR_KEY:LOCK_PREFIX_FOR_KEY:job1" in
        // that example, so two refreshes of one lock don't interleave; it blocks until held.
        lock(cacheBucketType, lockKey);
        try {
            // Reads the lock entry itself; an absent entry means the lock expired or was released.
            final Optional<EucCacheable> lockData = getData(cacheBucketType, lockKey);
            if (lockData.isPresent()) {
                // set() overwrites the marker, restarting its expiry at
                // refreshLockTimeoutInSeconds.
                setData(cacheBucketType, lockKey, SAMPLE_LOCK_DATA_TO_CACHE, refreshLockTimeoutInSeconds,
                        () -> new CacheLockRefreshFailedException(null), CacheLockRefreshFailedException::new);
            } else {
                throw new CacheLockNotFoundToRefreshException(key);
            }
        } catch (CacheLockNotFoundToRefreshException clnftre) {
            // Caught first so the not-found case reaches the caller unchanged instead of being
            // wrapped by the RuntimeException clause below.
            LOGGER.error("Lock is not found for key {} to refresh: ", key);
            throw clnftre;
        } catch (RuntimeException e) {
            LOGGER.error("Refreshing lock for key {} failed with error: ", key, e);
            // Read failures and the refresh exceptions from setData are wrapped again here, with
            // the key as parameter.
            throw new CacheLockRefreshFailedException(e, key);
        } finally {
            // Releases only the guard lock; the refreshed lock entry stays.
            unlock(cacheBucketType, lockKey);
        }
    }

    /**
     * Calls shutdown() method of AWS Memcached Client.
     */
    @PreDestroy
    @Override
    public void shutDownCacheClientInstance() {
        // @PreDestroy makes the container call this when it destroys the bean.
        LOGGER.info("Shutting down Memcache client instance..");
        memcachedClient.shutdown();
    }

    /**
     * Tries to set a value corresponding to a key and uses the return value of async operation set() to return
     * health status as either UP or DOWN.
     *
     * @return Health
     */
    @Override
    public Health health() {
        Health currentHealth = HEALTH_DOWN;
        try {
            // Writes the bare key "HEALTH_CHECK", with no bucket prefix or delimiter, at expiry 0,
            // which memcached treats as no expiry; the value is a raw byte, not JSON.
            final OperationFuture<Boolean> operationStatus =
                    memcachedClient.set(CacheBucketType.HEALTH_CHECK.name(), 0, new byte[]{0});
            currentHealth = operationStatus.get() ? HEALTH_UP : HEALTH_DOWN;
        } catch (InterruptedException | ExecutionException | RuntimeException e) {
            // Only the message is logged and the result stays DOWN; a false set status also gives
            // DOWN.
            LOGGER.error("Memcached health check failed with error: {}", e.getMessage());
        }
        return currentHealth;
    }

    /**
     * memcached add() stores only when the key is absent, so among callers on one key just one
     * gets true until the entry is deleted or expires; errors return false, like a held lock.
     */
    private boolean addDataToSimulateDistributedLock(CacheBucketType cacheBucketType, String key, int lockTimeout) {
        try {
            final OperationFuture<Boolean> operationStatus =
                    memcachedClient.add(createLockKey(cacheBucketType, key),
                            lockTimeout, SAMPLE_LOCK_DATA_TO_CACHE.getJsonifiedDataToCache());
            return operationStatus.get();
        } catch (InterruptedException | ExecutionException | RuntimeException e) {
            LOGGER.error("Memcached add failed in lock operation for key {} with error: ", key, e);
            return false;
        }
    }

    private static String createLockKey(final CacheBucketType cacheBucketType, String key) {
        // Key form bucket:LOCK_PREFIX_FOR_KEY:key.
        return createKey(cacheBucketType, LOCK_PREFIX_FOR_KEY, key);
    }

    /**
     * Joins the bucket's name(), not its object id, and each key with ':'; SESSION with "abc"
     * gives "SESSION:abc", and no keys gives just "SESSION".
     */
    private static String createKey(final CacheBucketType cacheBucketType, String... keys) {
        final StringBuilder stringBuilder = new StringBuilder(cacheBucketType.name());
        for (String key : keys) {
            stringBuilder.append(DELIMITER).append(key);
        }
        String generatedKey = stringBuilder.toString();
        LOGGER.debug("Generated key: {}", generatedKey);
        return generatedKey;
    }
}
