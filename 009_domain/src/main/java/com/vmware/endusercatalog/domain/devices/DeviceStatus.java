/*
 * Lists device enrollment outcomes, from full or container enrollment to blacklisting, missing
 * entitlement and several error kinds.
 */
package com.vmware.endusercatalog.domain.devices;

public enum DeviceStatus {
    MDM_DEVICE_FULLY_ENROLLED,
    MDM_DEVICE_CONTAINER_ENROLLED,
    MDM_DEVICE_NOT_ENROLLED,
    MDM_DEVICE_CONF_ERROR,
    MDM_DEVICE_COMM_ERROR,
    MDM_DEVICE_INPUT_ERROR,
    MDM_DEVICE_BLACKLISTED,
    MDM_DEVICE_NO_ENTITLE,
    MDM_ERROR
}
