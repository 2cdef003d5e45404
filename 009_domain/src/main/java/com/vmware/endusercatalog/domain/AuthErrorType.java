package com.vmware.endusercatalog.domain;

/**
 * MDM authentication error types that are reported to clients.
 */
public enum AuthErrorType {
    MDM_DEVICE_ENTER_WIPE_PEND,
    MDM_DEVICE_CONFIG_ERR,
    MDM_CONFIG_ERR,
    MDM_SERVER_ERR,
    MDM_USER_MISMATCH_ERR,
    MDM_UNHANDLED_COMM_ERR,
    MDM_UNHANDLED_AUTH_ERR,
    MDM_GROUP_ID_COMM_ERR;

    // every type except MDM_DEVICE_CONFIG_ERR counts as a communication error
    public boolean isMdmCommError() {
        // MDM_CONFIG_ERR and MDM_SERVER_ERR also return true here.
        return (this != MDM_DEVICE_CONFIG_ERR);
    }
}
