/*
 * Two-value status telling whether a component is up or down.
 */
package com.vmware.endusercatalog.domain;

public enum HealthStatus {
  UP,
  DOWN
}
