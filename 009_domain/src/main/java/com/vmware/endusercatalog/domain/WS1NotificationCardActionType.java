/*
 * Constants named after HTTP methods. WS1NotificationCardAction maps the JSON type text onto them
 * by exact name.
 */
package com.vmware.endusercatalog.domain;

public enum WS1NotificationCardActionType {
    GET,
    POST,
    PUT,
    TRACE,
    PATCH,
    OPTIONS,
    HEAD,
    DELETE
}
