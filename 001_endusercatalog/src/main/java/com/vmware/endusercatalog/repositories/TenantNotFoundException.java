/*
 * Exception for a tenant id with no matching tenant: Spring answers it with HTTP 400, and the
 * tenant id fills the placeholder of the localized message under key "tenant.notFound".
 */
package com.vmware.endusercatalog.repositories;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Thrown whenever a tenant cannot be found
 */
@ResponseStatus(value = HttpStatus.BAD_REQUEST)
@MsgKey("tenant.notFound")
public class TenantNotFoundException extends LocalizationParamValueException {

    public TenantNotFoundException(String tenantId) {
        // The tenant id is the only message parameter, so the localized text can name the tenant
        // that was not found.
        super(null, new Object[]{tenantId});
    }
}
