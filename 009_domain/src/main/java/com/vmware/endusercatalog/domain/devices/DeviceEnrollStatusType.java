/*
 * Maps integer enrollment status codes to enum constants through a reverse table filled once at
 * class load from every constant's code. Codes with no constant, such as 12, resolve to UNKNOWN
 * instead of null.
 */
package com.vmware.endusercatalog.domain.devices;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum DeviceEnrollStatusType {
    UNKNOWN(0),
    DISCOVERED(1),
    REGISTERED(2),
    ENROLLINPROGRESS(3),
    ENROLLED(4),
    ENTWIPEPEND(5),
    DEVICEWIPEPEND(6),
    RETIRED(7),
    UNENROLLED(8),
    APPCATALOGONLY(9),
    BLACKLISTED(10),
    PENDINGAGENT(11),
    UNENROLLBYFEEDBACK(13);

    /**
     * Keyed by each constant's numeric code. The static block below fills it once, and after that
     * it is only read by findByEnrollType.
     */
    private static final Map<Integer, DeviceEnrollStatusType>
                DEV_ENROLL_ST_TYPES = new HashMap<Integer, DeviceEnrollStatusType>();

    static {
        EnumSet<DeviceEnrollStatusType> deviceEnrollType = EnumSet.allOf(DeviceEnrollStatusType.class);
        deviceEnrollType.forEach(enrollType -> {
            DEV_ENROLL_ST_TYPES.put(enrollType.type, enrollType);
        });
    }

    private int type;

    DeviceEnrollStatusType(int type) {
        this.type = type;
    }

    public static DeviceEnrollStatusType findByEnrollType(final int enrollType) {
        return DEV_ENROLL_ST_TYPES.getOrDefault(enrollType, UNKNOWN);
    }

    public int getType() {
        return type;
    }

}
