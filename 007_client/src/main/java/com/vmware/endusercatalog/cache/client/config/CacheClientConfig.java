/*
 * Builds the single bean named cacheEngineClient, and the active Spring profile decides which
 * backend is used: a Hazelcast client for hazelDistCache or inMemoryCache, or a memcached client
 * for awsDistCache. Property-bound fields with defaults supply the connection settings. The
 * injected CacheLockConfig supplies the lock timeouts that each client constructor receives. Each
 * bean method builds its network configuration first and then wraps the resulting native client in
 * a CacheEngineClient implementation.
 */
package com.vmware.endusercatalog.cache.client.config;

import com.hazelcast.client.HazelcastClient;
import com.hazelcast.client.config.ClientConfig;
import com.hazelcast.client.config.ClientNetworkConfig;
import com.hazelcast.client.util.RandomLB;
import com.hazelcast.config.GroupConfig;
import com.vmware.endusercatalog.cache.client.CacheEngineClient;
import com.vmware.endusercatalog.cache.client.awselasticache.AwsMemcacheElastiCacheClient;
import com.vmware.endusercatalog.cache.client.hazelcast.EucHazelcastCacheClient;
import com.vmware.endusercatalog.cache.engine.EucCacheEngine;
import com.vmware.endusercatalog.cache.engine.hazelcast.EucHazelcastCache;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

import net.spy.memcached.AddrUtil;
import net.spy.memcached.ClientMode;
import net.spy.memcached.ConnectionFactoryBuilder;
import net.spy.memcached.DefaultHashAlgorithm;
import net.spy.memcached.FailureMode;
import net.spy.memcached.MemcachedClient;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.util.StringUtils;

@Configuration
public class CacheClientConfig {

  /**
   * With required set to false, the context can still start when no EucCacheEngine bean is
   * defined, for example under the client-only profiles.
   */
  @Autowired(required = false)
  private EucCacheEngine eucCacheEngine;

  /**
   * Defaults to null. The awsDistCache profile needs this set, or the contains check in
   * createMemcacheClient throws NullPointerException.
   */
  @Value("${euc.aws.elasticache.endpoint.address:#{null}}")
  private String awsMemcacheEndpointAddress;

  /**
   * The value is in milliseconds (default 3000) and is handed to setOpTimeout, so each memcached
   * operation gives up after this long.
   */
  @Value("${euc.aws.elasticache.operation.timeout.mills:3000}")
  private long awsMemcacheEndpointOperationTimeoutMills;

  @Value("${hazelcast.group.name:greenbox_cache_user}")
  private String hazelcastGroupName;

  @Value("${hazelcast.group.password:<hazelcast-group-password>}")
  private String hazelcastGroupPassword;

  /**
   * This is a comma-separated list of host:port entries. Entries are split without trimming, and
   * the empty default makes getHazelcastClientConfig fall back to the local address.
   */
  @Value("${hazelcast.group.members:}")
  private String hazelcastMembers;

  /**
   * The port is only used when hazelcastMembers is empty; it is appended to the local IP address.
   */
  @Value("${hazelcast.port:5701}")
  private int hazelcastPort;

  @Autowired
  private CacheLockConfig cacheLockConfig;

  /**
   * @return instance of client for embedded hazelcast caching service.
   */
  @Profile({"hazelDistCache", "inMemoryCache"})
  @Bean(name = "cacheEngineClient")
  public CacheEngineClient createHazelcastClientInstance() {
    // HazelcastClient.newHazelcastClient connects right away, so bean creation blocks or fails
    // until a member answers within the network limits set in getHazelcastClientConfig.
    return new EucHazelcastCacheClient(HazelcastClient.newHazelcastClient(getHazelcastClientConfig()),
        cacheLockConfig.getCacheTryLockTimeoutInSeconds());
  }

