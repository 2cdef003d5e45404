/*
 * Named string constants; the private constructor keeps the class from being instantiated.
 * ACTION_KEY_OPEN_IN has the same value as WS1NotificationCardActionKeys.OPEN_IN.
 */
package com.vmware.endusercatalog.domain;

public final class WS1NotificationConstants {
    public static final String APP_NAME = "appName";
    public static final String APP_ID = "appId";
    public static final String APP_TYPE = "appType";
    public static final String ICON_URL = "iconUrl";
    public static final String ACTION_KEY_OPEN_IN = "OPEN_IN";

    private WS1NotificationConstants() {
        // Prevent from initialization
    }
}
