package com.vmware.endusercatalog.utils;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Exception class marker for identification of general problems during composing complicated urls.
 */
@ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
@MsgKey(value = "url.builder.error")
public class UrlBuilderException extends LocalizationParamValueException {
    /**
     * Wraps the failure raised while composing a URL. It is reported as HTTP 500 with the
     * url.builder.error message key.
     */
    public UrlBuilderException(final Throwable throwable) {
        super(throwable);
    }
}
