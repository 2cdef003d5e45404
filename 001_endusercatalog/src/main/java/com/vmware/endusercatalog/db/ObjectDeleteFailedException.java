package com.vmware.endusercatalog.db;

/**
 * Indicates that deleting object failed
 */
public class ObjectDeleteFailedException extends RuntimeException {
    /**
     * Unchecked; the message carries only the id of the object that failed.
     */
    public ObjectDeleteFailedException(final String objectId) {
        super(objectId);
    }
}
