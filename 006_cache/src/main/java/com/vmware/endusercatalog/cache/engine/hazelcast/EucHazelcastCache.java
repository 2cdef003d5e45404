/*
 * Starts an embedded Hazelcast member from Spring-injected settings, reports its health, and
 * publishes three live counters over JMX. createCacheInstance first builds the Config: the group,
 * ten map configs, and either a fixed TCP/IP member list or a discovery strategy. It then starts
 * the instance, attaches entry listeners to the user session and user entitlements maps, and
 * registers MBeans that read the static counters. The listeners increment on additions and
 * decrement on evictions. The entitlements eviction listener locks the key and compares the
 * numeric "t" field of the evicted and current values, so an eviction that races a newer put does
 * not lower the count.
 */
package com.vmware.endusercatalog.cache.engine.hazelcast;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.NumericNode;
import com.hazelcast.config.Config;
import com.hazelcast.config.DiscoveryConfig;
import com.hazelcast.config.DiscoveryStrategyConfig;
import com.hazelcast.config.EvictionPolicy;
import com.hazelcast.config.GroupConfig;
import com.hazelcast.config.InMemoryFormat;
import com.hazelcast.config.JoinConfig;
import com.hazelcast.config.MapConfig;
import com.hazelcast.config.MaxSizeConfig;
import com.hazelcast.config.MulticastConfig;
import com.hazelcast.config.NetworkConfig;
import com.hazelcast.config.SSLConfig;
import com.hazelcast.config.TcpIpConfig;
import com.hazelcast.core.EntryEvent;
import com.hazelcast.core.EntryEventType;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.listener.EntryAddedListener;
import com.hazelcast.map.listener.EntryEvictedListener;
import com.hazelcast.spi.discovery.DiscoveryStrategyFactory;
import com.vmware.endusercatalog.cache.engine.EucCacheEngine;
import com.vmware.endusercatalog.cache.engine.stats.CacheActiveCountTrackerMXBean;
import com.vmware.endusercatalog.utils.JsonUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.time.Instant;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.actuate.health.Health;
import org.springframework.context.annotation.Bean;
import org.springframework.util.StringUtils;

/**
 * This class manages the caching with hazelcast framework and metrics
 */
public class EucHazelcastCache implements EucCacheEngine {

    @SuppressFBWarnings(justification = "generated code")
    private static final Logger LOGGER = LoggerFactory.getLogger(EucHazelcastCache.class);

    /**
     * JMX object names for the three counter MBeans; the same names are used to register them in
     * registerActiveSessionTrackingMbeans and to unregister them in destroy, so both places must
     * stay in step.
     */
    private static final String JMX_USER_SESSION_BEAN_NAME = "com.endusercatalog.cache:type=activeUserSessions";
    private static final String JMX_CACHED_ENTITLEMENTS_BEAN_NAME = "com.endusercatalog.cache:type=usersWithCacheEntitlements";
    private static final String JMX_CACHED_ENTITLEMENTS_EVICTED_BEFORE_TTL_BEAN_NAME = "com.endusercatalog.cache:type=evictedUsersWithEntitlementsBeforeTTL";

    /**
     * Map names looked up on cacheInstance; each one except the TENANT pattern is also a key in
     * getMapConfigs, which is how a map picks up its expiry and backup settings.
     */
    public static final String USER_SESSION_MAP = "USER_SESSION_MAP";
    public static final String USER_ENTITLEMENTS = "USER_ENTITLEMENTS";
    public static final String USER_CONTEXT_PREF = "USER_CONTEXT_PREF";
    public static final String SERVICE_TOKENS = "SERVICE_TOKENS";
    public static final String EVENTS = "EVENTS";
    public static final String LOCKS = "LOCKS";
    public static final String APP_RATING = "APP_RATING";
    public static final String APP_RATING_STATISTICS = "APP_RATING_STATISTICS";
    public static final String TIMESTAMPS = "TIMESTAMPS";
    public static final String CONFIGURATOR_PORT = "configuratorPort";
    public static final String HAZELCAST_PORT = "hazelcastPort";
    public static final String DEFAULT_HOST_IP = "127.0.0.1";

    /**
     * Static, so they are shared by every instance of this class in the JVM and are what the
     * registered MBeans report; listeners update them from Hazelcast event threads, hence the
     * atomics.
     */
    private static final AtomicInteger USER_SESSION_COUNT = new AtomicInteger(0);
    private static final AtomicInteger USER_CACHE_COUNT = new AtomicInteger(0);
    private static final AtomicInteger PREEMPTIVE_EVICTION_COUNT = new AtomicInteger(0);

