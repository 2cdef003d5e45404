/*
 * Stores, reads and removes cache entries in Hazelcast maps, keyed by bucket and key, and guards
 * keys with Hazelcast per-key map locks. Data calls resolve their map name through getObjectId,
 * while lock calls resolve theirs through CacheBucketType.mapToDistributedObject, so storage and
 * locking go through separately resolved map names. Values are written in the cacheable's JSON
 * form and read back as a byte array decoded to EucCacheValue. The health check runs a lock, put,
 * remove and unlock round trip on the HEALTH_CHECK bucket and reports DOWN on any exception. The
 * Hazelcast instance is shut down when the container destroys this bean.
 */
package com.vmware.endusercatalog.cache.client.hazelcast;

import com.google.common.base.Preconditions;
import com.hazelcast.core.HazelcastInstance;
import com.vmware.endusercatalog.cache.client.CacheBucketType;
import com.vmware.endusercatalog.cache.client.CacheEngineClient;
import com.vmware.endusercatalog.cache.client.cacheable.EucCacheValue;
import com.vmware.endusercatalog.cache.client.cacheable.EucCacheable;
import com.vmware.endusercatalog.domain.HealthStatus;
import com.vmware.endusercatalog.utils.JsonUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.actuate.health.Health;
import org.springframework.context.annotation.Bean;

/**
 * Hazelcast-backed cache client for catalog.
 */
public class EucHazelcastCacheClient implements CacheEngineClient {
    @SuppressFBWarnings(justification = "generated code")
    private static final Logger LOGGER = LoggerFactory.getLogger(EucHazelcastCacheClient.class);
    private static final String HEALTH_CHECK_KEY = "keyIdentifier";
    private static final String HEALTH_CHECK_VALUE = "cachableValue";
    /**
     * Zero wait time, so tryLock returns at once instead of waiting for a lock that someone else
     * holds.
     */
    private static final long TRY_LOCK_WAIT_TIMEOUT = 0;

    protected final HazelcastInstance hazelcastClient;
    /**
     * Lease length for locks taken by tryLock; Hazelcast releases such a lock by itself after this
     * many seconds, so with 30 a holder that never unlocks blocks the key for at most 30 seconds.
     */
    private final int tryLockTimeoutInSeconds;

    public EucHazelcastCacheClient(final HazelcastInstance hazelcastClient, final int cacheTryLockTimeoutInSeconds) {
        Preconditions.checkArgument(hazelcastClient != null, "Instance can't be null.");
        // A zero or negative value is rejected here because it would be passed straight to tryLock
        // as the lease time.
        Preconditions.checkArgument(cacheTryLockTimeoutInSeconds > 0, "tryLock timeout should be greater than zero.");
        this.hazelcastClient = hazelcastClient;
        this.tryLockTimeoutInSeconds = cacheTryLockTimeoutInSeconds;
    }

    @Override
    public void putData(CacheBucketType cacheBucketType, String keyIdentifier, EucCacheable cachableValue, int ttlInSeconds) {
        // set stores the value without returning the previous one, and the entry expires after
        // ttlInSeconds seconds.
        hazelcastClient.getMap(cacheBucketType.getObjectId())
            .set(keyIdentifier, cachableValue.getJsonifiedDataToCache(), ttlInSeconds, TimeUnit.SECONDS);
    }

    @Override
    public Optional<EucCacheable> getData(CacheBucketType cacheBucketType, String keyIdentifier) {
        Optional<EucCacheable> cachedData = Optional.empty();
        // The stored value is cast to byte[], so an entry of another type would raise
        // ClassCastException; a missing key yields null and therefore an empty Optional.
        byte[] dataFromCache = (byte[])hazelcastClient.getMap(cacheBucketType.getObjectId()).get(keyIdentifier);
        if (dataFromCache != null) {
            cachedData = Optional.of(JsonUtils.convertFromJsonBytes(dataFromCache, EucCacheValue.class));
        }
        return cachedData;
    }

    @Override
    public void lockAndRemoveData(CacheBucketType cacheBucketType, String keyIdentifier) {
        try {
            // lock blocks until it is acquired, so the remove runs only while this thread holds
            // the key's lock; the finally releases the lock even if the remove throws.
            lock(cacheBucketType, keyIdentifier);
            removeData(cacheBucketType, keyIdentifier);
        } finally {
            unlock(cacheBucketType, keyIdentifier);
        }
    }

    @Override
    public void removeData(CacheBucketType cacheBucketType, String keyIdentifier) {
        hazelcastClient.getMap(cacheBucketType.getObjectId()).remove(keyIdentifier);
    }

