/*
 * The three status values a customization can carry.
 */
package com.vmware.endusercatalog.domain;

public enum CustomizationStatus {
   ENABLED, DISABLED, NEW
}
