/*
 * Reports missing branding media as HTTP 404, with the localized message chosen by its message
 * key.
 */
package com.vmware.endusercatalog.api.exception;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.NOT_FOUND)
@MsgKey("branding.mediaNotFound.error")
public class BrandingMediaNotFoundException extends LocalizationParamValueException {

    /**
     * Use when nothing underlying failed; the parameters fill the message.
     */
    public BrandingMediaNotFoundException(Object... params) {
        super(null, params);
    }

    /**
     * Keeps the underlying failure as the cause and passes the message parameters on.
     */
    public BrandingMediaNotFoundException(Throwable cause, Object... params) {
        super(cause, params);
    }
}
