package com.vmware.endusercatalog.toggles;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Indicates that the system feature toggle configuration is not
 * a valid JSON array.
 */
@ResponseStatus(HttpStatus.BAD_REQUEST)
@MsgKey("system.feature.toggle.input.invalid")
public class InvalidSystemFeatureToggleInputException extends LocalizationParamValueException {

    /**
     * Thrown without parameters when the default config file parses to null or to a JSON value
     * that is not an array.
     */
    public InvalidSystemFeatureToggleInputException(Object... params) {
        super(null, params);
    }
}
