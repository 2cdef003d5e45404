/*
 * Wraps a failure inside branding media handling as HTTP 500, with a localized message key.
 */
package com.vmware.endusercatalog.api.exception;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
@MsgKey("branding.media.service.error")
public class BrandingMediaServiceException extends LocalizationParamValueException {

    /**
     * A cause is always required here, so the original failure stays in the stack trace.
     */
    public BrandingMediaServiceException(Throwable cause, Object... params) {
        super(cause, params);
    }
}
