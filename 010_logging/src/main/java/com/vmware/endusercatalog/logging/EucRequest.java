package com.vmware.endusercatalog.logging;

import java.util.Locale;

/**
 * Entity representing a request. Contains an id field which is part of logging so that a given
 * request can be identified across the several log statements associated with it.
 */
public interface EucRequest {
    /**
     * Value placed under the correlation id key of the logging context.
     */
    public String getRequestId();

    public String getRequestUri();

    public Locale getLocale();

    public String getBaseUrl();

    public long getStartTime();
}
