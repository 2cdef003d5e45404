package com.vmware.endusercatalog.repositories;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Exception thrown when the given tenant ID does not match the expected tenant.
 */
@ResponseStatus(HttpStatus.BAD_REQUEST)
@MsgKey(value = "tenant.mismatch")
public class TenantIdMismatchException extends LocalizationParamValueException {

    public TenantIdMismatchException(Object ... accessParams) {
        // Answered as HTTP 400. There is no cause, and all the given values become parameters of
        // the "tenant.mismatch" message.
        super(null, accessParams);
    }
}
