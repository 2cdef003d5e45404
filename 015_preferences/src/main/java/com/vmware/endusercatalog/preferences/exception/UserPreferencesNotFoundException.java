/*
 * UserPreferenceService throws this on a 404 from the preference store. Saving catches it once to
 * fall back from PATCH to PUT, and converts it on a second miss. Spring answers it with HTTP 404.
 */
package com.vmware.endusercatalog.preferences.exception;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Exception thrown upon attempting to retrieve non-existent preferences for a user and app, under a
 * tenant.
 *
 */
@ResponseStatus(HttpStatus.NOT_FOUND)
@MsgKey(value = "user.preferences.not.found")
public class UserPreferencesNotFoundException extends LocalizationParamValueException {

    public UserPreferencesNotFoundException(String tenantId,
                                            String userId,
                                            String application,
                                            String preferenceKey) {
        // No cause is attached. Parameters reach the superclass in the reverse of the
        // constructor's order: key, application, user, tenant.
        super(null, preferenceKey, application, userId, tenantId);
    }
}