    /**
     * Null markers passed to getMapConfig so that a setting is left at Hazelcast's default instead
     * of being overwritten.
     */
    private static final Integer MAX_IDLE_SECONDS_UNDEFINED = null;
    private static final Integer TTL_SECONDS_UNDEFINED = null;
    private static final MaxSizeConfig MAX_SIZE_CONFIG_UNDEFINED = null;
    private static final EvictionPolicy EVICTION_POLICY_UNDEFINED = null;

    /**
     * Members only form a cluster when the group name and password match.
     */
    @Value("${hazelcast.group.name:greenbox_cache_user}")
    private String hazelcastGroupName;

    @Value("${hazelcast.group.password:distributed_ca}")
    private String hazelcastGroupPassword;

    /**
     * Every member listens on this one port, because getHazelcastConfig turns port auto-increment
     * off.
     */
    @Value("${hazelcast.port:5701}")
    private int hazelcastPort;

    /**
     * A comma-separated address list; when it is non-blank, join is by TCP/IP to these members,
     * and when it is blank, join is by the injected discovery strategy.
     */
    @Value("${hazelcast.group.members:}")
    private String hazelcastMembers;

    /**
     * Synchronous backup count per map; with the default 0, only the asynchronous backups set by
     * hazelcastMapAsyncBackupCount protect the data.
     */
    @Value("${hazelcast.map.user_session.backup-count:0}")
    private int hazelcastUserSessionBackupCount;

    /**
     * Sessions expire after this many seconds without access; with the default they are dropped
     * after 30 idle minutes.
     */
    @Value("${hazelcast.map.user_session.max-idle-seconds:1800}")
    private int hazelcastUserSessionMaxIdleSeconds;

    @Value("${hazelcast.map.user_entitlements.backup-count:0}")
    private int hazelcastUserEntitlementsBackupCount;

    /**
     * Entitlements expire this many seconds after they are written, whether or not they are read;
     * the default is 15 minutes.
     */
    @Value("${hazelcast.map.user_entitlements.ttl:900}")
    private int hazelcastUserEntitlementsTtl;

    /**
     * Cap on entitlement entries per member; past it, LRU eviction removes entries early, which is
     * what PREEMPTIVE_EVICTION_COUNT is meant to catch.
     */
    @Value("${hazelcast.map.user_entitlements.max-size:3500}")
    private int hazelcastUserEntitlementsMaxSize;

    @Value("${hazelcast.map.tenant.backup-count:0}")
    private int hazelcastTenantBackupCount;

    /**
     * In Hazelcast a TTL of 0 means entries never expire, so by default the tenant maps keep
     * entries until they are removed.
     */
    @Value("${hazelcast.map.tenant.ttl:0}")
    private int hazelcastTenantTtl;

    @Value("${hazelcast.map.events.backup-count:0}")
    private int hazelcastEventsBackupCount;

    @Value("${hazelcast.map.events.max-idle-seconds:86400}")
    private int hazelcastEventsMaxIdleSeconds;

    @Value("${hazelcast.map.service_tokens.backup-count:0}")
    private int hazelcastServiceTokensBackupCount;

    @Value("${hazelcast.map.service_tokens.max-idle-seconds:86400}")
    private int hazelcastServiceTokensMaxIdleSeconds;

    @Value("${hazelcast.map.user_context_pref.backup-count:0}")
    private int hazelcastUserContextPrefBackupCount;

    @Value("${hazelcast.map.user_context_pref.max-idle-seconds:86400}")
    private int hazelcastUserContextPrefMaxIdleSeconds;

    @Value("${hazelcast.map.locks.backup-count:0}")
    private int hazelcastLocksBackupCount;

    @Value("${hazelcast.map.locks.max-idle-seconds:86400}")
    private int hazelcastLocksMaxIdleSeconds;

    @Value("${hazelcast.map.timestamps.backup-count:0}")
    private int hazelcastTimestampsBackupCount;

    @Value("${hazelcast.map.timestamps.ttl-seconds:86400}")
    private int hazelcastTimestampsTtlSeconds;

    @Value("${hazelcast.map.app_rating.backup-count:0}")
    private int hazelcastAppRatingBackupCount;

