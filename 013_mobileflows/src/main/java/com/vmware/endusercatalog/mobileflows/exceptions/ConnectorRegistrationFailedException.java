/*
 * Exception that wraps a failed connector registration, mapped to a 500 response.
 */
package com.vmware.endusercatalog.mobileflows.exceptions;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.INTERNAL_SERVER_ERROR)
@MsgKey("mobile.flows.connector.registration.failed")
public class ConnectorRegistrationFailedException extends LocalizationParamValueException {

    public ConnectorRegistrationFailedException(Throwable t, String tenantId, String userId, String connectorId) {
        // As with deregistration, user id goes before tenant id and then connector id, which
        // differs from the parameter order.
        super(t, userId, tenantId, connectorId);
    }
}
