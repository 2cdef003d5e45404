package com.vmware.endusercatalog.repositories;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Exception thrown when the authentication URI configuration for the specified tenant is not found.
 */
@ResponseStatus(HttpStatus.NOT_FOUND)
@MsgKey(value = "authUri.notFound")
public class AuthUriNotFoundException extends LocalizationParamValueException {

    /**
     * Answered as HTTP 404. There is no cause, and the tenant ID is the only localization
     * parameter.
     */
    public AuthUriNotFoundException(String tenantId) {
        super(null, tenantId);
    }
}