    @Value("${hazelcast.map.app_rating.max-idle-seconds:86400}")
    private int hazelcastAppRatingMaxIdleSeconds;

    @Value("${hazelcast.map.app_rating_statistics.backup-count:0}")
    private int hazelcastAppRatingStatisticsBackupCount;

    @Value("${hazelcast.map.app_rating_statistics.max-idle-seconds:86400}")
    private int hazelcastAppRatingStatisticsMaxIdleSeconds;

    /**
     * One async backup count shared by every map built in getMapConfigs.
     */
    @Value("${hazelcast.map.async-backup-count:1}")
    private int hazelcastMapAsyncBackupCount;

    /**
     * Used only when hazelcastMembers is blank, to build the discovery join in getHazelcastConfig.
     */
    @Autowired
    @Qualifier("discoveryStrategyFactory")
    private DiscoveryStrategyFactory clusterDiscoveryStrategyFactory;

    /**
     * Set once in createCacheInstance; health, destroy, the listeners and the lock helpers all
     * read it, so none of them work before initialization.
     */
    private HazelcastInstance cacheInstance;

    /**
     * Initialize the hazelcast instance
     */
    @PostConstruct
    public void createCacheInstance() throws MalformedObjectNameException, MBeanRegistrationException,
            InstanceAlreadyExistsException, NotCompliantMBeanException, IOException {
        // The instance must exist before listeners and MBeans are registered, since
        // registerStatsBeans fetches maps from it.
        this.cacheInstance = Hazelcast.newHazelcastInstance(getHazelcastConfig());
        registerStatsBeans();
    }

    /**
     * This method registers the entry listeners for the user maps and registers the stats MBeans
     */
    private void registerStatsBeans() throws MalformedObjectNameException, MBeanRegistrationException,
        InstanceAlreadyExistsException, NotCompliantMBeanException, IOException {
        // includeValue is true only here, because the eviction listener needs the evicted bytes to
        // read their "t" field; the other listeners use only the key. addEntryListener, unlike
        // addLocalEntryListener, delivers events for entries held on every member.
        this.cacheInstance.getMap(USER_ENTITLEMENTS).addEntryListener(getUserEntitlementCacheEvictedListener(), true);
        this.cacheInstance.getMap(USER_ENTITLEMENTS).addEntryListener(getUserCacheCreatedListener(), false);
        this.cacheInstance.getMap(USER_SESSION_MAP).addEntryListener(getUserSessionCreatedListener(), false);
        this.cacheInstance.getMap(USER_SESSION_MAP).addEntryListener(getUserSessionEvictedListener(), false);

        // Registering a second time under the same names throws InstanceAlreadyExistsException, so
        // this can only run once per JVM unless destroy has unregistered the beans first.
        registerActiveSessionTrackingMbeans();
    }

    @PreDestroy
    public void destroy() throws MalformedObjectNameException, InstanceNotFoundException, MBeanRegistrationException {
        LOGGER.info("Shutting down Cache server instance..");
        // The instance is shut down before the MBeans are unregistered; if an unregister throws,
        // any beans after it stay registered.
        this.cacheInstance.shutdown();
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        mbs.unregisterMBean(new ObjectName(JMX_USER_SESSION_BEAN_NAME));
        mbs.unregisterMBean(new ObjectName(JMX_CACHED_ENTITLEMENTS_BEAN_NAME));
        mbs.unregisterMBean(new ObjectName(JMX_CACHED_ENTITLEMENTS_EVICTED_BEFORE_TTL_BEAN_NAME));
    }

    @Bean
    @Override
    public Health health() {
        // Starts as DOWN, so both a stopped instance and any exception (for example cacheInstance
        // still being null) report DOWN.
        Health response = Health.down().build();

        try {
            // simple test to find if the Hazelcast instance is running or not
            if (cacheInstance.getLifecycleService().isRunning()) {
                response = Health.up().build();
            }

        } catch (Exception e) {
            LOGGER.error("Health Check error occurred in EucCacheEngine - {}", e.getMessage());
        }

        return response;
    }

