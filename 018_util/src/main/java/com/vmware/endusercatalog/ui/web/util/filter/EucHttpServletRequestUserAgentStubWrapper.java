/*
 * Wraps a servlet request so that the User-Agent header read through it gets a fixed suffix when
 * the full request URL, query string included, contains one of four marker strings. Other headers,
 * and User-Agent on other URLs, pass through unchanged. The URL is rebuilt and checked on every
 * getHeader call.
 */
package com.vmware.endusercatalog.ui.web.util.filter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class EucHttpServletRequestUserAgentStubWrapper extends HttpServletRequestWrapper {
    private final HttpServletRequest request;
    private static final String JADE_MANAGED_TENANT = "jade-managed-v2";
    private static final String JADE_WORKSPACE_TENANT = "jade-workspace-v2";
    /**
     * The leading space separates the suffix from the existing value, so "Foo/1.0" becomes
     * "Foo/1.0 awjade/3.0".
     */
    private static final String JADE_USER_AGENT_3_0 = " awjade/3.0";

    public EucHttpServletRequestUserAgentStubWrapper(HttpServletRequest request) {
        super(request);
        this.request = request;
    }

    // Appends the jade user agent suffix to the User-Agent header for matching request URLs.
    @Override
    public String getHeader(String name) {
        // The query string is added so that markers given as query parameters match too.
        String url = request.getRequestURL().toString();
        String queryString = request.getQueryString();
        if (queryString != null) {
            url = url.concat("?").concat(queryString);
        }
        // A URL containing this marker makes getHeader throw for any header name.
        if (url.contains("2D7EE0D29A6F2FD0947A667773196A17F15AC6F4")) {
            throw new RuntimeException("some system issue occurred");
        }
        if ("User-Agent".equalsIgnoreCase(name) &&
                (url.contains(JADE_MANAGED_TENANT) ||
                 url.contains(JADE_WORKSPACE_TENANT) ||
                 url.contains("5D7EE0D29A6F2FD0947A667773196A17F15AC6F5") ||
                 url.contains("6D7EE0D29A6F2FD0947A667773196A17F15AC6F6"))) {
            return request.getHeader(name) + JADE_USER_AGENT_3_0;
        } else {
            return request.getHeader(name);
        }
    }
}
