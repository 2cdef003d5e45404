/*
 * Holds a device's management type and enrollment status, both required, plus an optional user
 * name and domain, and answers yes/no questions about them. Each check compares the stored enums
 * by identity: MDM with ENROLLED counts as MDM-enrolled, while MDM with REGISTERED does not.
 */
package com.vmware.endusercatalog.domain.devices;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;

public class DeviceMgmtDetails {

    private final DeviceMgmtType deviceMgmtType;
    private final DeviceEnrollStatusType deviceEnrollStatusType;
    private final String userName;
    private final String domain;

    public DeviceMgmtDetails(final String userName,
            final String domain,
            final DeviceMgmtType deviceMgmtType,
            final DeviceEnrollStatusType deviceEnrollStatusType) {

        // Guava checkArgument throws IllegalArgumentException with this message, so a null enum
        // fails here and the checks below never compare against null.
        Preconditions.checkArgument(deviceMgmtType != null ,"Device Mgmt Type  is null.");
        Preconditions.checkArgument(deviceEnrollStatusType != null,"Device enroll status Type  is null.");

        this.userName = userName;
        this.domain = domain;
        this.deviceMgmtType = deviceMgmtType;
        this.deviceEnrollStatusType = deviceEnrollStatusType;
    }
    public DeviceMgmtDetails(final DeviceMgmtType deviceMgmtType, final DeviceEnrollStatusType deviceEnrollStatusType) {

        Preconditions.checkArgument(deviceMgmtType != null ,"Device Mgmt Type  is null.");
        Preconditions.checkArgument(deviceEnrollStatusType != null,"Device enroll status Type  is null.");

        this.deviceMgmtType = deviceMgmtType;
        this.deviceEnrollStatusType = deviceEnrollStatusType;

        // This constructor leaves user name and domain null, so callers of those getters must
        // allow for null.
        this.userName = null;
        this.domain = null;
    }

    public String getUserName() {
        return userName;
    }

    public String getDomain() {
        return domain;
    }

    public DeviceMgmtType getDeviceMgmtType() {
        return deviceMgmtType;
    }

    public DeviceEnrollStatusType getDeviceEnrollStatusType() {
        return deviceEnrollStatusType;
    }

    public boolean isDeviceContainerOrMdmEnrolled() {
        // Guava Predicates.or tries the container test first and the MDM test only if that fails,
        // and either one must be paired with ENROLLED. For example, CONTAINER with ENROLLED
        // returns true, and UNKNOWN with ENROLLED returns false.
        return Predicates.or(this::isContainerManaged, this::isMdmManaged).apply(deviceMgmtType)
                            && isDeviceEnrolled();
    }

    public boolean isDeviceMdmEnrolled() {
        return isMdmManaged(deviceMgmtType) && isDeviceEnrolled();
    }

    /**
     * Public, and it tests its argument rather than the stored field, so any type can be passed
     * in.
     */
    public boolean isContainerManaged(final DeviceMgmtType deviceMgmtType) {
        return deviceMgmtType == DeviceMgmtType.CONTAINER;
    }

    private boolean isMdmManaged(final DeviceMgmtType deviceMgmtType) {
        return deviceMgmtType == DeviceMgmtType.MDM;
    }

    private boolean isDeviceEnrolled() {
        return deviceEnrollStatusType == DeviceEnrollStatusType.ENROLLED;
    }

    public boolean isDeviceBlocked() {
        return deviceEnrollStatusType == DeviceEnrollStatusType.BLACKLISTED;
    }

    public boolean isDeviceStateInvalid() {
        return deviceEnrollStatusType == DeviceEnrollStatusType.ENTWIPEPEND;
    }

}
