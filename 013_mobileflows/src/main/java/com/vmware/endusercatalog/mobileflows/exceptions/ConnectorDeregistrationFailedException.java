/*
 * Exception that wraps a failed connector deregistration, mapped to a 500 response by its status
 * annotation.
 */
package com.vmware.endusercatalog.mobileflows.exceptions;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.INTERNAL_SERVER_ERROR)
@MsgKey("mobile.flows.connector.deregistration.failed")
public class ConnectorDeregistrationFailedException extends LocalizationParamValueException {

    public ConnectorDeregistrationFailedException(Throwable t, String tenantId, String userId, String connectorId) {
        // User id goes before tenant id and then connector id, which differs from the tenant,
        // user, connector order of the parameters.
        super(t, userId, tenantId, connectorId);
    }
}
