/*
 * Exception mapped to HTTP 500 with the unexpected-error message key, carrying optional message
 * arguments and an optional cause.
 */
package com.vmware.endusercatalog.api.web;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@SuppressWarnings("serial")
@ResponseStatus(value = HttpStatus.INTERNAL_SERVER_ERROR)
@MsgKey("server.unexpected.error")
public class UriRedirectException extends LocalizationParamValueException {
    public UriRedirectException(Object... args) {
        // Passes a null cause, so only the message arguments reach the localization base class.
        super(null, args);
    }

    public UriRedirectException(Throwable throwable, Object... args) {
        super(throwable, args);
    }
}
