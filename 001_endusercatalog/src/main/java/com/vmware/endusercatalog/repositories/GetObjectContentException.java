package com.vmware.endusercatalog.repositories;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Exception thrown when an error occurred during a GET file operation in Object Storage Service.
 */
@ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
@MsgKey("get.object.error")
public class GetObjectContentException extends LocalizationParamValueException {
    public GetObjectContentException(Throwable cause, Object... params) {
        // Answered as HTTP 500. The cause and the params are passed on unchanged for localizing
        // the "get.object.error" message.
        super(cause, params);
    }
}
