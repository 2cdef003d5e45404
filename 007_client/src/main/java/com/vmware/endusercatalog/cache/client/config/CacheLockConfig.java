/*
 * Holds the lock timing values that CacheClientConfig passes into both cache clients. In Spring,
 * each value comes from a property with a default, and Lombok generates the getters. Outside
 * Spring, the nested Builder creates instances through the private all-args constructor; any value
 * not set on it stays 0.
 */
package com.vmware.endusercatalog.cache.client.config;

import com.google.common.annotations.VisibleForTesting;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

@Getter
@Configuration
@NoArgsConstructor
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class CacheLockConfig {

  /**
   * After this many seconds (default 30), a memcached lock is released automatically even if its
   * holder never frees it.
   */
  @Value("${euc.aws.elasticache.auto.release.lock.after.seconds:30}")
  private int awsMemcacheAutoLockReleaseAfterInSeconds;

  /**
   * This is the pause in milliseconds (default 100) between attempts to acquire a memcached lock.
   */
  @Value("${euc.aws.elasticache.acquire.lock.retry.millis:100}")
  private int awsMemcacheRetryAfterMillsToAcquireLock;

  /**
   * The default of 3600 seconds gives tryLock one hour; this value is passed to both clients.
   */
  @Value("${euc.cache.tryLock.timeout.seconds:3600}")
  private int cacheTryLockTimeoutInSeconds;

  /**
   * The default of 1800 seconds is 30 minutes; in this code only the memcached client receives it.
   */
  @Value("${euc.cache.refresh.lock.timeout.seconds:1800}")
  private int refreshLockTimeoutInSeconds;

  public static Builder builder() {
    return new Builder();
  }

  @VisibleForTesting
  public static class Builder {

    private int awsMemcacheAutoLockReleaseAfterInSeconds;
    private int awsMemcacheRetryAfterMillsToAcquireLock;
    private int cacheTryLockTimeoutInSeconds;
    private int refreshLockTimeoutInSeconds;

    public Builder awsMemcacheAutoLockReleaseAfterInSeconds(int awsMemcacheAutoLockReleaseAfterInSeconds) {
      this.awsMemcacheAutoLockReleaseAfterInSeconds = awsMemcacheAutoLockReleaseAfterInSeconds;
      return this;
    }

    public Builder awsMemcacheRetryAfterMillsToAcquireLock(int awsMemcacheRetryAfterMillsToAcquireLock) {
      this.awsMemcacheRetryAfterMillsToAcquireLock = awsMemcacheRetryAfterMillsToAcquireLock;
      return this;
    }

    public Builder cacheTryLockTimeoutInSeconds(int cacheTryLockTimeoutInSeconds) {
      this.cacheTryLockTimeoutInSeconds = cacheTryLockTimeoutInSeconds;
      return this;
    }

    public Builder refreshLockTimeoutInSeconds(int refreshLockTimeoutInSeconds) {
      this.refreshLockTimeoutInSeconds = refreshLockTimeoutInSeconds;
      return this;
    }

    public CacheLockConfig build() {
      // The Lombok all-args constructor takes its parameters in field declaration order. Because
      // all four are ints, reordering the fields would silently swap values instead of failing to
      // compile.
      return new CacheLockConfig(awsMemcacheAutoLockReleaseAfterInSeconds,
          awsMemcacheRetryAfterMillsToAcquireLock, cacheTryLockTimeoutInSeconds, refreshLockTimeoutInSeconds);
    }

    @Override
    public String toString() {
      // This lists the builder's pending values, which makes tests that build configs easier to
      // diagnose.
      return "CacheLockConfig.Builder(awsMemcacheAutoLockReleaseAfterInSeconds="
          + awsMemcacheAutoLockReleaseAfterInSeconds + ", awsMemcacheRetryAfterMillsToAcquireLock="
          + awsMemcacheRetryAfterMillsToAcquireLock + ", cacheTryLockTimeoutInSeconds="
          + cacheTryLockTimeoutInSeconds + ", refreshLockTimeoutInSeconds=" + refreshLockTimeoutInSeconds
          + ")";
    }
  }
}
