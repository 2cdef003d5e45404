package com.vmware.endusercatalog.repositories;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Exception thrown when an Object Storage Service operation fails due to a bad request.
 */
@ResponseStatus(HttpStatus.BAD_REQUEST)
@MsgKey("object.badrequest.error")
public class ObjectContentBadRequestException extends LocalizationParamValueException {
    public ObjectContentBadRequestException(Throwable cause, Object... params) {
        // Answered as HTTP 400. The cause and the params are passed on unchanged for localizing
        // the "object.badrequest.error" message.
        super(cause, params);
    }
}
