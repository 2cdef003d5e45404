/*
 * Exception for a card action request that cannot be proxied. It has no cause, and Spring MVC
 * answers with 400 when it escapes a handler.
 */
package com.vmware.endusercatalog.mobileflows.exceptions;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.BAD_REQUEST)
@MsgKey("mobile.flows.approvals.card.actions.proxy.not.supported")
public class ApprovalCardActionsProxyNotSupportedException extends LocalizationParamValueException {

    public ApprovalCardActionsProxyNotSupportedException(String tenantId, String userId, String connectorId,
            String requestedActionUri) {
        // The values follow the same reversed order as the failed-action exception: action URI,
        // connector id, user id, then tenant id.
        super(null, requestedActionUri, connectorId, userId, tenantId);
    }
}
