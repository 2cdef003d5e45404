/*
 * Exception for a failed approval card action that carries its cause. Spring MVC answers with 500
 * when it escapes a handler.
 */
package com.vmware.endusercatalog.mobileflows.exceptions;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.INTERNAL_SERVER_ERROR)
@MsgKey("mobile.flows.approvals.card.actions.failed")
public class ApprovalCardActionFailedException extends LocalizationParamValueException {

    public ApprovalCardActionFailedException(Throwable t, String tenantId, String userId, String connectorId,
            String requestedActionUri) {
        // The values reach the superclass in reverse of the parameter order: action URI first,
        // then connector and user, and tenant id last.
        super(t, requestedActionUri, connectorId, userId, tenantId);
    }
}
