/*
 * Derives a tenant's workspace URL from the URL of an incoming request and exposes the fixed
 * client id of the global client. deriveWorkspaceUrl checks that both inputs are not blank and
 * parses the request URL. It then hands the result to getTenantUrl, which replaces the first host
 * label with the tenant name.
 */
package com.vmware.endusercatalog.domain.workspace;

import com.google.common.base.Preconditions;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.net.URI;
import java.net.URISyntaxException;

import javax.ws.rs.core.UriBuilder;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class to store specific details about global client.
 */
public final class HostedGlobalClientDetails {

    @SuppressFBWarnings(justification = "generated code")
    private static final Logger LOGGER = LoggerFactory.getLogger(HostedGlobalClientDetails.class);

    public static final String IDM_CLIENT_ID = "greenbox";
    private static final String HTTPS_PROTOCOL = "https";

    private HostedGlobalClientDetails() {
    }

    public static String getAccessId() {
        return IDM_CLIENT_ID;
    }

    public static String deriveWorkspaceUrl(String workspaceTenantName, String requestUrl) {
        Preconditions.checkArgument(StringUtils.isNotBlank(workspaceTenantName), "Must provide workspace tenant name");
        Preconditions.checkArgument(StringUtils.isNotBlank(requestUrl), "Must provide request url");
        URI uri;
        try {
            // A malformed request URL is rethrown as IllegalArgumentException, the same exception
            // type the precondition failures above produce.
            uri = new URI(requestUrl);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Not able to derive workspace url", e);
        }
        return getTenantUrl(uri, workspaceTenantName);
    }

    private static String getTenantUrl(URI requestUri, String workspaceTenantName) {
        // Keeps the host from its first dot onward, so tenant "Acme" with host "app.example.com"
        // gives "acme.example.com". A host without a dot makes indexOf return -1, and substring
        // then throws. A URL without a host makes getHost return null and throws
        // NullPointerException.
        String host = workspaceTenantName.toLowerCase() + requestUri.getHost().substring(requestUri.getHost().indexOf('.'));
        return UriBuilder
            .fromUri("")
            .scheme(HTTPS_PROTOCOL)
            .port(requestUri.getPort())
            .host(host)
            .build()
            .toString();
    }
}
