package com.vmware.endusercatalog.storage.object;

import java.io.IOException;
import java.io.InputStream;

/**
 * The interface represents the content of an object.
 */
public interface ObjectContent {
    String getContentType();

    /**
     * The engines here open and close this stream within a single save call.
     */
    InputStream getInputStream() throws IOException;
}
