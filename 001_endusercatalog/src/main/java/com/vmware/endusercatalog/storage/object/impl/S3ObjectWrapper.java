/*
 * Adapts a fetched S3Object to ObjectContent, reading the content type from its metadata.
 */
package com.vmware.endusercatalog.storage.object.impl;

import com.amazonaws.services.s3.model.S3Object;
import com.vmware.endusercatalog.storage.object.ObjectContent;

import java.io.InputStream;

class S3ObjectWrapper implements ObjectContent {

    private final S3Object s3Object;

    public S3ObjectWrapper(S3Object s3Object) {
        this.s3Object = s3Object;
    }

    @Override
    public String getContentType() {
        return s3Object.getObjectMetadata().getContentType();
    }

    @Override
    public InputStream getInputStream() {
        // Every call returns the object's single response stream, so the content can be read only
        // once.
        return s3Object.getObjectContent();
    }
}
