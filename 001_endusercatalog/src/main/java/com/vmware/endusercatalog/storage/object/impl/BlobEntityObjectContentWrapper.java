/*
 * Adapts a stored BlobEntity to ObjectContent, returning the entity's content type and serving its
 * byte array as a stream.
 */
package com.vmware.endusercatalog.storage.object.impl;

import com.vmware.endusercatalog.db.sql.BlobEntity;
import com.vmware.endusercatalog.storage.object.ObjectContent;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The wrapper class is used for translating SQL Blob Entity to ObjectContent object.
 */
class BlobEntityObjectContentWrapper implements ObjectContent {

    private final BlobEntity blobEntity;

    public BlobEntityObjectContentWrapper(BlobEntity blobEntity) {
        this.blobEntity = blobEntity;
    }

    @Override
    public String getContentType() {
        return blobEntity.getContentType();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // Each call wraps the blob bytes in a new stream starting at position zero, so the content
        // can be read any number of times. Closing the stream has no effect.
        return new ByteArrayInputStream(blobEntity.getBlobData());
    }
}
