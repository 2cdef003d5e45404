package com.vmware.endusercatalog.cache.client.stats;

/**
 * Active count tracker which is used for tracking client operations.
 */
public interface ActiveCountTrackerMXBean {
    // methods to get tracker attributes
    long getActiveCount();
}
