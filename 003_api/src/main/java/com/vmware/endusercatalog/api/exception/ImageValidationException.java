/*
 * Rejects an image that fails validation with HTTP 400, with its message taken from the
 * localization key.
 */
package com.vmware.endusercatalog.api.exception;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.BAD_REQUEST)
@MsgKey("image.validation.error")
public class ImageValidationException extends LocalizationParamValueException {

    /**
     * No cause is kept; the parameters describe what failed.
     */
    public ImageValidationException(Object... params) {
        super(null, params);
    }

    /**
     * Keeps the error raised during validation as the cause.
     */
    public ImageValidationException(Throwable cause, Object... params) {
        super(cause, params);
    }
}
