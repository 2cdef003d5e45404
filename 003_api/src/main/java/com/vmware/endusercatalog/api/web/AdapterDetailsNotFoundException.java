/*
 * Localized error raised when adapter details cannot be resolved for a request; Spring answers it
 * with 404 Not Found.
 */
package com.vmware.endusercatalog.api.web;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.NOT_FOUND)
@MsgKey("adapters.details.not.found")
public class AdapterDetailsNotFoundException extends LocalizationParamValueException {

    public AdapterDetailsNotFoundException() {
        // Passes null as the localization parameter value, so the message comes from the key
        // alone.
        super(null);
    }

}
