/*
 * Declares a JMX MXBean interface that exposes one read-only count.
 */
package com.vmware.endusercatalog.cache.engine.stats;

public interface CacheActiveCountTrackerMXBean {
    /**
     * Under JMX naming rules, this getter becomes the ActiveCount attribute.
     */
    public long getActiveCount();
}
