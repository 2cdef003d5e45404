/*
 * Thrown by the default forEach methods of PersistenceEngine when an engine does not override
 * them; the client sees HTTP 500 with the generic server-error message key.
 */
package com.vmware.endusercatalog.db;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * If {@link PersistenceEngine}'s implementation does not support operations by specified buckets
 */
@MsgKey("server.unexpected.error")
@ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
public class PersistenceEngineImplementationNotFoundException extends LocalizationParamValueException {
    public PersistenceEngineImplementationNotFoundException(BucketType bucketType) {
        // The first argument is left null and the bucket type is passed as the only message
        // argument.
        super(null, bucketType);
    }
}
