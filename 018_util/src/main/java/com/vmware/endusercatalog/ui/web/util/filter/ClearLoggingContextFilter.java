package com.vmware.endusercatalog.ui.web.util.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.slf4j.MDC;

/**
 * Clears the logging context (the SLF4J MDC) once a request is done, so the values the logging
 * interceptor put there for one request do not show up in the logs of the next request served by
 * the same pooled thread.
 */
public class ClearLoggingContextFilter implements Filter {

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        try {
            chain.doFilter(request, response);
        } finally {
            // Runs also when the request ends with an exception.
            MDC.clear();
        }
    }
}