    /**
     * A mechanism to track the user sessions and entitlements
     */
    private static void registerActiveSessionTrackingMbeans() throws MalformedObjectNameException,
            MBeanRegistrationException, InstanceAlreadyExistsException, NotCompliantMBeanException {
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        // Each MXBean is a method reference to a counter's get, so JMX reads the live value and
        // never a copy.
        CacheActiveCountTrackerMXBean totalLoggedInUsers = (USER_SESSION_COUNT::get);
        CacheActiveCountTrackerMXBean totalCachedEntitlements = (USER_CACHE_COUNT::get);
        CacheActiveCountTrackerMXBean totalPreemptivelyEvicted = (PREEMPTIVE_EVICTION_COUNT::get);

        mbs.registerMBean(totalLoggedInUsers, new ObjectName(JMX_USER_SESSION_BEAN_NAME));
        mbs.registerMBean(totalCachedEntitlements, new ObjectName(JMX_CACHED_ENTITLEMENTS_BEAN_NAME));
        mbs.registerMBean(totalPreemptivelyEvicted, new ObjectName(JMX_CACHED_ENTITLEMENTS_EVICTED_BEFORE_TTL_BEAN_NAME));

    }

    /**
     * Creates an event listener that counts entries added to the user entitlements map
     * @return the listener
     */
    private static EntryAddedListener<String, byte[]> getUserCacheCreatedListener() {
        // The ADDED check repeats what EntryAddedListener already filters on; it keeps the count
        // tied to that event type only.
        return event -> {
            EntryEventType eventType = event.getEventType();
            if (EntryEventType.ADDED == eventType) {
                LOGGER.info("Added user entitlements data with key {}. Total active #{} ", event.getKey(),
                        USER_CACHE_COUNT.incrementAndGet());
            }
        };
    }

    /**
     * 1.) Creates an event listener to be triggered when key was evicted in the user entitlements map.
     * 2.) Checks and discards updated eviction event entries.
     */
    private EntryEvictedListener<String, byte[]> getUserEntitlementCacheEvictedListener() {
        // Decides whether an eviction really removed a user's entitlements. Traced with expiry
        // values: evicted t=1000 with no current value decrements the count; evicted t=1000 with a
        // current t=2000 means a newer put already replaced it, so the count is kept; evicted
        // t=2000 with current t=1000 also decrements, because 2000 >= 1000.
        return event -> {
            if (EntryEventType.EVICTED == event.getEventType()) {
                String key = event.getKey();
                try {
                    // The key lock is held while reading the current value and comparing, and the
                    // finally block releases it even if JSON parsing throws.
                    lockDistributedObject(USER_ENTITLEMENTS, key);
                    byte[] newEntitlementsDataFromCache = (byte[]) cacheInstance.getMap(USER_ENTITLEMENTS).get(key);
                    byte[] evictedEntitlementDataFromCache = getUserCacheMetadataEvictedValue(event);
                    // A missing value, or one without a numeric "t", yields 0. As a result, a
                    // current value with no "t" never blocks the decrement as long as the evicted
                    // value exists.
                    long newDataCacheExpiryTime = getCacheExpiryTime(newEntitlementsDataFromCache);
                    long evictedDataCacheExpiryTime = getCacheExpiryTime(evictedEntitlementDataFromCache);
                    // This is a scenario where value was added before value was evicted in time critical scenario. Result is false eviction.
                    // - When t(put) < t(evict) then there is a problem.
                    if (newEntitlementsDataFromCache == null
                            || (evictedEntitlementDataFromCache != null && evictedDataCacheExpiryTime >= newDataCacheExpiryTime)) {
                        LOGGER.info("Removed entitlements data for user {}. Remaining #{} ", event.getKey(), USER_CACHE_COUNT.decrementAndGet());
                    } else {
                        if (evictedEntitlementDataFromCache != null) {
                            LOGGER.info("Eviction listener did not remove data for user {}, because it found updated cache ", event.getKey());
                        } else {
                            // Reached when the event, its old value and its merging value are all
                            // null but the key holds a value again; the count is left unchanged.
                            LOGGER.error("***********Evicted value for cache key {}, not found ***************. If this case executes, need to debug more !! ",
                                    event.getKey());
                        }
                    }
                    // Counts evictions of entries whose "t" is still in the future, meaning they
                    // left the map before their own expiry time, for example through LRU size
                    // eviction.
                    if (evictedEntitlementDataFromCache != null && discardedPreemptively(evictedDataCacheExpiryTime)) {
                        // Resets to 0 just before the increment would pass Integer.MAX_VALUE, so
                        // the counter wraps to 1 instead of going negative.
                        PREEMPTIVE_EVICTION_COUNT.compareAndSet(Integer.MAX_VALUE, 0);
                        PREEMPTIVE_EVICTION_COUNT.addAndGet(1);
                    }
                } finally {
                    unlockDistributedObject(USER_ENTITLEMENTS, key);
                }
            }
        };
    }

