/*
 * Signals, with HTTP 424, a failed preference operation. UserPreferenceService throws it when
 * sending the request raises any exception, when the store answers non-2xx other than 404, when an
 * expected body is empty, or when a PUT after a missing PATCH still finds nothing.
 */
package com.vmware.endusercatalog.preferences.exception;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Exception thrown when an operation is not eligible or is unsuccessful on attempting to process a
 * request, on user preferences.
 *
 */
@ResponseStatus(HttpStatus.FAILED_DEPENDENCY)
@MsgKey(value = "user.preferences.operation.failed")
public class UserPreferencesOperationFailedException extends LocalizationParamValueException {

    /**
     * Used when an underlying exception exists, such as a failing HTTP call, so the cause is kept.
     */
    public UserPreferencesOperationFailedException(Throwable throwable,
                                                   String tenantId,
                                                   String userId,
                                                   String application,
                                                   String preferenceKey,
                                                   String operation) {
        // Message parameters go up in the order operation, user, tenant, application, key, unlike
        // the constructor's order.
        super(throwable, operation, userId, tenantId, application, preferenceKey);
    }

    /**
     * Used for bad status codes or empty bodies, where no exception caused the failure.
     */
    public UserPreferencesOperationFailedException(String tenantId,
                                                   String userId,
                                                   String application,
                                                   String preferenceKey,
                                                   String operation) {
        // Same parameter order as the other constructor, with null in the cause slot.
        super(null, operation, userId, tenantId, application, preferenceKey);
    }
}
