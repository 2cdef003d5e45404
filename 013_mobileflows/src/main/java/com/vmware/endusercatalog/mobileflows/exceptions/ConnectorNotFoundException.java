/*
 * Exception for a connector id that cannot be found for a tenant and user. It has no cause, and
 * Spring MVC answers with 404.
 */
package com.vmware.endusercatalog.mobileflows.exceptions;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.NOT_FOUND)
@MsgKey("mobile.flows.connector.not.found")
public class ConnectorNotFoundException extends LocalizationParamValueException {

    public ConnectorNotFoundException(String connectorId, String tenantId, String userId) {
        // The values reach the superclass in the same order as the parameters.
        super(null, connectorId, tenantId, userId);
    }
}