    /**
     * Eviction events do not always carry the value in getValue, so it falls back first to the old
     * value and then to the merging value. It returns null only when all three are null.
     */
    private static byte[] getUserCacheMetadataEvictedValue(EntryEvent<String, byte[]> entryEvent) {
        byte[] evictedUserCacheMetadata = entryEvent.getValue();

        // fall back to the old or merging value, with diagnostic logging for troubleshooting
        if (evictedUserCacheMetadata == null) {
            String key = entryEvent.getKey();
            LOGGER.info("Entry value for cache key {} is null.", key);
            byte[] oldValue = entryEvent.getOldValue();
            LOGGER.info("Old Entry value for cache key {} exists {}.", key, oldValue != null);
            if (oldValue == null) {
                byte[] mergingValue = entryEvent.getMergingValue();
                LOGGER.info("Merging Entry value for cache key {} exists {}.", key, mergingValue != null);
                if (mergingValue != null) {
                    evictedUserCacheMetadata = mergingValue;
                }
            } else {
                evictedUserCacheMetadata = oldValue;
            }
        }
        return evictedUserCacheMetadata;
    }

    /**
     * Creates an event listener to be triggered when key was evicted in the user session map.
     */
    private static EntryEvictedListener<String, byte[]> getUserSessionEvictedListener() {
        // Only evictions (idle timeout) lower the session count; this listener never sees entries
        // deleted by remove, so such deletions leave the count unchanged.
        return event -> {
            if (EntryEventType.EVICTED == event.getEventType()) {
                LOGGER.info("Removed user session data with key {}. Remaining user sessions #{} ", event.getKey(),
                        USER_SESSION_COUNT.decrementAndGet());
            }
        };
    }

    /**
     * Creates an event listener to be triggered when a key is added in the user session map.
     */
    private static EntryAddedListener<String, byte[]> getUserSessionCreatedListener() {
        return event -> {
            EntryEventType eventType = event.getEventType();
            if (EntryEventType.ADDED == eventType) {
                LOGGER.info("Added user session data with key {}. Total active user sessions #{} ", event.getKey(),
                        USER_SESSION_COUNT.incrementAndGet());
            }
        };
    }

    /**
     * These two must always be paired on the same map and key, and the unlock must come from the
     * thread that took the lock; the eviction listener does both inside a try/finally.
     */
    private void lockDistributedObject(String distributedObjectId, String key) {
        this.cacheInstance.getMap(distributedObjectId).lock(key);
    }

    private void unlockDistributedObject(String distributedObjectId, String key) {
        this.cacheInstance.getMap(distributedObjectId).unlock(key);
    }

    /**
     * Returns the numeric "t" field of the value parsed as JSON, read as a long. It returns 0 for
     * null bytes, a missing field or a non-numeric field, so any real epoch-millisecond time
     * compares as later.
     */
    private static long getCacheExpiryTime(byte[] cacheValue) {
        long expiryTime = 0L;
        if (cacheValue != null) {
            JsonNode cachedValueJson = JsonUtils.convertFromJsonBytes(cacheValue, JsonNode.class);
            JsonNode cacheExpiryTimeNode = cachedValueJson.get("t");
            if (cacheExpiryTimeNode instanceof NumericNode) {
                NumericNode numericNode = (NumericNode) cacheExpiryTimeNode;
                expiryTime = numericNode.asLong();
            }
        }
        return expiryTime;
    }

    private static boolean discardedPreemptively(long cacheExpiryTime) {
        // True when the stored time lies after the current epoch milliseconds. For example, t =
        // now + 60000 means the entry was evicted a minute before it was due; t = 0 (missing) is
        // never counted.
        return cacheExpiryTime > Instant.now().toEpochMilli();
    }

