package com.vmware.endusercatalog.domain;

public enum InstallStatus {
  REDIRECT_FOR_ACTIVATE,

  /** Represents a app failed compliance check */
  FAILED_COMPLIANCE_CHECK,

  ACCEPT_EULA,

  /** Request processing */
  PROCESSING,

  ACTIVATED,

  NOT_ACTIVATED,

  ACTIVATION_IN_PROGRESS,

  /** Redirect the request to enroll the device first */
  REDIRECT_FOR_ENROLL,

  /** App is reinstalled */
  REINSTALL,

  /** VPP (volume purchase program) acceptance */
  VPP_ACCEPT,

  UPDATE,

  /** Activation of the app has been requested */
  ACTIVATION_REQUESTED,

  /** Activation of the app failed */
  ACTIVATION_FAILED,

  MANAGED_APPS_ACTIVATED,

  DEACTIVATION_REQUESTED,

  DEACTIVATION_IN_PROGRESS,

  DEACTIVATION_FAILED,

  DEACTIVATED;

  /**
   * In-flight PROCESSING and ACTIVATION_IN_PROGRESS count as success alongside ACTIVATED. A null
   * status returns false.
   */
  public static boolean isAppInstallSuccessful(InstallStatus installStatus) {
    return installStatus == ACTIVATED
        || installStatus == PROCESSING
        || installStatus == ACTIVATION_IN_PROGRESS;
  }

  /**
   * Stricter than isAppInstallSuccessful: MANAGED_APPS_ACTIVATED does not count.
   */
  public static boolean isAppInstalled(InstallStatus installStatus) {
    return installStatus == ACTIVATED;
  }
}
