/*
 * Pairs an app's ordering with its user-facing details, both required and fixed at construction,
 * and carries three flags that callers set afterwards through setters. Because it is Serializable,
 * both wrapped objects must be serializable too, or Java serialization fails.
 */
package com.vmware.endusercatalog.domain;

import com.google.common.base.Preconditions;

import java.io.Serializable;

public class AdapterAppDetailsWrapper implements Serializable {
  /**
   * Changing this value makes previously serialized instances fail to deserialize.
   */
  private static final long serialVersionUID = 1531253747846823463L;
  private final AppOrdering appOrdering;
  private final UserAppDetailsWrapper userAppDetailsWrapper;

  /**
   * These flags start false and change only through their setters, so instances are not fully
   * immutable.
   */
  private boolean isThinAppPackage;
  private boolean isThinApp;
  private boolean isMdmWebApp;

  public AdapterAppDetailsWrapper(AppOrdering appOrdering, UserAppDetailsWrapper userAppDetailsWrapper) {
    Preconditions.checkArgument(appOrdering != null, "App Ordering can't be null");
    Preconditions.checkArgument(userAppDetailsWrapper != null, "User details can't be null");
    this.appOrdering = appOrdering;
    this.userAppDetailsWrapper = userAppDetailsWrapper;
  }

  public AppOrdering getAppOrdering() {
    return appOrdering;
  }

  public UserAppDetailsWrapper getUserAppDetailsWrapper() {
    return userAppDetailsWrapper;
  }

  public boolean isThinAppPackage() {
    return isThinAppPackage;
  }

  public void setThinAppPackage(boolean thinAppPackage) {
    isThinAppPackage = thinAppPackage;
  }

  public boolean isThinApp() {
    return isThinApp;
  }

  public void setThinApp(boolean thinApp) {
    isThinApp = thinApp;
  }

  public boolean isMdmWebApp() {
    return isMdmWebApp;
  }

  public void setMdmWebApp(boolean mdmWebApp) {
    isMdmWebApp = mdmWebApp;
  }
}
