/*
 * Forwards an approval card action request to the tenant's mobile flows service and returns that
 * service's response. executeAction first checks its arguments and that the tenant has mobile
 * flows configured. It then checks that the request path starts with the proxy prefix plus
 * "/connectors/" and the connector id, and asks the discovery service whether that connector
 * exists. Only then does it build an HttpRequestData from the request and send it. That request
 * carries the same method, the copied headers with a bearer token from the user context, and the
 * copied body. Its URL is the mobile flows base URL followed by the part of the request path after
 * the proxy prefix.
 */
package com.vmware.endusercatalog.mobileflows.service;

import com.google.common.base.Preconditions;
import com.vmware.endusercatalog.client.HttpRequestData;
import com.vmware.endusercatalog.client.RestHttpClient;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.mobileflows.exceptions.ApprovalCardActionFailedException;
import com.vmware.endusercatalog.mobileflows.exceptions.ApprovalCardActionsProxyNotSupportedException;
import com.vmware.endusercatalog.mobileflows.exceptions.ConnectorDiscoveryFailedException;
import com.vmware.endusercatalog.mobileflows.exceptions.ConnectorNotFoundException;
import com.vmware.endusercatalog.mobileflows.exceptions.MobileFlowsNotConfiguredException;
import com.vmware.endusercatalog.repositories.TenantAdapters;
import com.vmware.endusercatalog.utils.JsonUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Objects;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.springframework.web.util.UrlPathHelper;

@Service
public class NotificationActionsProxyService {

    @SuppressFBWarnings(justification = "generated code")
    private static final Logger LOGGER = LoggerFactory.getLogger(NotificationActionsProxyService.class);

    @Autowired
    private ApprovalConnectorDiscoveryService discoveryService;

    @Autowired
    @Qualifier("restHttpClient")
    private RestHttpClient restHttpClient;

    /**
     * One instance serves every request; getRequestPath uses it to take the path within the
     * application, that is, without the servlet context path.
     */
    private final UrlPathHelper urlPathHelper = new UrlPathHelper();

    public ResponseEntity<String> executeAction(TenantAdapters tenantAdapters, UserContext context, String connectorId,
                                                HttpServletRequest request) {
        // Runs outside the try below, so argument, configuration, path and connector failures
        // surface as their own exception types rather than being wrapped as
        // ApprovalCardActionFailedException.
        validatePrerequisites(tenantAdapters, context, connectorId, request);

        // get/add required info
        String tenantId = tenantAdapters.getTenantId();
        String userId = context.getAuthenticatedUserId();
        String requestPath = getRequestPath(request);
        LOGGER.info("Received request from {} to execute action {} on connector {} for user {} of tenant {}.",
                context.getDeviceUdid(), requestPath, connectorId, userId, tenantId);

        try {
            HttpRequestData requestData = this.prepareCardActionRequest(tenantAdapters, context, request);

            LOGGER.info("Executing action {} on target url {} for user {} of tenant {}.",
                    requestData.getHttpMethod(), requestData.getUri(), userId, tenantId);
            // The upstream response body is read as a String and handed back to the caller as the
            // result of the proxied action.
            return restHttpClient.executeRequestSync(requestData, String.class);
        } catch (Exception failure) {
            LOGGER.error("The action {} on connector {} failed for user {} of tenant {}.",
                    requestPath, connectorId, userId, tenantId, failure);
            throw new ApprovalCardActionFailedException(failure, tenantId, userId, connectorId, requestPath);
        }
    }

    /**
     * validateInputArgs must come first because the later steps dereference tenantAdapters,
     * context and request. The remote connector lookup only happens after the configuration and
     * path checks pass.
     */
    private void validatePrerequisites(TenantAdapters tenantAdapters, UserContext context, String connectorId,
                                       HttpServletRequest request) {
        validateInputArgs(tenantAdapters, context, connectorId, request);
        ensureMobileFlowsConfigured(tenantAdapters);
        ensureSupportedCardAction(getRequestPath(request), tenantAdapters, context, connectorId);
    }

    private void validateInputArgs(TenantAdapters tenantAdapters, UserContext context, String connectorId,
                                   HttpServletRequest request) {
        Preconditions.checkArgument(Objects.nonNull(tenantAdapters), "Tenant adapters cannot be null.");
        Preconditions.checkArgument(Objects.nonNull(context), "User context cannot be null.");
        // hasText rejects null, empty and whitespace-only ids alike.
        Preconditions.checkArgument(StringUtils.hasText(connectorId), "Connector Id cannot be null.");
        Preconditions.checkArgument(Objects.nonNull(request), "Input request cannot be null.");
    }

    private void ensureMobileFlowsConfigured(TenantAdapters tenantAdapters) {
        if (!tenantAdapters.isMobileFlowsConfigured()) {
            final String tenantId = tenantAdapters.getTenantId();
            LOGGER.error("Mobile flows service not configured for tenant {}.", tenantId);
            throw new MobileFlowsNotConfiguredException(tenantId);
        }
    }

