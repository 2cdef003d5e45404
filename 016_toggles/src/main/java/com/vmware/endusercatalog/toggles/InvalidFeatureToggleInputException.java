package com.vmware.endusercatalog.toggles;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Indicates that the input contains feature toggles which are not
 * defined at system level.
 */
@ResponseStatus(HttpStatus.BAD_REQUEST)
@MsgKey("feature.toggle.input.invalid")
public class InvalidFeatureToggleInputException extends LocalizationParamValueException {

    /**
     * Callers pass the tenant ID; thrown for non-system tenants whose input names feature types
     * absent from the system toggles.
     */
    public InvalidFeatureToggleInputException(Object... params) {
        super(null, params);
    }
}
