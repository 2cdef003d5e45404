/*
 * Registers the Hazelcast discovery strategy factory and the cache engine bean, but only when the
 * "inMemoryCache" profile is active. Without that profile, neither bean exists.
 */
package com.vmware.endusercatalog.cache.engine.config;

import com.hazelcast.spi.discovery.DiscoveryStrategyFactory;
import com.vmware.endusercatalog.cache.engine.EucCacheEngine;
import com.vmware.endusercatalog.cache.engine.hazelcast.EucHazelcastCache;
import com.vmware.endusercatalog.cache.engine.hazelcast.HazelcastClusterDiscoveryStrategyFactory;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

@Profile("inMemoryCache")
@Configuration
public class CacheConfig {

  @Bean(name = "discoveryStrategyFactory")
  public DiscoveryStrategyFactory createHazelcastDiscoveryStrategyFactory() {
    return new HazelcastClusterDiscoveryStrategyFactory();
  }

  /**
   * Exposed under the name "eucCacheEngine" as the EucCacheEngine implementation.
   */
  @Bean(value = "eucCacheEngine")
  public EucCacheEngine createEucHazelcastCacheEngine() {
    return new EucHazelcastCache();
  }
}
