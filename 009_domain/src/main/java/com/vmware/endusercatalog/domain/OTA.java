/*
 * Immutable wrapper around a single OTA string.
 */
package com.vmware.endusercatalog.domain;

/**
 * Represents OTA attribute
 */
public class OTA {
  private final String ota;

  public OTA(String ota) {
    this.ota = ota;
  }

  public String getOta() {
    return ota;
  }
}
