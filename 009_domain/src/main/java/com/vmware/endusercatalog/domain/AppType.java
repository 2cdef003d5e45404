/*
 * Pairs each app type with its display string, turns strings back into types through a table built
 * at class load, and tells which types can be launched.
 */
package com.vmware.endusercatalog.domain;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum AppType {
    WEB("Web"),
    NATIVE("Native"),
    VIRTUAL("Virtual"),
    ANYAPP("AnyApp"),
    OKTA("Okta");    // App from an Okta app catalog
    private final String name;

    AppType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    private static final Map<String, AppType> APP_TYPES = new HashMap<>();

    static {
        EnumSet<AppType> appTypes  = EnumSet.allOf(AppType.class);
        appTypes.forEach(appType -> APP_TYPES.put(appType.name, appType));
    }

    /**
     * The match is case-sensitive: "Web" gives WEB, but "web" gives null.
     */
    public static AppType getAppType(String name) {
        return APP_TYPES.get(name);
    }

    /**
     * Only NATIVE and null give false.
     */
    public static boolean isLaunchable(AppType appType) {
        return (WEB == appType) || (VIRTUAL == appType) || (ANYAPP == appType) || (OKTA == appType);
    }
}
