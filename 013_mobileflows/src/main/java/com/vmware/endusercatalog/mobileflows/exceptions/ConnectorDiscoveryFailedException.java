/*
 * Exception for failed connector discovery, mapped to a 500 response. One constructor has no cause
 * and the other wraps one.
 */
package com.vmware.endusercatalog.mobileflows.exceptions;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.INTERNAL_SERVER_ERROR)
@MsgKey("mobile.flows.connectors.discovery.failed")
public class ConnectorDiscoveryFailedException extends LocalizationParamValueException {

    public ConnectorDiscoveryFailedException(String tenantId) {
        // The discovery service throws this form on a non-2xx response, where there is no
        // exception to attach as a cause.
        super(null, tenantId);
    }

    public ConnectorDiscoveryFailedException(Throwable t, String tenantId) {
        super(t, tenantId);
    }
}
