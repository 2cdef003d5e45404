package com.vmware.endusercatalog.toggles;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Indicates that the tenant's feature toggle state does not match
 * the state of the same feature in the configuration.
 */
@ResponseStatus(HttpStatus.CONFLICT)
@MsgKey("feature.toggle.config.mismatch")
public class FeatureToggleAndDataConfigMismatchException extends LocalizationParamValueException {

    /**
     * Callers pass the feature type first and then the tenant ID; thrown when the stored toggle
     * state differs from the config flag.
     */
    public FeatureToggleAndDataConfigMismatchException(Object... params) {
        super(null, params);
    }
}
