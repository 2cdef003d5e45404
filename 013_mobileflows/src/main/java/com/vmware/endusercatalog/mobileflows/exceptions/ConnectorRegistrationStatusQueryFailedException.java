/*
 * Exception for a failed query of connector registration status, mapped to 424 Failed Dependency.
 * One constructor omits the cause and the other wraps it.
 */
package com.vmware.endusercatalog.mobileflows.exceptions;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.FAILED_DEPENDENCY)
@MsgKey("mobile.flows.connectors.registration.status.query.failed")
public class ConnectorRegistrationStatusQueryFailedException extends LocalizationParamValueException {

    public ConnectorRegistrationStatusQueryFailedException(String tenantId, String userId) {
        // Both constructors pass user id before tenant id, which swaps the parameter order.
        super(null, userId, tenantId);
    }

    public ConnectorRegistrationStatusQueryFailedException(Throwable t, String tenantId, String userId) {
        super(t, userId, tenantId);
    }
}
