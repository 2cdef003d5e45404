/*
 * Holds app counts per app type (web, view, DaaS, ThinApp, Citrix, password vault, non-PV any,
 * bookmarked, native), filled through the nested Builder. The builder's setters each store one
 * AppTypeInfo and return the builder for chaining. build() then copies all nine values into final
 * fields, so the result does not change if the builder is modified later. Any type that is never
 * set stays null in the result.
 */
package com.vmware.endusercatalog.api.web.resources;

import com.google.common.base.Preconditions;

import java.io.Serializable;

/**
 * Web resource containing app info per app type.
 */
public class AppInfo  implements Serializable {

  private static final long serialVersionUID = 3332873479345487809L;

  /**
   * Each field may be null when its builder setter was never called.
   */
  private final AppTypeInfo webapps;
  private final AppTypeInfo viewResources;
  private final AppTypeInfo daasResources;
  private final AppTypeInfo thinapps;
  private final AppTypeInfo citrixResources;
  private final AppTypeInfo pvapps;
  private final AppTypeInfo nonPVAnyApps;
  private final AppTypeInfo bookmarkedApps;
  private final AppTypeInfo nativeApps;

  /**
   * A null builder fails Preconditions.checkArgument with an IllegalArgumentException. The values
   * are copied once here, and the builder is not kept.
   */
  public AppInfo(Builder builder) {
    Preconditions.checkArgument(builder != null, "Builder cannot be null");

    this.webapps = builder.webapps;
    this.viewResources = builder.viewResources;
    this.daasResources = builder.daasResources;
    this.thinapps = builder.thinapps;
    this.citrixResources = builder.citrixResources;
    this.pvapps = builder.pvapps;
    this.nonPVAnyApps = builder.nonPVAnyApps;
    this.bookmarkedApps = builder.bookmarkedApps;
    this.nativeApps = builder.nativeApps;

  }

  public AppTypeInfo getWebapps() {
    return webapps;
  }

  public AppTypeInfo getNativeApps() {
    return nativeApps;
  }

  public AppTypeInfo getViewResources() {
    return viewResources;
  }

  public AppTypeInfo getDaasResources() {
    return daasResources;
  }

  public AppTypeInfo getThinapps() {
    return thinapps;
  }

  public AppTypeInfo getCitrixResources() {
    return citrixResources;
  }

  public AppTypeInfo getPvapps() {
    return pvapps;
  }

  public AppTypeInfo getNonPVAnyApps() {
    return nonPVAnyApps;
  }

  public AppTypeInfo getBookmarkedApps() {
    return bookmarkedApps;
  }


  /**
   * Fields are package-private and start as null. One builder can produce several AppInfo objects,
   * each a snapshot of the values at its build() call.
   */
  public static class Builder {
    AppTypeInfo webapps;
    AppTypeInfo viewResources;
    AppTypeInfo daasResources;
    AppTypeInfo thinapps;
    AppTypeInfo citrixResources;
    AppTypeInfo pvapps;
    AppTypeInfo nonPVAnyApps;
    AppTypeInfo bookmarkedApps;
    AppTypeInfo nativeApps;

    public Builder setWebapps(AppTypeInfo webapps) {
      this.webapps = webapps;
      return this;
    }

    public Builder setNativeApps(AppTypeInfo nativeApps){
      this.nativeApps = nativeApps;
      return this;
    }

    public Builder setViewResources(AppTypeInfo viewResources) {
      this.viewResources = viewResources;
      return this;
    }

    public Builder setDaasResources(AppTypeInfo daasResources) {
      this.daasResources = daasResources;
      return this;
    }

    public Builder setThinapps(AppTypeInfo thinapps) {
      this.thinapps = thinapps;
      return this;
    }

    public Builder setCitrixResources(AppTypeInfo citrixResources) {
      this.citrixResources = citrixResources;
      return this;
    }

    public Builder setPvapps(AppTypeInfo pvapps) {
      this.pvapps = pvapps;
      return this;
    }

    /**
     * Fills nonPVAnyApps, which getNonPVAnyApps exposes, despite the different capitalization of
     * the setter name.
     */
    public Builder setNonPvAnyapps(AppTypeInfo anyapps) {
      this.nonPVAnyApps = anyapps;
      return this;
    }

    public Builder setBookmarkedapps(AppTypeInfo bookmarkedApps) {
      this.bookmarkedApps = bookmarkedApps;
      return this;
    }

    /**
     * Passes this builder to the public constructor, which does the null check and the copying.
     */
    public AppInfo build() {
      return new AppInfo(this);
    }
  }
}
