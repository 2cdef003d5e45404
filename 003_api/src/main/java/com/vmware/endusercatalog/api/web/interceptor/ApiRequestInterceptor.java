/*
 * Tags each API request with an ApiRequest, logs its receipt, and on success logs its completion
 * with the elapsed time. preHandle builds the ApiRequest from four inputs: the base URL using the
 * configured scheme and port, the URI with its query string, the locale, and a user agent resolved
 * from the User-Agent header and the AWJADE cookie. It stores the result under API_REQUEST.
 * afterCompletion reads it back, so preHandle must have run for the same request. Log lines add
 * session, user and device details when a user context is present.
 */
package com.vmware.endusercatalog.api.web.interceptor;

import com.vmware.endusercatalog.api.web.ApiRequest;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.utils.UrlUtils;
import com.vmware.endusercatalog.utils.UserAgentResolver;
import com.vmware.endusercatalog.utils.WebUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Objects;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.CacheControl;

/**
 * {@link ApiRequestInterceptor} registers the API request and logs its receipt and completion
 */
public class ApiRequestInterceptor extends ApiBaseInterceptor {

    @SuppressFBWarnings(justification = "generated code")
    private static final Logger LOGGER = LoggerFactory.getLogger(ApiRequestInterceptor.class);
    private final String urlScheme;
    private final Integer urlPort;

    public ApiRequestInterceptor(String urlScheme, Integer urlPort) {
        this.urlScheme = urlScheme;
        this.urlPort = urlPort;
    }


    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        // The query string, when present, is appended after a ? so the recorded URI includes it.
        StringBuilder sb = new StringBuilder(UrlUtils.buildRequestUri(request));
        String queryParams = request.getQueryString();
        // May be null; it only selects which log line runs below.
        UserContext userContext = (UserContext) request.getAttribute("USER_CATALOG_CONTEXT");
        if (queryParams != null) {
            sb.append('?').append(queryParams);
        }

        //register api request as a request attribute
        ApiRequest apiRequest = new ApiRequest(UrlUtils.buildBaseUrl(request, urlScheme, urlPort), sb.toString(), request.getLocale(), UserAgentResolver.resolveUserAgent(request.getHeader("User-Agent"), WebUtils.getCookie(request, "AWJADE")));
        request.setAttribute(REQUEST_CONTEXT, apiRequest);
        if (userContext == null) {
            LOGGER.info("Received request with URI {} and tagged with requestId {}.", apiRequest.getRequestUri(), apiRequest.getRequestId());
        } else {
            LOGGER.info("Received request with URI {} and tagged with sessionId:{}, requestId {} for user: {} with userId: {} and deviceId:{}.", apiRequest.getRequestUri(), userContext.getSessionId(), apiRequest.getRequestId(), userContext.getAuthenticatedUserName(), userContext.getAuthenticatedUserId(), userContext.getDeviceUdid());
        }
        //Setting a Cache-Control header for every response except media resources, so client wont use cached responses.
        if(!isHttpCachingRequired(request)) {
            // Produces the value no-cache, private, so clients revalidate and shared caches do not
            // store the response.
            response.setHeader("Cache-Control", CacheControl.noCache().cachePrivate().getHeaderValue());
        }
        return true;
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
        // if error has occurred, don't write log, just exit method here
        if (Objects.nonNull(request.getAttribute(RequestDispatcher.ERROR_MESSAGE))) {
            return;
        }
        // Read again rather than reused from preHandle, so a user context stored after preHandle
        // ran is included.
        UserContext userContext = (UserContext) request.getAttribute("USER_CATALOG_CONTEXT");
        ApiRequest apiRequest = getApiRequest(request);
        long endTime = System.currentTimeMillis();
        if (userContext == null) {
            // Elapsed time is the current time minus the start time held by the ApiRequest built
            // in preHandle.
            LOGGER.info("Processed request successfully with requestId {} for request uri: {} in {}ms.", apiRequest.getRequestId(), apiRequest.getRequestUri(), (endTime - apiRequest.getStartTime()));
        } else {
            LOGGER.info("Processed request successfully with sessionId:{}, requestId {} for request uri:{}, user: {} with userId: {}, authErrorType: {} and deviceId:{} in {}ms.", userContext.getSessionId(), apiRequest.getRequestId(), apiRequest.getRequestUri(), userContext.getAuthenticatedUserName(), userContext.getAuthenticatedUserId(), userContext.getAuthErrorType(), userContext.getDeviceUdid(), (endTime - apiRequest.getStartTime()));
        }
    }
}
