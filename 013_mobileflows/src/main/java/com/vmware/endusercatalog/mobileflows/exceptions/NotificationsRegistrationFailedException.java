/*
 * Exception for a failed notifications registration, mapped to 500. One constructor has no cause
 * and the other wraps one.
 */
package com.vmware.endusercatalog.mobileflows.exceptions;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.INTERNAL_SERVER_ERROR)
@MsgKey("mobile.flows.notifications.registration.failed")
public class NotificationsRegistrationFailedException extends LocalizationParamValueException {

    public NotificationsRegistrationFailedException(String tenantId, String userId) {
        // Both constructors pass tenant id and then user id, matching the parameter order, so the
        // two forms differ only in the cause.
        super(null, tenantId, userId);
    }

    public NotificationsRegistrationFailedException(Throwable t, String tenantId, String userId) {
        super(t, tenantId, userId);
    }
}
