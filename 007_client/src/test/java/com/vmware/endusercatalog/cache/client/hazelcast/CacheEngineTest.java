package com.vmware.endusercatalog.cache.client.hazelcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.vmware.endusercatalog.cache.CacheApplication;
import com.vmware.endusercatalog.cache.client.CacheBucketType;
import com.vmware.endusercatalog.cache.client.CacheEngineClient;
import com.vmware.endusercatalog.cache.client.cacheable.EucCacheValue;
import com.vmware.endusercatalog.cache.client.config.CacheClientConfig;
import com.vmware.endusercatalog.cache.client.config.CacheLockConfig;

import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;

import javax.management.ObjectName;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The cache engine as its program starts it (CacheApplication, profile inMemoryCache) on its own
 * port, and a client built by CacheClientConfig as the UI and API build it (profile hazelDistCache).
 */
public class CacheEngineTest {

    private static final String MEMBERS = "--hazelcast.group.members=127.0.0.1:15711";

    private static ConfigurableApplicationContext member;
    private static ConfigurableApplicationContext client;

    @BeforeClass
    public static void start() {
        member = new SpringApplicationBuilder(CacheApplication.class)
                .run("--hazelcast.port=15711", MEMBERS, "--hazelcast.map.user_session.max-idle-seconds=2");
        client = new SpringApplicationBuilder(CacheClientConfig.class, CacheLockConfig.class)
                .web(WebApplicationType.NONE).run("--spring.profiles.active=hazelDistCache", MEMBERS);
    }

    @AfterClass
    public static void stop() {
        client.close();
        member.close();
    }

    @Test
    public void storesReadsCountsAndExpiresSessionsAsTheMapConfigSays() throws Exception {
        CacheEngineClient cache = client.getBean("cacheEngineClient", CacheEngineClient.class);
        long before = activeSessions(-1);

        cache.putData(CacheBucketType.SESSION, "sid-1", new EucCacheValue.Builder().withCacheableData("alice").build());

        assertEquals("\"alice\"", new String(cache.getData(CacheBucketType.SESSION, "sid-1").get()
                .getDecodedAndDecompressedCachedData(), StandardCharsets.UTF_8));
        assertEquals(before + 1, activeSessions(before + 1));

        // The session map's max idle time (2 s here) removes the entry although its own ttl is a day.
        Thread.sleep(3500);
        assertFalse(cache.getData(CacheBucketType.SESSION, "sid-1").isPresent());
        assertEquals(before, activeSessions(before));
    }

    /** The JMX count of active sessions, once it equals expected (map events arrive asynchronously) or after 5 s. */
    private static long activeSessions(long expected) throws Exception {
        ObjectName name = new ObjectName("com.endusercatalog.cache:type=activeUserSessions");
        long count = (Long) ManagementFactory.getPlatformMBeanServer().getAttribute(name, "ActiveCount");
        for (int i = 0; i < 50 && count != expected && expected >= 0; i++) {
            Thread.sleep(100);
            count = (Long) ManagementFactory.getPlatformMBeanServer().getAttribute(name, "ActiveCount");
        }
        return count;
    }
}
