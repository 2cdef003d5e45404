/*
 * String constants for action keys. OPEN_IN has the same value as
 * WS1NotificationConstants.ACTION_KEY_OPEN_IN.
 */
package com.vmware.endusercatalog.domain;

public final class WS1NotificationCardActionKeys {
    public static final String DIRECT = "DIRECT";
    public static final String USER_INPUT = "USER_INPUT";
    public static final String OPEN_IN = "OPEN_IN";
    public static final String INSTALL_APP = "INSTALL_APP";

    private WS1NotificationCardActionKeys() {
        // Prevent from initialization
    }
}
