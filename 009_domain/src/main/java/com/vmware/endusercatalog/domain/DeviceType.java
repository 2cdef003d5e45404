/*
 * Device types, each with a display name, plus a rule that picks a user context's device type.
 */
package com.vmware.endusercatalog.domain;

import com.vmware.endusercatalog.domain.toggles.FeatureType;

import java.util.EnumSet;
import java.util.Set;

import org.springframework.util.StringUtils;

public enum DeviceType {

    APPLE("Apple"),
    ANDROID("Android"),
    WINRT("WinRT"),
    WINDOWSPHONE("WindowsPhone"),
    WINDOWSPC("WindowsPC"),
    BROWSER("Browser"),
    APPLEOSX("APPLEOSX");
    
    private final String name;
    public static final Set<DeviceType> ALL_DEVICE_TYPES = EnumSet.allOf(DeviceType.class);

    DeviceType(String name) {
      this.name = name;
    }

    public String getName() {
      return this.name;
    }

    /**
     * Takes the context's type only for a hub app with FAVORITE_NATIVE_APPS on and a non-blank
     * type, otherwise BROWSER; valueOf matches constant names, so windowsPC becomes WINDOWSPC, and
     * an unmatched name throws IllegalArgumentException.
     */
    public static DeviceType resolveDeviceType(UserContext userContext) {
    	String deviceType = userContext.getDeviceType();
    	if (userContext.isHubApp() && userContext.isToggleEnabled(FeatureType.FAVORITE_NATIVE_APPS) && StringUtils.hasText(deviceType)) {
    		return DeviceType.valueOf(deviceType.toUpperCase());
    	}
    	return BROWSER;
    }

}
