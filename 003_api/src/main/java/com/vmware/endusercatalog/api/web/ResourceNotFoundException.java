package com.vmware.endusercatalog.api.web;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Thrown when a requested resource does not exist; answered with HTTP 404 NOT FOUND.
 */
@ResponseStatus(HttpStatus.NOT_FOUND)
public class ResourceNotFoundException extends RuntimeException {
    /**
     * The class-level annotation makes Spring answer with 404 when this escapes a handler.
     */
    public ResourceNotFoundException(final String message) {
        super(message);
    }
}
