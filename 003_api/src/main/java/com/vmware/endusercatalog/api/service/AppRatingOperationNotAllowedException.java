/*
 * Rejects a blocked app rating operation with HTTP 403, using the localisation key on the class
 * for its message and filling it with the given parameters.
 */
package com.vmware.endusercatalog.api.service;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@MsgKey("app.rating.operation.blocked")
@ResponseStatus(HttpStatus.FORBIDDEN)
public class AppRatingOperationNotAllowedException extends LocalizationParamValueException {

    public AppRatingOperationNotAllowedException(Throwable throwable, Object... accessParams) {
        super(throwable, accessParams);
    }

    public AppRatingOperationNotAllowedException(Object... accessParams) {
        // Passes a null cause, for callers that have no underlying exception.
        this(null, accessParams);
    }
}
