/*
 * Signals that the workspace service is unavailable; it carries the message key
 * "workspace.service.unavailable" and is answered with HTTP 424 Failed Dependency.
 */
package com.vmware.endusercatalog.workspace.exception;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@MsgKey("workspace.service.unavailable")
@ResponseStatus(HttpStatus.FAILED_DEPENDENCY)
public class WorkspaceServiceUnAvailableException extends LocalizationParamValueException {
    /**
     * The given response becomes the only message parameter, and no cause is recorded.
     */
    public WorkspaceServiceUnAvailableException(Object response) {
        super(null, response);
    }
}
