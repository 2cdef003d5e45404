/*
 * Wraps failures raised through the caching aspects' advice and reports them as HTTP 500, with the
 * message taken from the localisation key on the class.
 */
package com.vmware.endusercatalog.api.service;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@MsgKey("cache.aspect.error")
@ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
public class AspectProcessingException extends LocalizationParamValueException {
    public AspectProcessingException(Throwable throwable) {
        super(throwable);
    }
}
