/*
 * Exception reported as HTTP 502 Bad Gateway, whose message comes from the localized key
 * inapp.clear.beacon.failed, with the constructor's arguments passed on as parameters.
 */
package com.vmware.endusercatalog.api.service;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.BAD_GATEWAY)
@MsgKey("inapp.clear.beacon.failed")
public class ClearBeaconFailedException extends LocalizationParamValueException {
    public ClearBeaconFailedException(Object... args) {
        super(null, args);
    }
}
