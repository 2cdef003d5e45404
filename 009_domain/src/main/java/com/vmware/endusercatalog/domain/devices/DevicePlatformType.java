/*
 * Lists device platforms, each with an integer code, a display name and an optional broader
 * DeviceType, and looks them up by code through a table filled once at class load. Several
 * platforms share one DeviceType: APPLE, APPLEOSX and APPLETV all map to DeviceType.APPLE.
 * Platforms such as SYMBIAN map to null.
 */
package com.vmware.endusercatalog.domain.devices;

import com.vmware.endusercatalog.domain.DeviceType;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum DevicePlatformType {
    WINDOWSMOBILE(1,"Windows Mobile", DeviceType.WINDOWSPHONE),
    APPLE(2, "Apple",DeviceType.APPLE),
    /**
     * A null DeviceType here means getDeviceType returns null for this platform, so callers must
     * check for it.
     */
    BLACKBERRY(3,"Blackberry", null),
    SYMBIAN(4,"Symbian", null),
    ANDROID(5,"Android",DeviceType.ANDROID),
    ATHENA(6,"Athena", null),
    MOTOROLA(7,"Motorola", null),
    WINDOWSPHONE(8,"Windows Phone",DeviceType.WINDOWSPHONE),
    WINDOWSPC(9,"Windows PC",DeviceType.WINDOWSPC),
    APPLEOSX(10,"OS X",DeviceType.APPLE),
    WINDOWSPHONE8(11,"Windows Phone 8",DeviceType.WINDOWSPHONE),
    WINRT(12,"Windows Runtime",DeviceType.WINRT),
    BLACKBERRY10(13,"Blackberry10", null),
    APPLETV(14,"Apple TV",DeviceType.APPLE),
    QNX(15,"QNX", null),
    CHROMEBOOK(16,"Chromebook", null),
    TIZEN(17,"Tizen", null),
    UNKNOWN(18,"Unknown",null);

    private final int platformType;
    private final String name;
    private final DeviceType deviceType;

    private static final Map<Integer, DevicePlatformType> DEVICE_PLATFORM_TYPES = new HashMap<Integer, DevicePlatformType>();

    static {
        EnumSet<DevicePlatformType> devicePlatformTypes = EnumSet.allOf(DevicePlatformType.class);
        devicePlatformTypes.forEach(devicePlatformType -> {
            DEVICE_PLATFORM_TYPES.put(devicePlatformType.getPlatformType(), devicePlatformType);
        });
    }

    DevicePlatformType(int platformType, String name, DeviceType deviceType) {
        this.platformType = platformType;
        this.name = name;
        this.deviceType = deviceType;
    }

    public int getPlatformType() {
        return platformType;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }
    public String getName() {
        return name;
    }

    public static DevicePlatformType getDevicePlatformType(int platformType) {
        // Unlike the lookups in the other enums, a code with no constant, such as 0 or 19, returns
        // null rather than UNKNOWN.
        return DEVICE_PLATFORM_TYPES.get(platformType);
    }
}
