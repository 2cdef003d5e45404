/*
 * Kinds of event an action field can name, matched by exact constant name.
 */
package com.vmware.endusercatalog.domain;

public enum EventType {
    INSTALL,
    MDM_ENROLLED,
    LAUNCH_APP,
    SHOW_ACTION_CARD,
    NATIVE_APP_INSTALLED
}