  /**
   * @return instance of client for aws elasticCache service.
   * @throws IOException I/O exception accessing ElasticCache instance
   */
  @Profile("awsDistCache")
  @Bean(name = "cacheEngineClient")
  public CacheEngineClient createAwsElastiCacheClientInstance() throws IOException {
    // The lock settings must be passed in this order: auto-release seconds, retry interval in
    // milliseconds, tryLock timeout seconds, then refresh lock timeout seconds.
    return new AwsMemcacheElastiCacheClient(createMemcacheClient(),
        cacheLockConfig.getAwsMemcacheAutoLockReleaseAfterInSeconds(),
        cacheLockConfig.getAwsMemcacheRetryAfterMillsToAcquireLock(),
        cacheLockConfig.getCacheTryLockTimeoutInSeconds(),
        cacheLockConfig.getRefreshLockTimeoutInSeconds());
  }

  /**
   * Creates the memcached client from a aws cache endpoint. A configuration endpoint (containing ".cfg.")
   * uses the dynamic client mode, any other endpoint the static client mode.
   *
   * @return memcachedClient memcached client instance
   * @throws IOException memcache client if could not connect to aws memcache server
   */
  private MemcachedClient createMemcacheClient() throws IOException {
    // The binary protocol is used together with consistent Ketama hashing, so a key keeps mapping
    // to the same node when nodes change. Redistribute sends operations from a failed node to the
    // remaining ones.
    ConnectionFactoryBuilder connectionFactoryBuilder = new ConnectionFactoryBuilder()
        .setProtocol(ConnectionFactoryBuilder.Protocol.BINARY).setFailureMode(FailureMode.Redistribute)
        .setOpTimeout(awsMemcacheEndpointOperationTimeoutMills).setLocatorType(ConnectionFactoryBuilder.Locator.CONSISTENT)
        .setHashAlg(DefaultHashAlgorithm.KETAMA_HASH);
    if (awsMemcacheEndpointAddress.contains(".cfg.")) {
      connectionFactoryBuilder.setClientMode(ClientMode.Dynamic);
    } else {
      connectionFactoryBuilder.setClientMode(ClientMode.Static);
    }
    // AddrUtil parses the endpoint string as host:port pairs separated by spaces or commas.
    return new MemcachedClient(connectionFactoryBuilder.build(), AddrUtil.getAddresses(awsMemcacheEndpointAddress));
  }

  public ClientConfig getHazelcastClientConfig() {
    ClientConfig clientConfig = new ClientConfig();
    final GroupConfig groupConfig = new GroupConfig(hazelcastGroupName, hazelcastGroupPassword);
    clientConfig.setGroupConfig(groupConfig);
    ClientNetworkConfig clientNetworkConfig = new ClientNetworkConfig();
    // After 5 failed connection attempts the client stops trying, which makes bean creation fail.
    clientNetworkConfig.setConnectionAttemptLimit(5);
    // With smart routing, each operation is sent straight to the member that owns its key, not
    // through a single gateway member.
    clientNetworkConfig.setSmartRouting(true);
    clientNetworkConfig.setRedoOperation(true);
    if (StringUtils.hasText(hazelcastMembers)) {
      clientNetworkConfig.setAddresses(Arrays.asList(hazelcastMembers.split(",")));
    } else {
      clientNetworkConfig.setAddresses(Collections.singletonList(EucHazelcastCache.getLocalIpAddress() + ":"
          + hazelcastPort));
    }
    clientConfig.setNetworkConfig(clientNetworkConfig);
    clientConfig.setExecutorPoolSize(5);
    // RandomLB picks a random member for operations that are not routed by key.
    clientConfig.setLoadBalancer(new RandomLB());
    // The connection timeout is in milliseconds (10 seconds). The retry count of 6 applies to
    // client operations.
    clientConfig.setProperty("hazelcast.client.connection.timeout", "10000");
    clientConfig.setProperty("hazelcast.client.retry.count", "6");
    return clientConfig;
  }
}
