/*
 * UserPreferenceService throws this when the preferences feature toggle is off for the tenant, and
 * Spring answers it with HTTP 400 and the given message key.
 */
package com.vmware.endusercatalog.preferences.exception;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Exception thrown when the user preference service is disabled / not available.
 *
 */
@ResponseStatus(HttpStatus.BAD_REQUEST)
@MsgKey(value = "user.preference.service.unavailable")
public class UserPreferenceServiceUnavailableException extends LocalizationParamValueException {

    public UserPreferenceServiceUnavailableException(String tenantId) {
        // Null is the cause slot, so there is no wrapped cause. The tenant id is the only message
        // parameter.
        super(null, tenantId);
    }
}
