/*
 * Signals an invalid customization status in a request, answered with HTTP 400 and a localized
 * message.
 */
package com.vmware.endusercatalog.api.exception;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.BAD_REQUEST)
@MsgKey("console.customizationStatus.badRequest")
public class CustomizationStatusBadRequestException extends LocalizationParamValueException {

    public CustomizationStatusBadRequestException(Object... args) {
        // No cause is kept; the arguments become the message's parameters.
        super(null, args);
    }

}
