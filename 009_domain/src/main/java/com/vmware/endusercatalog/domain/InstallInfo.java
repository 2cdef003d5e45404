/*
 * Mutable, serializable pair of an install message and an install status.
 */
package com.vmware.endusercatalog.domain;

import java.io.Serializable;

/**
 * Install message and status of an application.
 */
public class InstallInfo implements Serializable {
  private static final long serialVersionUID = -1517653572598987540L;

  private String installMessage;
  /**
   * Neither setter checks its input, so both fields may be null.
   */
  private InstallStatus installStatus;

  public String getInstallMessage() {
    return installMessage;
  }

  public void setInstallMessage(String installMessage) {
    this.installMessage = installMessage;
  }

  public InstallStatus getInstallStatus() {
    return installStatus;
  }

  public void setInstallStatus(InstallStatus installStatus) {
    this.installStatus = installStatus;
  }
}
