/*
 * Maps integer management type codes to UNKNOWN, MDM or CONTAINER through a table filled once at
 * class load. Any code without a constant, such as 3 or -1, resolves to UNKNOWN rather than null.
 */
package com.vmware.endusercatalog.domain.devices;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum DeviceMgmtType {
    UNKNOWN(0),
    MDM(1),
    CONTAINER(2);

    private static final Map<Integer, DeviceMgmtType> DEV_MGMT_TYPES = new HashMap<Integer, DeviceMgmtType>();

    static {
        EnumSet<DeviceMgmtType> devMgmtType = EnumSet.allOf(DeviceMgmtType.class);
        devMgmtType.forEach(mgmtType -> {
            DEV_MGMT_TYPES.put(mgmtType.type, mgmtType);
        });
    }

    private int type;

    DeviceMgmtType(int type) {
        this.type = type;
    }

    public static DeviceMgmtType findByDeviceMgmtType(final int mgmtType) {
        return DEV_MGMT_TYPES.getOrDefault(mgmtType, UNKNOWN);
    }

    public int getType() {
        return type;
    }
}
