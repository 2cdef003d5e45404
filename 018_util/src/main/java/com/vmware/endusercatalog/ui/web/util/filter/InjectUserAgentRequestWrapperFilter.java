package com.vmware.endusercatalog.ui.web.util.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * Passes each request on wrapped in an {@link EucHttpServletRequestUserAgentStubWrapper}, so the
 * rest of the chain sees the stubbed User-Agent header. It is only registered for HTTP paths.
 */
public class InjectUserAgentRequestWrapperFilter implements Filter {

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        chain.doFilter(new EucHttpServletRequestUserAgentStubWrapper((HttpServletRequest) request), response);
    }
}