    /**
     * Config for Hazelcast cache container
     *
     * @return Hazelcast config
     */
    private Config getHazelcastConfig() {

        Config config = new Config();
        // Routes Hazelcast's own logging through SLF4J and turns off its usage reporting.
        config.setProperty("hazelcast.logging.type", "slf4j");
        config.setProperty("hazelcast.phone.home.enabled", "false");

        config.setGroupConfig(new GroupConfig(hazelcastGroupName, hazelcastGroupPassword));

        config.setMapConfigs(getMapConfigs());

        NetworkConfig networkConfig = new NetworkConfig();
        // With auto-increment off, only the configured port is tried, so each host can run a
        // single member on it.
        networkConfig.setPort(hazelcastPort).setPortAutoIncrement(false);
        networkConfig.setSSLConfig(new SSLConfig().setEnabled(false));
        // Multicast is turned off in both branches; joining uses either the explicit member list
        // or the discovery strategy, never both.
        if (StringUtils.hasText(hazelcastMembers)) {
            networkConfig.setJoin(
                    new JoinConfig().setMulticastConfig(new MulticastConfig().setEnabled(false)).setTcpIpConfig(new TcpIpConfig().setEnabled(true)
                            .setMembers(Arrays.asList(hazelcastMembers.split(",")))));
        } else {
            // Discovery strategies only take effect when this property is set, so it must stay
            // next to the DiscoveryConfig below.
            config.setProperty("hazelcast.discovery.enabled", "true");

            DiscoveryConfig discoveryConfig = new DiscoveryConfig();
            DiscoveryStrategyConfig discoveryStrategyConfig = new DiscoveryStrategyConfig(clusterDiscoveryStrategyFactory);

            discoveryConfig.addDiscoveryStrategyConfig(discoveryStrategyConfig);
            // The advertised public address is the first usable local IPv4 from getLocalIpAddress,
            // so other members can reach this one through discovery.
            networkConfig.setPublicAddress(getLocalIpAddress()).setJoin(
                    new JoinConfig().setMulticastConfig(new MulticastConfig().setEnabled(false)).setTcpIpConfig(new TcpIpConfig().setEnabled(false))
                            .setDiscoveryConfig(discoveryConfig));
        }
        config.setNetworkConfig(networkConfig);
        return config;
    }

    /**
     * Creates and registers the maps
     *
     * @return map configuration
     */
    private Map<String, MapConfig> getMapConfigs() {
        Map<String, MapConfig> mapConfigs = new HashMap<>();

        MapConfig userSessionMap = getMapConfig(InMemoryFormat.BINARY, hazelcastUserSessionBackupCount, hazelcastMapAsyncBackupCount,
                hazelcastUserSessionMaxIdleSeconds, TTL_SECONDS_UNDEFINED);

        MaxSizeConfig userEntitlementsMaxSizeConfig = new MaxSizeConfig().setMaxSizePolicy(MaxSizeConfig.MaxSizePolicy.PER_NODE)
                .setSize(hazelcastUserEntitlementsMaxSize);
        // Entitlements are the one map with a size cap and an LRU policy, and the one configured
        // by TTL rather than by idle time. Every other map passes the undefined markers for both.
        MapConfig userEntitlementsMap = getMapConfig(InMemoryFormat.BINARY, hazelcastUserEntitlementsBackupCount, hazelcastMapAsyncBackupCount,
                MAX_IDLE_SECONDS_UNDEFINED, hazelcastUserEntitlementsTtl, userEntitlementsMaxSizeConfig, EvictionPolicy.LRU);

        // Registered under the wildcard name "TENANT*", so every map whose name starts with TENANT
        // gets these settings.
        MapConfig tenantMap = getMapConfig(InMemoryFormat.BINARY, hazelcastTenantBackupCount, hazelcastMapAsyncBackupCount, MAX_IDLE_SECONDS_UNDEFINED,
                hazelcastTenantTtl);

        MapConfig userContextPrefMap = getMapConfig(InMemoryFormat.BINARY, hazelcastUserContextPrefBackupCount, hazelcastMapAsyncBackupCount,
                hazelcastUserContextPrefMaxIdleSeconds, TTL_SECONDS_UNDEFINED);

        MapConfig serviceTokensMap = getMapConfig(InMemoryFormat.BINARY, hazelcastServiceTokensBackupCount, hazelcastMapAsyncBackupCount,
                hazelcastServiceTokensMaxIdleSeconds, TTL_SECONDS_UNDEFINED);

        MapConfig eventsMap = getMapConfig(InMemoryFormat.BINARY, hazelcastEventsBackupCount, hazelcastMapAsyncBackupCount,
                hazelcastEventsMaxIdleSeconds, TTL_SECONDS_UNDEFINED);

        MapConfig locksMap = getMapConfig(InMemoryFormat.BINARY, hazelcastLocksBackupCount, hazelcastMapAsyncBackupCount,
                hazelcastLocksMaxIdleSeconds, TTL_SECONDS_UNDEFINED);

        MapConfig appRatingMap = getMapConfig(InMemoryFormat.BINARY, hazelcastAppRatingBackupCount, hazelcastMapAsyncBackupCount,
                hazelcastAppRatingMaxIdleSeconds, TTL_SECONDS_UNDEFINED);

        MapConfig appRatingStatisticsMap = getMapConfig(InMemoryFormat.BINARY, hazelcastAppRatingStatisticsBackupCount, hazelcastMapAsyncBackupCount,
                hazelcastAppRatingStatisticsMaxIdleSeconds, TTL_SECONDS_UNDEFINED);

        MapConfig timestampsMap = getMapConfig(InMemoryFormat.BINARY, hazelcastTimestampsBackupCount, hazelcastMapAsyncBackupCount,
                MAX_IDLE_SECONDS_UNDEFINED, hazelcastTimestampsTtlSeconds);

        mapConfigs.put(USER_SESSION_MAP, userSessionMap);
        mapConfigs.put(USER_ENTITLEMENTS, userEntitlementsMap);
        mapConfigs.put("TENANT*", tenantMap);
        mapConfigs.put(USER_CONTEXT_PREF, userContextPrefMap);
        mapConfigs.put(SERVICE_TOKENS, serviceTokensMap);
        mapConfigs.put(EVENTS, eventsMap);
        mapConfigs.put(LOCKS, locksMap);
        mapConfigs.put(APP_RATING, appRatingMap);
        mapConfigs.put(APP_RATING_STATISTICS, appRatingStatisticsMap);
        mapConfigs.put(TIMESTAMPS, timestampsMap);

        return mapConfigs;
    }

