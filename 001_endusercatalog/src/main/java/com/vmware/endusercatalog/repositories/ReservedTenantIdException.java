package com.vmware.endusercatalog.repositories;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Exception thrown when trying to add a tenant with a reserved tenant id.
 */
@ResponseStatus(HttpStatus.CONFLICT)
@MsgKey(value = "reserved.tenantId")
public class ReservedTenantIdException extends LocalizationParamValueException {

    /**
     * The base exception for a tenant failed due to the reserved tenant id.
     *
     * @param args reserved tenant ids.
     */
    public ReservedTenantIdException(Object ... args) {
        // Answered as HTTP 409. There is no cause, and every argument becomes a parameter of the
        // "reserved.tenantId" message.
        super(null, args);
    }
}
