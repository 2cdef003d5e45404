/*
 * Read states READ and UNREAD, plus ANY as a third constant.
 */
package com.vmware.endusercatalog.domain;

public enum WS1NotificationReadState {
    ANY,
    READ,
    UNREAD
}
