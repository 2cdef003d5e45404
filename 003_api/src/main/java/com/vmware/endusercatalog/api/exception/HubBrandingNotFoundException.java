/*
 * Reports missing hub branding as HTTP 404, with its text looked up by the message key.
 */
package com.vmware.endusercatalog.api.exception;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.NOT_FOUND)
@MsgKey("hubBranding.notFound.error")
public class HubBrandingNotFoundException extends LocalizationParamValueException {

    /**
     * Use when no underlying error exists; the parameters fill the message.
     */
    public HubBrandingNotFoundException(Object... params) {
        super(null, params);
    }

    /**
     * Keeps the lower-level failure as the cause alongside the message parameters.
     */
    public HubBrandingNotFoundException(Throwable cause, Object... params) {
        super(cause, params);
    }

}
