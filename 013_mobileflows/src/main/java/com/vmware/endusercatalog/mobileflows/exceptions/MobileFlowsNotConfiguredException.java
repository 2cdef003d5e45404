/*
 * Exception built from a tenant identifier with no cause. Spring MVC answers with 404 when it
 * escapes a handler.
 */
package com.vmware.endusercatalog.mobileflows.exceptions;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.NOT_FOUND)
@MsgKey("mobile.flows.service.not.configured")
public class MobileFlowsNotConfiguredException extends LocalizationParamValueException {

    public MobileFlowsNotConfiguredException(String tenantIdentifier) {
        super(null, tenantIdentifier);
    }
}
