package com.vmware.endusercatalog.toggles;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Indicates that a feature toggle operation is not supported
 * in the current setup.
 */
@ResponseStatus(HttpStatus.FORBIDDEN)
@MsgKey("operation.blocked")
public class FeatureToggleOperationNotSupportedException extends LocalizationParamValueException {

    /**
     * Takes no parameters; thrown only when system toggles are saved from a config file on a cloud
     * persistence engine.
     */
    public FeatureToggleOperationNotSupportedException() {
        super(null);
    }
}
