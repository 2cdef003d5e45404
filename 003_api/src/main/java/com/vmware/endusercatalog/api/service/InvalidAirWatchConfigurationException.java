/*
 * Reports an invalid AirWatch configuration as HTTP 400 under message key
 * airwatch.configuration.invalid. Both constructors forward the given args to the localized
 * exception base, and the form without a cause passes null as the cause.
 */
package com.vmware.endusercatalog.api.service;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.BAD_REQUEST)
@MsgKey("airwatch.configuration.invalid")
public class InvalidAirWatchConfigurationException extends LocalizationParamValueException {

    public InvalidAirWatchConfigurationException(Object... args) {
        super(null, args);
    }

    public InvalidAirWatchConfigurationException(Throwable exception, Object... args) {
        super(exception, args);
    }
}
