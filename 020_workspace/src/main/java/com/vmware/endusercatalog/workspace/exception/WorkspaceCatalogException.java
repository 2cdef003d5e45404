/*
 * Signals that the workspace catalog could not be fetched; it carries the message key
 * "workspace.catalog.error" and is answered with HTTP 500, with its arguments passed to the
 * localization base as message parameters.
 */
package com.vmware.endusercatalog.workspace.exception;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Exception to indicate any unexpected error occurred while fetching workspace application catalog.
 */
@ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
@MsgKey("workspace.catalog.error")
public class WorkspaceCatalogException extends LocalizationParamValueException {

    public WorkspaceCatalogException(Throwable throwable, Object... args) {
        super(throwable, args);
    }

    /**
     * Creates the exception without a cause by passing null to the base constructor.
     */
    public WorkspaceCatalogException(Object... args) {
        super(null, args);
    }
}
