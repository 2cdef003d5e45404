/*
 * Carries the outcome of an app install request: a fixed install status plus optional redirect,
 * message, EULA content id, launch and privacy URLs, and per-device activation states. Only the
 * status is checked, and a null status fails with IllegalArgumentException. The other fields stay
 * null until their setters run.
 */
package com.vmware.endusercatalog.domain;

import com.google.common.base.Preconditions;
import com.vmware.endusercatalog.domain.workspace.ThinappDeviceActivationState;

import java.util.Map;

/** Encapsulates the result of an app installation */
public class InstallAppDetails {
  private final InstallStatus status;
  private String redirectUrl;
  private String message;
  private String eulaContentId;
  private String launchUrl;
  private String privacyUrl;
  /**
   * Package-private rather than private, so other classes in this package can read or assign it
   * directly.
   */
  Map<String, ThinappDeviceActivationState> thinappDeviceActivations;

  public InstallAppDetails(InstallStatus status) {
    Preconditions.checkArgument(status != null, "Install status is null");
    this.status = status;
  }

  public InstallAppDetails(InstallStatus status, String launchUrl) {
    this(status);
    this.launchUrl = launchUrl;
  }

  public InstallStatus getStatus() {
    return status;
  }

  public String getRedirectUrl() {
    return redirectUrl;
  }

  public String getMessage() {
    return message;
  }

  public String getEulaContentId() {
    return eulaContentId;
  }

  public void setMessage(String message) {
    // A null message is stored as an empty string, so getMessage returns null only if this setter
    // was never called; redirectUrl below behaves the same way.
    this.message = message == null ? "" : message;
  }

  public void setRedirectUrl(String redirectUrl) {
    this.redirectUrl = redirectUrl == null ? "" : redirectUrl;
  }

  public void setEulaContentId(String eulaContentId) {
    // Unlike message and redirectUrl, a null here is kept as null.
    this.eulaContentId = eulaContentId;
  }

  public String getLaunchUrl() {
    return launchUrl;
  }

  public void setLaunchUrl(String launchUrl) {
    this.launchUrl = launchUrl;
  }

  public String getPrivacyUrl() {
    return privacyUrl;
  }

  public void setPrivacyUrl(String privacyUrl) {
    this.privacyUrl = privacyUrl;
  }

  public Map<String, ThinappDeviceActivationState> getThinappDeviceActivations() {
    return thinappDeviceActivations;
  }

  public void setThinappDeviceActivations(Map<String, ThinappDeviceActivationState> thinappDeviceActivations) {
    this.thinappDeviceActivations = thinappDeviceActivations;
  }
}
