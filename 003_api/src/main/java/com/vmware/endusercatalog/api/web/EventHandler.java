/*
 * Defines the checks an event handler can apply to an event; both default to true, so an
 * implementation overrides only the checks it needs.
 */
package com.vmware.endusercatalog.api.web;

import com.vmware.endusercatalog.domain.AdapterAttributes;
import com.vmware.endusercatalog.domain.EventContext;
import com.vmware.endusercatalog.domain.UserContext;

public interface EventHandler {

    default boolean isValidEvent(EventContext eventContext) {
        return true;
    }

    default boolean isEventReady(EventContext eventContext,
                                 AdapterAttributes adapterAttributes,
                                 UserContext userContext) {
       return true;
    }
}
