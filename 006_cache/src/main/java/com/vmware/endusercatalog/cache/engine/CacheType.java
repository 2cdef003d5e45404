/*
 * Lists the two kinds of cache: IN_MEMORY and DISTRIBUTED.
 */
package com.vmware.endusercatalog.cache.engine;

public enum CacheType {
  IN_MEMORY, DISTRIBUTED
}
