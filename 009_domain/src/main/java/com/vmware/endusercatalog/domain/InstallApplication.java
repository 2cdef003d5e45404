/*
 * Request body for installing an app, holding one device id.
 */
package com.vmware.endusercatalog.domain;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class InstallApplication implements Serializable {
  private static final long serialVersionUID = -7384826525981339061L;

  private final String thinappDeviceId;

  /**
   * Jackson passes the JSON property thinappDeviceId here; if it is absent, the field is null.
   */
  @JsonCreator
  public InstallApplication(@JsonProperty("thinappDeviceId") String deviceId) {
    this.thinappDeviceId = deviceId;
  }

  public String getThinappDeviceId() {
    return thinappDeviceId;
  }
}
