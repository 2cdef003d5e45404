/*
 * Holds the launchable and entitled counts for one app type, built through the nested Builder.
 * Unset counts default to 0 because the fields are primitive longs.
 */
package com.vmware.endusercatalog.api.web.resources;

import com.google.common.base.Preconditions;

import java.io.Serializable;

public class AppTypeInfo implements Serializable {
  private static final long serialVersionUID = -3916044381263488637L;
  private final long launchableCount;
  private final long entitledCount;

  /**
   * A null builder throws IllegalArgumentException. The two counts are copied, so later builder
   * changes do not affect this object.
   */
  public AppTypeInfo(Builder builder) {
    Preconditions.checkArgument(builder != null, "Builder cannot be null");

    this.launchableCount = builder.launchableCount;
    this.entitledCount = builder.entitledCount;
  }

  public long getLaunchableCount() {
    return launchableCount;
  }

  public long getEntitledCount() {
    return entitledCount;
  }

  public static class Builder {
    long launchableCount;
    long entitledCount;

    public Builder setLaunchableCount(long launchableCount) {
      this.launchableCount = launchableCount;
      return this;
    }

    public Builder setEntitledCount(long entitledCount) {
      this.entitledCount = entitledCount;
      return this;
    }
    public AppTypeInfo build() {
      return new AppTypeInfo(this);
    }
  }
}
