/*
 * Localized error for a request that lacks a suite access token; Spring answers it with 400 Bad
 * Request.
 */
package com.vmware.endusercatalog.api.web;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.BAD_REQUEST)
@MsgKey("suite.token.not.found")
public class AccessTokenNotFoundException extends LocalizationParamValueException {

    public AccessTokenNotFoundException() {
        // Passes null as the localization parameter value, so the message comes from the key
        // alone.
        super(null);
    }

}
