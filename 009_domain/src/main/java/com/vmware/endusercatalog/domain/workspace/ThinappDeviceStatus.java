/*
 * Three device states, one of which every WorkspaceUserDevice must carry as its status.
 */
package com.vmware.endusercatalog.domain.workspace;

public enum ThinappDeviceStatus {
    ACTIVE, PENDING_DELETE, DELETED
}
