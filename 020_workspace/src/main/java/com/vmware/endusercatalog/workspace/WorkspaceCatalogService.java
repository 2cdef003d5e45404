/*
 * Fetches a user's application catalog from a workspace server with one POST search request and
 * passes each catalog item that has a name to a caller-supplied consumer. Both public entry points
 * check the consumer and then call fetchWorkspaceCatalog, which checks and casts the attributes;
 * getWorkspaceCatalog then builds the headers and URL, posts the search and returns the response's
 * "items" array, which iterateAppCatalog streams to the consumer. The two entry points differ only
 * in how they treat WorkspaceCatalogException: the first lets it propagate, and the second returns
 * it in an Optional.
 */
package com.vmware.endusercatalog.workspace;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.google.common.base.Preconditions;
import com.vmware.endusercatalog.adapters.AppCatalogService;
import com.vmware.endusercatalog.auth.AuthenticationService;
import com.vmware.endusercatalog.auth.UnauthorizedAccessException;
import com.vmware.endusercatalog.client.HttpRequestData;
import com.vmware.endusercatalog.client.RestHttpClient;
import com.vmware.endusercatalog.domain.AdapterAttributes;
import com.vmware.endusercatalog.domain.AdapterType;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.domain.workspace.WorkspaceAdapterAttributes;
import com.vmware.endusercatalog.utils.JsonUtils;
import com.vmware.endusercatalog.utils.UrlUtils;
import com.vmware.endusercatalog.workspace.exception.WorkspaceCatalogException;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.StreamSupport;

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
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestClientException;

/**
 * Service implementation to support fetching application catalog from workspace
 */
@Service("workspaceCatalogService")
public class WorkspaceCatalogService implements AppCatalogService {

    @SuppressFBWarnings(justification = "generated code")
    private static final Logger LOGGER = LoggerFactory.getLogger(WorkspaceCatalogService.class);

    /**
     * Template parameter name that is replaced in the search URL's {pageSize} placeholder.
     */
    public static final String PAGE_SIZE = "pageSize";

    private static final String APPLICATION = "application";

    /**
     * Subtype of the request body's media type; with APPLICATION and UTF-8 it forms
     * "application/vnd.vmware.horizon.manager.catalog.search+json;charset=UTF-8".
     */
    private static final String GET_CATALOG_ITEMS_CONTENT_TYPE = "vnd.vmware.horizon.manager.catalog.search+json";

    /**
     * Subtype of the single media type sent in the Accept header, under the "application" major
     * type.
     */
    private static final String GET_CATALOG_ITEMS_ACCEPT_TYPE = "vnd.vmware.horizon.manager.catalog.item.list+json";

    private static final Charset UTF_8_CHARSET = StandardCharsets.UTF_8;

    /**
     * Authorization scheme prefix; the trailing space separates it from the token, so a token
     * "abc" gives "HZN abc".
     */
    private static final String HZN_HEADER = "HZN ";

    // To distinguish the end user IP from other intermediaries.
    private static final String X_FORWARDED_FOR = "x-forwarded-for";

    /**
     * Field of the response body that holds the array of catalog items.
     */
    static final String ITEMS = "items";

    /**
     * Because the stream is parallel, the consumer can be called from several threads at once and
     * in no fixed order, so it must tolerate concurrent calls.
     */
    static final boolean PARALLEL_STREAM = true;

    @Autowired
    @Qualifier("workspaceRestHttpClient")
    private RestHttpClient httpClient;

    @Autowired
    @Qualifier("wsAuthService")
    private AuthenticationService workspaceAuthService;

    /**
     * Defaults to 5000 when the property is unset; only the page starting at index 0 is requested,
     * so items beyond this size are never fetched.
     */
    @Value("${euc.workspace.catalog.search.pageSize:5000}")
    private int catalogItemsQueryPageSize;

    @Override
    public void forEachCatalogItem(AdapterAttributes adapterAttributes,
                                   UserContext userContext,
                                   Consumer<JsonNode> catalogItemConsumer) {
        // Checked before any remote call, so a null consumer fails with IllegalArgumentException
        // and no request is sent.
        Preconditions.checkArgument(Objects.nonNull(catalogItemConsumer),
                "Catalog item consumer can't be null");

        Optional<ArrayNode> catalogItemsNodeOptional =
                fetchWorkspaceCatalog(adapterAttributes, userContext);

        // When the response had no "items" field the Optional is empty and the consumer is never
        // called.
        iterateAppCatalog(catalogItemConsumer, catalogItemsNodeOptional);


    }

    @Override
    public Optional<Exception> forEachCatalogItemWithExceptionHandling(AdapterAttributes adapterAttributes,
                                                                       UserContext userContext,
                                                                       Consumer<JsonNode> catalogItemConsumer) {
        Preconditions.checkArgument(Objects.nonNull(catalogItemConsumer),
                "Catalog item consumer can't be null");

        // Only WorkspaceCatalogException is caught and returned; other exceptions, such as the
        // IllegalArgumentException thrown by the argument checks, still propagate.
        Optional<ArrayNode> catalogItemsNodeOptional;
        try {
            catalogItemsNodeOptional = fetchWorkspaceCatalog(adapterAttributes, userContext);
        }
        catch (WorkspaceCatalogException exception) {
            return Optional.of(exception);
        }

        iterateAppCatalog(catalogItemConsumer, catalogItemsNodeOptional);

        // An empty result means success, including when there were no catalog items.
        return Optional.empty();
    }

