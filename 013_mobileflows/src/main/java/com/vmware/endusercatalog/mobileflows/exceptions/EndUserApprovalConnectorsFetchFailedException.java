/*
 * Exception that wraps a failure to fetch a user's approval connectors, mapped to a 500 response.
 */
package com.vmware.endusercatalog.mobileflows.exceptions;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.INTERNAL_SERVER_ERROR)
@MsgKey("mobile.flows.end.user.approval.connectors.fetch.failed")
public class EndUserApprovalConnectorsFetchFailedException extends LocalizationParamValueException {

    public EndUserApprovalConnectorsFetchFailedException(Throwable t, String tenantId, String userId) {
        // User id is passed before tenant id, the reverse of the parameters.
        super(t, userId, tenantId);
    }
}
