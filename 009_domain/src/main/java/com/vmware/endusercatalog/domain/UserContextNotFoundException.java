/*
 * Signals that a request has no user context. Spring answers with HTTP 401 because of
 * ResponseStatus, and the error text comes from the localization key "userContext.missing".
 */
package com.vmware.endusercatalog.domain;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Thrown when no user context is available for the request.
 */
@ResponseStatus(HttpStatus.UNAUTHORIZED)
@MsgKey("userContext.missing")
public class UserContextNotFoundException extends LocalizationParamValueException {

    public UserContextNotFoundException(final String message) {
        // The given message is wrapped as the only element of the parameter array for the
        // localized text; the first base-class argument is passed as null.
        super(null, new Object[]{message});
    }
}
