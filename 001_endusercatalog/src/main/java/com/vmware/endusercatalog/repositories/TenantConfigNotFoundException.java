package com.vmware.endusercatalog.repositories;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Exception thrown when tenant was not added before and thus can't be found in the repository.
 */
@ResponseStatus(HttpStatus.NOT_FOUND)
@MsgKey(value = "tenant.notFound")
public class TenantConfigNotFoundException extends LocalizationParamValueException {

    public TenantConfigNotFoundException(String tenantId) {
        // Answered as HTTP 404. There is no cause, and the tenant ID is the only parameter of the
        // "tenant.notFound" message.
        super(null, tenantId);
    }
}
