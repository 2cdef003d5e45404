/*
 * An exception that Spring answers with HTTP 403, with its localized message keyed by
 * config.operation.not.allowed through MsgKey.
 */
package com.vmware.endusercatalog.api.web;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.FORBIDDEN)
@MsgKey("config.operation.not.allowed")
public class ConfigOperationNotAllowedException extends LocalizationParamValueException {
    public ConfigOperationNotAllowedException() {
        // No cause is passed to the superclass in this form.
        super(null);
    }

    public ConfigOperationNotAllowedException(Exception e) {
        super(e);
    }
}
