package com.vmware.endusercatalog.repositories;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Exception thrown when trying to add an existing tenant.
 */
@ResponseStatus(HttpStatus.CONFLICT)
@MsgKey(value = "tenant.alreadyExists")
public class TenantAlreadyExistsException extends LocalizationParamValueException {

    /**
     * The base exception for an existing tenant failed addition.
     *
     * @param args tenant ID.
     */
    public TenantAlreadyExistsException(Object ... args) {
        // Answered as HTTP 409. There is no cause, and the arguments, such as the tenant ID,
        // become message parameters.
        super(null, args);
    }
}
