/*
 * Holds an immutable snapshot of one API request, exposed through the EucRequest interface. The
 * constructor rejects null inputs, generates a random request id, records the start time, and
 * precomputes the absolute path once, so the getters only return stored values.
 */
package com.vmware.endusercatalog.api.web;

import com.google.common.base.Preconditions;
import com.vmware.endusercatalog.logging.EucRequest;

import java.util.Locale;
import java.util.UUID;

public class ApiRequest implements EucRequest {

    private final String baseUrl;
    private final String uiRequestId;
    private final String requestUri;
    private final Locale locale;
    private final String userAgent;
    private final String absolutePath;
    private final long startTime;

    public ApiRequest(String baseUrl, String requestUri, Locale locale, String userAgent) {
        // Any null argument throws IllegalArgumentException, so every field is non-null after
        // construction.
        Preconditions.checkArgument(baseUrl != null, "Base URL can't be null.");
        Preconditions.checkArgument(requestUri != null, "Request URI can't be null.");
        Preconditions.checkArgument(locale != null, "Locale can't be null.");
        Preconditions.checkArgument(userAgent != null, "User agent can't be null.");

        this.baseUrl = baseUrl;
        this.requestUri = requestUri;
        this.locale = locale;

        this.uiRequestId = UUID.randomUUID().toString();
        this.userAgent = userAgent;
        // Plain concatenation with no slash handling: base "/api" and URI "/items" give
        // "/api/items", while "/api/" and "/items" give "/api//items".
        this.absolutePath = baseUrl + requestUri;
        // Wall-clock milliseconds, taken once when the object is built.
        this.startTime = System.currentTimeMillis();
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Returns a fresh random UUID made per instance, not a value supplied by the caller.
     */
    public String getRequestId() {
        return uiRequestId;
    }

    public String getRequestUri() {
        return requestUri;
    }

    public Locale getLocale() {
        return locale;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public String getAbsolutePath() {
        return absolutePath;
    }

    public long getStartTime() {
        return startTime;
    }

}
