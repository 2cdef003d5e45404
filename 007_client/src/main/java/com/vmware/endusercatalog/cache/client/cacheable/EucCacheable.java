package com.vmware.endusercatalog.cache.client.cacheable;

/**
 * Contract for a cache entry: its stored JSON form, the unwrapped payload, and an expiry in epoch
 * milliseconds.
 */
public interface EucCacheable {
    /* The JSON form of this entry, as it is to be stored in the cache.
     */
    byte[] getJsonifiedDataToCache();

    /*
     * The data, which is wrapped by the EucCacheable needs to retrieved
     * */
    byte[] getDecodedAndDecompressedCachedData();

    /* Provides a programmatic means of validating a cache entry and
       if it is currently has expired or anywhere close to expiry.
       If the current isCacheExpiryWithinAMinute is within a minute then return true, else false
    */
    boolean isCacheExpiryWithinAMinute();

    long getCacheExpiryTime();
}
