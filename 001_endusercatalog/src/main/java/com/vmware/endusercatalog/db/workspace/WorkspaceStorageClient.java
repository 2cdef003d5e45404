/*
 * Creates, reads, updates and deletes per-tenant bucket records on a remote workspace service over
 * REST. Each record lives at a storages path followed by the tenant and bucket, resolved against a
 * configured root URL. Every storage request builds its headers through getHeaders, which first
 * gets a fresh OAuth token with a client-credentials POST using Basic credentials, so each
 * operation makes two HTTP calls. Non-2xx statuses become domain exceptions, while URI and JSON
 * errors are wrapped.
 */
package com.vmware.endusercatalog.db.workspace;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.vmware.endusercatalog.client.HttpRequestData;
import com.vmware.endusercatalog.client.RestHttpClient;
import com.vmware.endusercatalog.db.BucketType;
import com.vmware.endusercatalog.db.ObjectCreationFailedException;
import com.vmware.endusercatalog.db.ObjectDeleteFailedException;
import com.vmware.endusercatalog.db.UnableToGetDataException;
import com.vmware.endusercatalog.security.ClientSecretDecryptor;
import com.vmware.endusercatalog.utils.JsonUtils;
import com.vmware.endusercatalog.utils.RequestEntitySerializationException;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class WorkspaceStorageClient {
    @SuppressFBWarnings(justification = "generated code")
    private static final Logger LOGGER = LoggerFactory.getLogger(WorkspaceStorageClient.class);

    private static final String OAUTH_TOKEN_PART = "/SAAS/API/1.0/oauth2/token";

    /**
     * This prefix goes before the token in the Authorization header of every storage request.
     */
    private static final String HZN_HEADER = "HZN ";

    /**
     * One mapper is shared by all threads; Jackson mappers are safe for concurrent use once
     * configured, and this one is never reconfigured.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    static final String APPLICATION = "application";

    @Autowired
    @Qualifier("workspaceRestHttpClient")
    private RestHttpClient httpClient;

    /**
     * Defaults to empty, and getRequestUrl rejects an empty value, so every request fails with
     * IllegalArgumentException until this property is set.
     */
    @Value("${euc.workspace.root.url:}")
    private String rootTenantUrl;

    @Autowired
    private ClientSecretDecryptor clientSecretDecryptor;

    public void addStorage(WorkspaceStorage workspaceStorage) {
        try {
            // Arguments are evaluated left to right, so the token is fetched before the body is
            // serialized; a serialization failure still costs one token request.
            final HttpRequestData httpRequestData = new HttpRequestData(
                    getRequestUrl("/SAAS/jersey/manager/api/endusercatalog/storages/"),
                    HttpMethod.POST,
                    getHeaders("vnd.vmware.horizon.manager.endusercatalog.storages.storage+json",
                            "vnd.vmware.horizon.manager.endusercatalog.storages.storage+json"),
                    JsonUtils.getJsonAsStream(OBJECT_MAPPER.writeValueAsString(workspaceStorage)));
            final ResponseEntity<JsonNode> response = httpClient.executeRequestSync(httpRequestData, JsonNode.class);
            // Any non-2xx status returned by the client is reported as a creation failure that
            // names the record key.
            if (!response.getStatusCode().is2xxSuccessful()) {
                throw new ObjectCreationFailedException(workspaceStorage.getKey());
            }
            LOGGER.debug("Successfully added storage for tenant {} and bucket {}", workspaceStorage.getKey(), workspaceStorage.getName());
        } catch (JsonProcessingException | URISyntaxException e) {
            // URI and JSON errors both surface as RequestEntitySerializationException, with the
            // original as the cause.
            throw new RequestEntitySerializationException(e);
        }

    }


    public Optional<WorkspaceStorage> getStorage(BucketType bucketType, String tenantId) {
        Preconditions.checkArgument(bucketType != null);
        // StringUtils.isEmpty treats both null and an empty string as missing.
        Preconditions.checkArgument(!StringUtils.isEmpty(tenantId));

        try {
            // The path is storages/<tenant>/<bucket>, with the tenant id appended as given and not
            // encoded.
            final HttpRequestData httpRequestData = new HttpRequestData(
                    getRequestUrl("/SAAS/jersey/manager/api/endusercatalog/storages/") + tenantId + "/" + bucketType.name(),
                    HttpMethod.GET,
                    getHeaders("vnd.vmware.horizon.manager.endusercatalog.storages.storage+json", null), null);
            final ResponseEntity<JsonNode> response = httpClient.executeRequestSync(httpRequestData, JsonNode.class);

            if (response.getStatusCode().is2xxSuccessful()) {
                // A body that cannot be mapped to a WorkspaceStorage raises
                // JsonProcessingException, which is wrapped below.
                final WorkspaceStorage workspaceStorage = OBJECT_MAPPER.treeToValue(response.getBody(), WorkspaceStorage.class);
                return Optional.of(workspaceStorage);
            } else if (response.getStatusCode() != HttpStatus.NOT_FOUND) {
                throw new UnableToGetDataException(tenantId, bucketType);
            }
        } catch (URISyntaxException | JsonProcessingException e) {
            throw new RequestEntitySerializationException(e);
        }
        return Optional.empty();
    }


    public void updateStorage(WorkspaceStorage workspaceStorage) {
        try {
            // PUT goes to the record's own path, built from its key and name, and sends the whole
            // serialized record with the value content subtype.
            final HttpRequestData httpRequestData = new HttpRequestData(
                    getRequestUrl("/SAAS/jersey/manager/api/endusercatalog/storages/") + workspaceStorage.getKey() + "/" + workspaceStorage.getName(),
                    HttpMethod.PUT,
                    getHeaders("vnd.vmware.horizon.manager.endusercatalog.storages.storage+json",
                            "vnd.vmware.horizon.manager.endusercatalog.storages.storage.value+json"),
                    JsonUtils.getJsonAsStream(OBJECT_MAPPER.writeValueAsString(workspaceStorage)));
            final ResponseEntity<JsonNode> response = httpClient.executeRequestSync(httpRequestData, JsonNode.class);
            // A failed update raises the same exception type as a failed add.
            if (!response.getStatusCode().is2xxSuccessful()) {
                throw new ObjectCreationFailedException(workspaceStorage.getKey());
            }
            LOGGER.debug("Successfully updated storage for tenant {} and bucket {}", workspaceStorage.getKey(), workspaceStorage.getName());
        } catch (JsonProcessingException | URISyntaxException e) {
            throw new RequestEntitySerializationException(e);
        }

    }


    public void deleteStorage(BucketType bucketType, String tenantId) {
        Preconditions.checkArgument(bucketType != null);
        Preconditions.checkArgument(!StringUtils.isEmpty(tenantId));
        try {
            final HttpRequestData httpRequestData = new HttpRequestData(
                    getRequestUrl("/SAAS/jersey/manager/api/endusercatalog/storages/") + tenantId + "/" + bucketType.name(),
                    HttpMethod.DELETE,
                    getHeaders("vnd.vmware.horizon.manager.endusercatalog.storages+json", null), null);
            final ResponseEntity<JsonNode> response = httpClient.executeRequestSync(httpRequestData, JsonNode.class);
            // A 404 counts as success, so deleting a missing record does nothing and still logs
            // success.
            if (!response.getStatusCode().is2xxSuccessful() && !response.getStatusCode().equals(HttpStatus.NOT_FOUND)) {
                throw new ObjectDeleteFailedException(tenantId);
            }
            LOGGER.debug("Successfully deleted storage for tenant {} and bucket {}", tenantId, bucketType);
        } catch (URISyntaxException e) {
            throw new RequestEntitySerializationException(e);
        }
    }


    /**
     * Because the path starts with a slash, it replaces any path already on the root URL and keeps
     * only the root's scheme and authority.
     */
    private String getRequestUrl(String path) throws URISyntaxException {
        Preconditions.checkArgument(!StringUtils.isEmpty(rootTenantUrl));
        URI rootUrl = new URI(rootTenantUrl);
        return rootUrl.resolve(path).toString();
    }

    /**
     * Each call fetches a new token, so no token is cached between requests; a null or empty
     * subtype leaves that header out, which is why GET and DELETE send no content type.
     */
    private HttpHeaders getHeaders(String acceptHeader, String contentHeader) {
        final HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.set(HttpHeaders.AUTHORIZATION, HZN_HEADER + getAccessToken());
        if (!StringUtils.isEmpty(acceptHeader)) {
            httpHeaders.setAccept(Collections.singletonList(new MediaType(APPLICATION, acceptHeader)));
        }
        if (!StringUtils.isEmpty(contentHeader)) {
            httpHeaders.setContentType(new MediaType(APPLICATION, contentHeader));
        }
        return httpHeaders;
    }

    private String getAccessToken() {
        try {
            // The grant type goes as a query parameter, and the token request has no body.
            String oauthServerUrl = getRequestUrl(OAUTH_TOKEN_PART) + "?grant_type=client_credentials";
            final HttpHeaders httpHeaders = new HttpHeaders();
            // Token requests authenticate with Basic client credentials instead of a token.
            httpHeaders.set(HttpHeaders.AUTHORIZATION, getAuthHeaderValue());
            List<MediaType> mediaTypes = new ArrayList<>();
            mediaTypes.add(MediaType.APPLICATION_JSON);
            httpHeaders.setAccept(mediaTypes);

            final HttpRequestData httpRequestData = new HttpRequestData(
                    oauthServerUrl,
                    HttpMethod.POST,
                    httpHeaders, null);
            final ResponseEntity<JsonNode> response = httpClient.executeRequestSync(httpRequestData, JsonNode.class);
            // A non-2xx token response becomes UnableToGetDataException, which aborts the storage
            // call that needed the token.
            if (!response.getStatusCode().is2xxSuccessful()) {
                LOGGER.debug("Error response from workspace {}", response);
                throw new UnableToGetDataException();
            }
            JsonNode jsonNode = response.getBody();
            return jsonNode.get("access_token").asText();
        } catch (URISyntaxException e) {
            // A malformed root URL becomes UnableToGetDataException here, but the storage methods
            // parse the same URL earlier when building their own path, so they report it as a
            // serialization error first.
            throw new UnableToGetDataException(e);
        }
    }

    private String getAuthHeaderValue() {
        final String clientIdStr = "greenbox";
        final String clientSecret = clientSecretDecryptor.getDecryptedClientSecret();
        String key = clientIdStr + ":" + clientSecret;
        // Base64 output is pure ASCII, so reading the encoded bytes back as UTF-8 loses nothing.
        String base64 = new String(Base64.getEncoder().encode(key.getBytes()),
                Charset.forName("UTF-8"));
        return "Basic " + base64;
    }
}
