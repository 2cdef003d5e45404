package com.vmware.endusercatalog.preferences.exception;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Exception thrown when a user's data is not eligible for user preference service, such as for
 * anonymous users, who are authenticated without IDM.
 *
 */
@ResponseStatus(HttpStatus.BAD_REQUEST)
@MsgKey(value = "user.preferences.not.supported")
public class UserPreferencesNotSupportedException extends LocalizationParamValueException {

    public UserPreferencesNotSupportedException(String tenantId, String userId) {
        // No cause is attached; message parameters are user id, then tenant id.
        super(null, userId, tenantId);
    }
}
