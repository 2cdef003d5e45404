package com.vmware.endusercatalog.toggles;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Indicates that a feature toggle set contains the same feature
 * both enabled and disabled.
 */
@ResponseStatus(HttpStatus.BAD_REQUEST)
@MsgKey("feature.toggle.set.invalid")
public class InvalidFeatureConfigurationException extends LocalizationParamValueException {

    /**
     * Callers pass the tenant ID, or the system tenant ID for a config file, whose toggle set
     * names a feature both enabled and disabled.
     */
    public InvalidFeatureConfigurationException(Object... params) {
        super(null, params);
    }
}
