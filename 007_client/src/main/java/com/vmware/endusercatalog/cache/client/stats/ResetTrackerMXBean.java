package com.vmware.endusercatalog.cache.client.stats;

/**
 * This interface extends {@link ActiveCountTrackerMXBean} interface to add reset counter operation.
 */
public interface ResetTrackerMXBean extends ActiveCountTrackerMXBean {
    // methods to perform tracker operations
    void resetCounter();
}
