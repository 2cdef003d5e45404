/*
 * Result of a notification read request: success, not found or error.
 */
package com.vmware.endusercatalog.domain;

public enum NotificationReadStatus {
  SUCCESS,
  NOT_FOUND,
  ERROR;
}