    /**
     * Iterate through Application Catalog and pass each catalog item as input to the input consumer.
     *
     * @param catalogItemConsumer input consumer
     * @param catalogItemsNodeOptional Optional of catalog items
     */
    private void iterateAppCatalog(Consumer<JsonNode> catalogItemConsumer, Optional<ArrayNode> catalogItemsNodeOptional) {
        // StringUtils.hasText is false for a null, empty or whitespace-only "name", so such items
        // are dropped before they reach the consumer.
        catalogItemsNodeOptional
                .ifPresent(catalogItemsNode -> StreamSupport.stream(catalogItemsNode.spliterator(), PARALLEL_STREAM)
                        // Skip catalog items without a name
                        .filter(catalogItemNode -> StringUtils.hasText(JsonUtils
                                .getAttributeValueAsString(catalogItemNode, "name")))
                        .forEach(catalogItemConsumer));
    }

    private Optional<ArrayNode> fetchWorkspaceCatalog(AdapterAttributes adapterAttributes,
                                                      UserContext userContext)  {
        // Both arguments are checked before the attributes are cast to the workspace-specific
        // type.
        Preconditions.checkArgument(Objects.nonNull(adapterAttributes),
                "Workspace adapter attributes can't be null");
        Preconditions.checkArgument(Objects.nonNull(userContext),
                "User context can't be null");

        WorkspaceAdapterAttributes wsAdapterAttributes =
                WorkspaceAdapter.typecastWsAdapterAttributes(adapterAttributes);

        return getWorkspaceCatalog(wsAdapterAttributes, userContext);
    }

    private Optional<ArrayNode> getWorkspaceCatalog(WorkspaceAdapterAttributes wsAdapterAttributes,
                                                    UserContext userContext) {
        // The headers are built outside the try block, so a failure while getting the access token
        // propagates as-is and is not wrapped in WorkspaceCatalogException.
        HttpHeaders httpHeaders = prepareHeadersForWorkspaceCatalogRequest(wsAdapterAttributes, userContext);

        // With the default page size this yields
        // "/SAAS/jersey/manager/api/catalogitems/search?startIndex=0&pageSize=5000".
        String catalogItemsSearchParamsReplacedUrl =
                UrlUtils.replaceUriTemplateParams(
                "/SAAS/jersey/manager/api/catalogitems/search?startIndex=0&pageSize={pageSize}",
                PAGE_SIZE,
                String.valueOf(catalogItemsQueryPageSize));

        // The adapter's base URL is prefixed directly, so a trailing slash in it would produce a
        // double slash before "SAAS".
        String catalogItemsSearchUrl =
                wsAdapterAttributes.getUrl() + catalogItemsSearchParamsReplacedUrl;

        // The first list is empty and the second names "labels" and "authInfo"; the object is
        // serialized to JSON as the POST body.
        CatalogItemsDetailSearchData searchCriteria =
                new CatalogItemsDetailSearchData(new ArrayList<>(), Arrays.asList("labels", "authInfo"));

        try {
            HttpRequestData requestData = new HttpRequestData(catalogItemsSearchUrl,
                    HttpMethod.POST, httpHeaders,
                    JsonUtils.getJsonAsStream(JsonUtils.convertToJson(searchCriteria)));

            // A failed request can arrive either as a non-2xx response handled below or as a
            // RestClientException caught at the end.
            ResponseEntity<JsonNode> responseEntity = httpClient.executeRequestSync(requestData, JsonNode.class);
            if (!responseEntity.getStatusCode().is2xxSuccessful()) {
                // A 401 maps to UnauthorizedAccessException with the tenant and device details;
                // any other non-2xx status becomes WorkspaceCatalogException with no cause.
                if (responseEntity.getStatusCode() == HttpStatus.UNAUTHORIZED) {
                    throw new UnauthorizedAccessException(AdapterType.WORKSPACE,
                            userContext.getTenantCode(), userContext.getDeviceUdid(), userContext.getDeviceType());
                }
                throw new WorkspaceCatalogException(null, userContext.getTenantCode());
            }


            // A body without "items" gives a null node and so an empty Optional; a non-array
            // "items" makes the cast throw ClassCastException.
            return Optional.ofNullable(ArrayNode.class.cast(responseEntity.getBody().get(ITEMS)));
        } catch (RestClientException unmappedErrors) {
            // The client error is kept as the cause, and the tenant code is passed on as the
            // message parameter.
            throw new WorkspaceCatalogException(unmappedErrors, userContext.getTenantCode());
        }
    }

    private HttpHeaders
    prepareHeadersForWorkspaceCatalogRequest(WorkspaceAdapterAttributes wsAdapterAttributes,
                                             UserContext userContext) {
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.set(HttpHeaders.AUTHORIZATION, HZN_HEADER +
                workspaceAuthService.getAccessTokenForUser(userContext, wsAdapterAttributes));

        // The forwarded-for header is sent only when the user context carries a value, so requests
        // made without it omit the header.
        Optional.ofNullable(userContext.getXForwardedFor()).
                ifPresent(userIp -> httpHeaders.add(X_FORWARDED_FOR, userIp));

        // The locale is sent as a language tag, so a locale for English in the United States
        // becomes "en-US".
        Optional.ofNullable(userContext.getLocale()).
                ifPresent(locale -> httpHeaders.set(HttpHeaders.ACCEPT_LANGUAGE, locale.toLanguageTag()));

        List<MediaType> mediaTypes =
                Collections.singletonList(new MediaType(APPLICATION, GET_CATALOG_ITEMS_ACCEPT_TYPE));
        httpHeaders.setAccept(mediaTypes);

        httpHeaders.setContentType(new MediaType(APPLICATION, GET_CATALOG_ITEMS_CONTENT_TYPE, UTF_8_CHARSET));

        return httpHeaders;
    }

}
