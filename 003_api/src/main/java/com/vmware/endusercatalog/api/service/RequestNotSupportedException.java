/*
 * Rejects an unsupported request with HTTP 400 and message key request.not.supported; the
 * constructor takes no arguments and passes a null cause to its base.
 */
package com.vmware.endusercatalog.api.service;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.BAD_REQUEST)
@MsgKey("request.not.supported")
public class RequestNotSupportedException extends LocalizationParamValueException {

    public RequestNotSupportedException() {
        super(null);
    }
}