    private void ensureSupportedCardAction(String cardActionUri, TenantAdapters tenantAdapters, UserContext context, String connectorId) {
        // For connector id "abc", the path
        // "/services/api/actioncards/notifications/approvals/actions/proxy/connectors/abc/approve"
        // passes, with case ignored. A blank path, or one that names another connector id, is
        // rejected before any remote call is made.
        if (org.apache.commons.lang3.StringUtils.isBlank(cardActionUri) ||
                !(org.apache.commons.lang3.StringUtils.startsWithIgnoreCase(cardActionUri, getExpectedCardActionRequestPath(connectorId)))) {
            final String tenantId = tenantAdapters.getTenantId();
            final String userId = context.getAuthenticatedUserId();
            LOGGER.error("The action {} on connector {} is not supported for user {} of tenant {}.",
                    cardActionUri, connectorId, userId, tenantId);
            throw new ApprovalCardActionsProxyNotSupportedException(tenantId, userId, connectorId, cardActionUri);
        }
        // Reached only once the path is accepted, so discovery is never queried for a request that
        // is not a proxy action.
        this.ensureConnectorAvailability(tenantAdapters, context, connectorId, cardActionUri);
    }

    private String getExpectedCardActionRequestPath(String connectorId) {
        return "/services/api/actioncards/notifications/approvals/actions/proxy" + "/connectors/" +
                connectorId;
    }

    private void ensureConnectorAvailability(TenantAdapters tenantAdapters, UserContext context,
                                             String expectedConnectorId, String action) {
        if (!isConnectorAvailable(tenantAdapters, context, expectedConnectorId, action)) {
            final String tenantId = tenantAdapters.getTenantId();
            LOGGER.error("The Connector {} is not available in tenant {}.", expectedConnectorId, tenantId);
            throw new ConnectorNotFoundException(expectedConnectorId, tenantId, context.getAuthenticatedUserId());
        }
    }

    /**
     * A discovery failure becomes ApprovalCardActionFailedException, while a successful lookup
     * that returns false leads to ConnectorNotFoundException in the caller, keeping an outage
     * distinct from an absent connector.
     */
    private boolean isConnectorAvailable(TenantAdapters tenantAdapters, UserContext context,
                                         String expectedConnectorId, String action) {
        final String tenantId = tenantAdapters.getTenantId();
        try {
            return discoveryService.isConnectorAvailable(tenantAdapters, context, expectedConnectorId);
        } catch (ConnectorDiscoveryFailedException failure) {
            LOGGER.error("Failed to discover connectors for tenant {}.", tenantId, failure);
            throw new ApprovalCardActionFailedException(failure, tenantId, context.getAuthenticatedUserId(),
                    expectedConnectorId, action);
        }
    }

    private HttpRequestData prepareCardActionRequest(TenantAdapters tenantAdapters, UserContext context,
                                                     HttpServletRequest request) throws IOException {
        // get target url for requested action
        final String targetUrl = getApprovalsCardActionUrl(request, tenantAdapters);
        // Spring's HttpMethod.resolve returns null for a method name it does not recognise.
        final HttpMethod targetHttpMethod = HttpMethod.resolve(request.getMethod());
        final HttpHeaders targetHeaders = prepareHttpHeaders(request, context);
        final ByteArrayOutputStream targetPayload = getRequestPayload(request);
        return new HttpRequestData(targetUrl, targetHttpMethod, targetHeaders, targetPayload);
    }

    private ByteArrayOutputStream getRequestPayload(HttpServletRequest request) throws IOException {
        // copy the incoming body; an empty JSON object when there is no input stream
        ServletInputStream inputStream = request.getInputStream();
        if (Objects.isNull(inputStream)) {
            return JsonUtils.getJsonAsStream("{}");
        }

        // Reads the whole body into memory; this consumes the servlet input stream, so it can be
        // read only once per request.
        byte[] contentBytes = IOUtils.toByteArray(inputStream);
        // Sized to the exact body length so the buffer does not grow while the bytes are copied
        // in.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(contentBytes.length);
        outputStream.write(contentBytes, 0, contentBytes.length);
        return outputStream;
    }

    private HttpHeaders prepareHttpHeaders(HttpServletRequest request, UserContext context) {
        final HttpHeaders targetHeaders = new HttpHeaders();
        final Enumeration<String> headerNames = request.getHeaderNames();
        // Copies each incoming header by name; getHeader returns only the first value, so a header
        // sent several times keeps just that first value.
        while (headerNames.hasMoreElements()) {
            String headerName = headerNames.nextElement();
            targetHeaders.set(headerName, request.getHeader(headerName));
        }
        // Set after the copy loop so it replaces any Authorization header the client sent with the
        // user's own access token.
        targetHeaders.set(HttpHeaders.AUTHORIZATION, "Bearer " + context.getAccessToken());
        return targetHeaders;
    }

    private String getApprovalsCardActionUrl(HttpServletRequest request, TenantAdapters tenantAdapters) {
        // The relative path appended below always begins with "/", so a base URL ending in "/"
        // would otherwise produce a double slash.
        String mobileFlowsServiceUrl = org.apache.commons.lang3.StringUtils.removeEnd(MobileFlowsUtils.getMobileFlowsUrl(tenantAdapters), "/");
        return mobileFlowsServiceUrl + getApprovalsCardActionRelativePath(request);
    }

    private String getApprovalsCardActionRelativePath(HttpServletRequest request) {
        final String requestPath = getRequestPath(request);
        // The path check in ensureSupportedCardAction has already confirmed the path starts with
        // this prefix, so pos is 0 here.
        int pos = org.apache.commons.lang3.StringUtils.indexOfIgnoreCase(requestPath,
                "/services/api/actioncards/notifications/approvals/actions/proxy");
        // Example:
        // "/services/api/actioncards/notifications/approvals/actions/proxy/connectors/abc/approve"
        // yields "/connectors/abc/approve".
        return requestPath.substring(pos + "/services/api/actioncards/notifications/approvals/actions/proxy".length());
    }

    private String getRequestPath(HttpServletRequest request) {
        return urlPathHelper.getPathWithinApplication(request);
    }
}
