/*
 * Cache engine contract: a Spring bean that can be destroyed on shutdown and that reports actuator
 * health.
 */
package com.vmware.endusercatalog.cache.engine;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.boot.actuate.health.HealthIndicator;

public interface EucCacheEngine extends DisposableBean, HealthIndicator {
}
