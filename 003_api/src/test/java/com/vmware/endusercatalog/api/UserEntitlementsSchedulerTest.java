package com.vmware.endusercatalog.api;

import static org.junit.Assert.assertTrue;

import com.vmware.endusercatalog.cache.client.CacheBucketType;
import com.vmware.endusercatalog.cache.client.CacheEngineClient;
import com.vmware.endusercatalog.db.BucketType;
import com.vmware.endusercatalog.db.PersistenceEngine;
import com.vmware.endusercatalog.db.domain.PersistenceDataHolder;
import com.vmware.endusercatalog.utils.JsonUtils;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * UserEntitlementsScheduler, on its own schedule (short by its settings), takes the cache lock in
 * memcached, walks the user entitlements stored in DynamoDB (each record through
 * UserEntitlementsProcessorService) and records the run's time. The refresh of a record from the
 * identity server's entitlements and the new-app card need stand-in routes this branch lacks.
 */
public class UserEntitlementsSchedulerTest extends CloudTestSupport {

    @Autowired
    @Qualifier("persistenceEngine")
    private PersistenceEngine persistenceEngine;

    @Autowired
    private CacheEngineClient cacheEngineClient;

    @Test
    public void storedUserEntitlementsAreWalkedAndTheRunIsRecorded() throws Exception {
        putTenant(ACME);
        persistenceEngine.add(BucketType.USER_ENTITLEMENTS, "acme", "acme:alice:a1a1a1a1-0000-0000-0000-000000000001::",
                new PersistenceDataHolder("{\"appIds\":[\"app-1\"],\"userLocale\":\"en_US\"}", 1));
        long start = System.currentTimeMillis();
        long last = 0;
        for (long end = start + 15000; last <= start && System.currentTimeMillis() < end; Thread.sleep(500)) {
            last = cacheEngineClient.getData(CacheBucketType.TIMESTAMPS, "userEntitlementsLastProcessedTimestamp")
                    .map(v -> JsonUtils.convertFromJsonBytes(v.getDecodedAndDecompressedCachedData(), Long.class)).orElse(0L);
        }
        assertTrue("no run after " + start + ", last " + last, last > start);
    }
}