    @Override
    public void lock(CacheBucketType cacheBucketType, String keyIdentifier) {
        // Hazelcast map locks are reentrant and owned by the calling thread, so unlock must be
        // called from the same thread that locked.
        lockDistributedObject(hazelcastClient, CacheBucketType.mapToDistributedObject(cacheBucketType), keyIdentifier);
    }

    @Override
    public boolean tryLock(CacheBucketType cacheBucketType, String keyIdentifier) {
        // Returns false at once if the key is already locked by another holder, or if the attempt
        // is interrupted.
        return tryLockDistributedObject(hazelcastClient, CacheBucketType.mapToDistributedObject(cacheBucketType), keyIdentifier);
    }

    @Override
    public void unlock(CacheBucketType cacheBucketType, String keyIdentifier) {
        unlockDistributedObject(hazelcastClient, CacheBucketType.mapToDistributedObject(cacheBucketType), keyIdentifier);
    }

    @Override
    @PreDestroy
    public void shutDownCacheClientInstance() {
        LOGGER.info("Shutting down Cache client instance..");
        // Runs at container shutdown through @PreDestroy; after this, map operations on the
        // instance fail.
        hazelcastClient.shutdown();
    }

    @Bean
    public Health health() {
        // Maps the internal status to a Spring Boot actuator Health that carries only UP or DOWN,
        // with no details attached.
        if (HealthStatus.DOWN == checkHealth()) {
            return Health.down().build();
        }
        return Health.up().build();
    }

    /**
     * Performs a real lock, write and delete on the HEALTH_CHECK bucket, so the result shows
     * whether the cluster accepts operations at the moment of the call.
     */
    private HealthStatus checkHealth() {
        HealthStatus response = HealthStatus.DOWN;
        try {
            lock(CacheBucketType.HEALTH_CHECK, HEALTH_CHECK_KEY);
            // The inner finally releases the lock only after lock has succeeded; if lock itself
            // throws, control goes to the catch without an unlock.
            try {
                putData(CacheBucketType.HEALTH_CHECK, HEALTH_CHECK_KEY, new EucCacheValue.Builder()
                    .withCacheableData(HEALTH_CHECK_VALUE).build());
                // Removing the probe entry right after writing it keeps the health key from
                // staying in the map between checks.
                removeData(CacheBucketType.HEALTH_CHECK, HEALTH_CHECK_KEY);
            } finally {
                unlock(CacheBucketType.HEALTH_CHECK, HEALTH_CHECK_KEY);
            }
            // Reached only when lock, put, remove and unlock have all completed without throwing.
            response = HealthStatus.UP;
        } catch (Exception e) {
            LOGGER.error("Cache client health is down: Hazelcast instance is not active - {}", e.getMessage());
        }
        return response;
    }

    /**
     * Acquire a Distributed lock.
     * The lock is scoped to a key Identifier.
     *
     * @param hazelcastInstance Hazelcast Instance
     * @param distributedObjectId Object on which lock is applied against a key Identifier
     * @param keyIdentifier Key Identifier for which lock is applied.
     */
    public static void lockDistributedObject(final HazelcastInstance hazelcastInstance,
                                             final String distributedObjectId, final String keyIdentifier) {
        hazelcastInstance.getMap(distributedObjectId).lock(keyIdentifier);
    }

    /**
     * Release a Distributed lock.
     * The lock is scoped to a key Identifier.
     *
     * @param hazelcastInstance Hazelcast Instance
     * @param distributedObjectId Object on which lock is applied against a key Identifier
     * @param keyIdentifier Key Identifier for which lock is applied.
     */
    public static void unlockDistributedObject(final HazelcastInstance hazelcastInstance, final String distributedObjectId, final String keyIdentifier) {
        hazelcastInstance.getMap(distributedObjectId).unlock(keyIdentifier);
    }

    public boolean tryLockDistributedObject(final HazelcastInstance hazelcastInstance,
        final String distributedObjectId, final String keyIdentifier) {
        try {
            // Waits zero seconds for the lock and, if it is acquired, holds it on a lease of
            // tryLockTimeoutInSeconds, after which Hazelcast frees it automatically.
            return hazelcastInstance.getMap(distributedObjectId).tryLock(keyIdentifier, TRY_LOCK_WAIT_TIMEOUT,
                TimeUnit.SECONDS, tryLockTimeoutInSeconds, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            LOGGER.warn("tryLock operation for key {} interrupted", keyIdentifier);
            // Restores the interrupt flag so that callers further up the stack can still see the
            // interruption.
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
