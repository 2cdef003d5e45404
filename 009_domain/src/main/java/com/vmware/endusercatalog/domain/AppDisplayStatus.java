package com.vmware.endusercatalog.domain;

/**
 * Status of the App that determines if the App should be displayed as NEW in Grid or List view of a Category
 */
public enum AppDisplayStatus {
    LAUNCHED,
    NEW;

    /**
     * Returns true if App is new and not launched. False for Others.
     */
    public static boolean isAppNew(AppDisplayStatus displayStatus) {
        return displayStatus == AppDisplayStatus.NEW;
    }
}