    /**
     * Get the first non-loopback, non-link-local IPv4 address of this host
     */
    public static String getLocalIpAddress() {
        try {
            Enumeration<NetworkInterface> enumeration = NetworkInterface.getNetworkInterfaces();
            while (enumeration.hasMoreElements()) {
                NetworkInterface networkInterface = enumeration.nextElement();
                if (networkInterface.isLoopback()) {
                    continue;
                }
                Enumeration<InetAddress> addressEnumeration = networkInterface.getInetAddresses();
                while (addressEnumeration.hasMoreElements()) {
                    InetAddress address = addressEnumeration.nextElement();
                    if (address.isLinkLocalAddress() || address.isLoopbackAddress() || address.isAnyLocalAddress()) {
                        continue;
                    }
                    if (address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            LOGGER.error(e.getMessage(), e);
        }
        return DEFAULT_HOST_IP;
    }

    /**
     * Shorthand for maps with no size cap and no eviction policy.
     */
    private MapConfig getMapConfig(InMemoryFormat inMemoryFormat, int backupCount, int asyncBackupCount, Integer maxIdleSeconds,
            Integer timeToLiveSeconds) {
        return getMapConfig(inMemoryFormat, backupCount, asyncBackupCount, maxIdleSeconds, timeToLiveSeconds, MAX_SIZE_CONFIG_UNDEFINED,
                EVICTION_POLICY_UNDEFINED);
    }

    private MapConfig getMapConfig(InMemoryFormat inMemoryFormat, int backupCount, int asyncBackupCount, Integer maxIdleSeconds, Integer timeToLiveSeconds,
            MaxSizeConfig maxSizeConfig, EvictionPolicy evictionPolicy) {
        MapConfig mapConfig = new MapConfig();
        mapConfig.setInMemoryFormat(inMemoryFormat);
        mapConfig.setBackupCount(backupCount);
        mapConfig.setAsyncBackupCount(asyncBackupCount);
        // Each optional setting is applied only when it is non-null, so a null marker keeps the
        // MapConfig's default rather than forcing a value such as 0.
        if (Objects.nonNull(maxIdleSeconds)) {
            mapConfig.setMaxIdleSeconds(maxIdleSeconds);
        }
        if (Objects.nonNull(timeToLiveSeconds)) {
            mapConfig.setTimeToLiveSeconds(timeToLiveSeconds);
        }
        if (Objects.nonNull(maxSizeConfig)) {
            mapConfig.setMaxSizeConfig(maxSizeConfig);
        }
        if (Objects.nonNull(evictionPolicy)) {
            mapConfig.setEvictionPolicy(evictionPolicy);
        }
        return mapConfig;
    }
}
