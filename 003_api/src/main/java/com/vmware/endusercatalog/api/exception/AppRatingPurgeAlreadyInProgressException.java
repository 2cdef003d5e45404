/*
 * Marks a purge of app ratings as rejected because another purge is still running; Spring answers
 * it with HTTP 409 Conflict.
 */
package com.vmware.endusercatalog.api.exception;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.CONFLICT)
@MsgKey("appRating.delete.under.processing.error")
public class AppRatingPurgeAlreadyInProgressException extends LocalizationParamValueException {

    public AppRatingPurgeAlreadyInProgressException(Object... args) {
        // Has no cause; the arguments go to the superclass as message parameters.
        super(null, args);
    }

}
