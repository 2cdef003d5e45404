/*
 * Registration states an approval connector reports through its status field.
 */
package com.vmware.endusercatalog.mobileflows.domain;

public enum EndUserApprovalConnectorStatus {
    REGISTERED,
    UNREGISTERED,
    IN_PROGRESS,
    PENDING_USER_ACTION,
    UNKNOWN
}
