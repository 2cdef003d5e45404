/*
 * Exception that wraps a cause; Spring MVC answers with HTTP 500 when it escapes a handler, per
 * the ResponseStatus annotation.
 */
package com.vmware.endusercatalog.utils;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
public class RequestEntitySerializationException extends LocalizationParamValueException {
    public RequestEntitySerializationException(final Throwable cause) {
        super(cause);
    }
}
