/*
 * Exception for a user registration that could not be deleted, mapped to 500 and built without a
 * cause.
 */
package com.vmware.endusercatalog.mobileflows.exceptions;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.INTERNAL_SERVER_ERROR)
@MsgKey("mobile.flows.user.registration.deletion.failed")
public class DeleteUserRegistrationFailedException extends LocalizationParamValueException {

    public DeleteUserRegistrationFailedException(String tenantId, String userId) {
        // Tenant id and user id are passed in parameter order.
        super(null, tenantId, userId);
    }
}
