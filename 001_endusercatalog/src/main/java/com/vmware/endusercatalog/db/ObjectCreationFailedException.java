package com.vmware.endusercatalog.db;

/**
 * Indicates that creating object failed
 */
public class ObjectCreationFailedException extends RuntimeException {
    /**
     * Unchecked, so callers need not declare it; the message is the object name.
     */
    public ObjectCreationFailedException(String objectName) {
        super(objectName);
    }
}
