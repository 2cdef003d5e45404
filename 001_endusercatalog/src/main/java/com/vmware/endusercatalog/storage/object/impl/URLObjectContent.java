/*
 * ObjectContent backed by a URL connection, which reports the content type and streams the body
 * from that URL.
 */
package com.vmware.endusercatalog.storage.object.impl;

import com.google.common.base.Preconditions;
import com.vmware.endusercatalog.storage.object.ObjectContent;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class URLObjectContent implements ObjectContent {

    private final URLConnection urlConnection;

    public URLObjectContent(URL url) throws IOException {
        Preconditions.checkArgument(url != null, "url can't be null.");

        // The connection is only opened here; the remote request happens on the first call to
        // getContentType or getInputStream.
        urlConnection = url.openConnection();
    }

    @Override
    public String getContentType() {
        // The result comes from the response header and can be null when the server sends none.
        return urlConnection.getContentType();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return urlConnection.getInputStream();
    }
}
