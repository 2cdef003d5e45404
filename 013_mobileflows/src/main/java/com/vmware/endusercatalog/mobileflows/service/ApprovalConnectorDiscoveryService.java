/*
 * Finds, for a tenant, the mobileflows connectors that support approval notifications.
 * discoverConnectors checks its inputs, then traverses from the tenant's mobileflows URL through
 * the discovery and connectors links, sending bearer-token HAL headers and fixed paging
 * parameters. It keeps only the embedded connector entries that have an id, a name and a true
 * object_types.card.pollable flag, and maps each one to a MobileFlowsConnector.
 * isConnectorAvailable runs a full discovery and matches a connector id against the result.
 * Failures during traversal or parsing surface as ConnectorDiscoveryFailedException.
 */
package com.vmware.endusercatalog.mobileflows.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Preconditions;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.mobileflows.domain.MobileFlowsConnector;
import com.vmware.endusercatalog.mobileflows.exceptions.ConnectorDiscoveryFailedException;
import com.vmware.endusercatalog.repositories.TenantAdapters;
import com.vmware.endusercatalog.utils.JsonUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.hateoas.MediaTypes;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class ApprovalConnectorDiscoveryService {

    @SuppressFBWarnings(justification = "generated code")
    private static final Logger LOGGER = LoggerFactory.getLogger(ApprovalConnectorDiscoveryService.class);

    /**
     * JsonPath prefix that selects an entry under the HAL _links object; each path below ends in
     * .href to take the link URL.
     */
    private static final String HAL_LINKS_PATH_PREFIX = "$._links.";

    /**
     * HAL link paths followed from the mobileflows service root to reach the connectors resource.
     */
    private static final String DISCOVERY_JSON_PATH = HAL_LINKS_PATH_PREFIX + "discovery.href";
    private static final String CONNECTORS_JSON_PATH = HAL_LINKS_PATH_PREFIX + "connectors.href";
    private static final String PAGE_NUMBER_PARAM = "page";
    private static final String PAGE_SIZE_PARAM = "size";

    /** JSON objects from the mobileflows services **/
    private static final String EMBEDDED = "_embedded";
    private static final String CONNECTORS = "connectors";
    private static final String CONNECTOR_NAME = "name";
    private static final String CONNECTOR_ID = "id";
    private static final String CONNECTOR_OBJECT_TYPES = "object_types";
    private static final String CONNECTOR_POLLABLE_CARD_TYPE = "pollable";

    /**
     * The request asks for page 0 with size 30, and discoverConnectors issues a single traversal
     * with these values.
     */
    private static final Integer PAGE_NUMBER = 0;
    private static final Integer PAGE_SIZE = 30;
    /**
     * Returned by getConnectors when the response has no connectors array.
     */
    private static final List<MobileFlowsConnector> NO_CONNECTORS = new ArrayList<>();

    /**
     * Middle key of the object_types.card.pollable path that isApprovalNotificationSupported
     * reads.
     */
    static final String CONNECTOR_CARD_TYPE = "card";
    /**
     * Link paths handed to the traversal, with the discovery link before the connectors link.
     */
    static final String[] CONNECTORS_DISCOVERY_JSON_PATHS = new String[] { DISCOVERY_JSON_PATH, CONNECTORS_JSON_PATH };
    /**
     * Static fields initialize in textual order, and boxed Integers are not constant variables.
     * PAGE_NUMBER and PAGE_SIZE must therefore stay declared above this field, or the map would
     * hold nulls.
     */
    public static final Map<String, Object> CONNECTOR_DISCOVERY_URI_TEMPLATE_PARAMS = getUriTemplateParamsForConnectorDiscovery();

    /**
     * Spring-injected client that performs the link traversal.
     */
    @Autowired
    private TraversonClient client;

    /**
     * Never returns null: a missing array yields NO_CONNECTORS, and every failure path throws.
     * Null inputs raise IllegalArgumentException before any request is made.
     */
    public List<MobileFlowsConnector> discoverConnectors(TenantAdapters tenantAdapters, UserContext context) {
        validateMandatoryInputsForConnectorDiscovery(tenantAdapters, context);

        String tenantId = tenantAdapters.getTenantId();
        LOGGER.info("Received request to discover connectors for tenant {}.", tenantId);

        // This runs outside the try, so anything it throws is not wrapped in
        // ConnectorDiscoveryFailedException.
        String mobileFlowsUrl = MobileFlowsUtils.getMobileFlowsUrl(tenantAdapters);
        try {
            ResponseEntity<JsonNode> responseEntity = client.traverse(mobileFlowsUrl,
                    getHttpHeaders(context.getAccessToken()), CONNECTORS_DISCOVERY_JSON_PATHS,
                    CONNECTOR_DISCOVERY_URI_TEMPLATE_PARAMS, JsonNode.class);

            HttpStatus responseStatus = responseEntity.getStatusCode();
            // This throw is caught below and rethrown as is by handleConnectorDiscoveryFailure, so
            // it is not wrapped a second time.
            if (!responseStatus.is2xxSuccessful()) {
                LOGGER.error("Discovery of connectors failed for tenant {} with error: {}.", tenantId, responseStatus);
                throw new ConnectorDiscoveryFailedException(tenantId);
            }

            LOGGER.info("Processing connector discovery response from {} for tenant {}.", mobileFlowsUrl, tenantId);
            return getConnectors(tenantId, responseEntity.getBody());
        } catch (Exception e) {
            // handleConnectorDiscoveryFailure always throws, so this return is never reached; it
            // only satisfies the compiler.
            handleConnectorDiscoveryFailure(e, tenantId);
            return null;
        }
    }

    /**
     * Runs a full discovery on every call, and any discovery exception propagates to the caller.
     */
    public boolean isConnectorAvailable(TenantAdapters tenantAdapters, UserContext context, String connectorId) {
        validateMandatoryInputsForConnectorDiscovery(tenantAdapters, context);
        // Checked after tenantAdapters and context, so a null adapter is reported first. Empty or
        // whitespace-only ids fail here too.
        Preconditions.checkArgument(StringUtils.hasText(connectorId), "Connector id cannot be null.");

        String tenantId = tenantAdapters.getTenantId();
        LOGGER.info("Received request to check the availability of approval connector {} for tenant {}.", connectorId,
                tenantId);

        // Ids are compared ignoring case, so a request for ABC matches a discovered abc. An empty
        // discovery result yields false.
        boolean isConnectorAvailable = discoverConnectors(tenantAdapters, context).stream().map(MobileFlowsConnector::getId)
                .anyMatch(availableConnector -> availableConnector.equalsIgnoreCase(connectorId));
        LOGGER.info("Processed request to check the availability of approval connector {} for tenant {}. Result: {}",
                connectorId, tenantId, isConnectorAvailable);
        return isConnectorAvailable;
    }

    /**
     * Preconditions throws IllegalArgumentException. For isConnectorAvailable these checks run
     * twice, because discoverConnectors repeats them.
     */
    private void validateMandatoryInputsForConnectorDiscovery(TenantAdapters tenantAdapters, UserContext context) {
        Preconditions.checkArgument(Objects.nonNull(tenantAdapters), "Tenant adapters cannot be null.");
        Preconditions.checkArgument(Objects.nonNull(context), "User context cannot be null.");
    }

    /**
     * Gets all the connectors that support approval notifications. Connectors without an id or name are skipped.
     */
    private List<MobileFlowsConnector> getConnectors(String tenantId, JsonNode responseBody) {
        // path returns a missing node rather than null for absent fields. A body without _embedded
        // or connectors therefore fails the isArray filter and falls through to NO_CONNECTORS, as
        // do a null body and a connectors value that is an object.
        return Optional.ofNullable(responseBody)
                .map(body -> body.path(EMBEDDED).path(CONNECTORS))
                .filter(JsonNode::isArray)
                .map(connectorsNode -> convertToConnectors(tenantId, connectorsNode))
                .orElseGet(() -> {
                    LOGGER.info("No connectors supporting approval notifications were found for tenant {}.", tenantId);
                    return NO_CONNECTORS;
                });
    }

    private List<MobileFlowsConnector> convertToConnectors(String tenantId, JsonNode connectorsArray) {
        // Sequential stream over the array elements. Filtering comes before mapping, so
        // asConnector only sees entries with a usable id and name.
        return StreamSupport.stream(connectorsArray.spliterator(), false)
                .filter(this::isSupportedConnectorNode)
                .map(connectorNode -> asConnector(tenantId, connectorNode))
                .collect(Collectors.toList());
    }

    private boolean isSupportedConnectorNode(JsonNode connectorNode) {
        // Short-circuits, so an entry without an id is dropped before its name is read. Example:
        // {id: a1, name: A, object_types: {card: {pollable: true}}} passes, while the same entry
        // with pollable false or missing is dropped.
        return isConnectorIdKnown(connectorNode)
                && isConnectorNameKnown(connectorNode)
                && isApprovalNotificationSupported(connectorNode);
    }

    private boolean isConnectorIdKnown(JsonNode connector) {
        return StringUtils.hasText(JsonUtils.getAttributeValueAsString(connector, CONNECTOR_ID));
    }

    private boolean isConnectorNameKnown(JsonNode connector) {
        return StringUtils.hasText(JsonUtils.getAttributeValueAsString(connector, CONNECTOR_NAME));
    }

    private boolean isApprovalNotificationSupported(JsonNode connectorNode) {
        // A missing level gives a missing node whose asBoolean(false) is false, so an entry is
        // kept only when the pollable value reads as true.
        return connectorNode.path(CONNECTOR_OBJECT_TYPES)
                .path(CONNECTOR_CARD_TYPE)
                .path(CONNECTOR_POLLABLE_CARD_TYPE)
                .asBoolean(false);
    }

    /**
     * Rereads the id and name the filter already checked; only these two values are copied into
     * the result.
     */
    private MobileFlowsConnector asConnector(String tenantId, JsonNode connector) {
        String connectorId = JsonUtils.getAttributeValueAsString(connector, CONNECTOR_ID);
        String connectorName = JsonUtils.getAttributeValueAsString(connector, CONNECTOR_NAME);

        LOGGER.info("Found connector supporting approval notifications: tenant: {}, name: {}, id: {}.", tenantId, connectorName,
                connectorId);

        return MobileFlowsConnector.builder()
                .id(connectorId)
                .name(connectorName)
                .build();
    }

    private void handleConnectorDiscoveryFailure(Exception e, String tenantId) {
        // Discovery exceptions, including the one thrown for a non-2xx status, pass through
        // unchanged instead of being nested in a new one.
        if (e instanceof ConnectorDiscoveryFailedException) {
            throw ((ConnectorDiscoveryFailedException) e);
        }
        // Passing e after the placeholder arguments makes SLF4J log its stack trace.
        LOGGER.error("Encountered exception {} while discovering connectors for tenant {}.", e.getMessage(), tenantId, e);
        throw new ConnectorDiscoveryFailedException(e, tenantId);
    }

    static HttpHeaders getHttpHeaders(String accessToken) {
        HttpHeaders httpHeaders = new HttpHeaders();
        // The Authorization header is omitted when the token is null, empty or whitespace-only.
        if (StringUtils.hasText(accessToken)) {
            httpHeaders.set(HttpHeaders.AUTHORIZATION, "Bearer " + accessToken);
        }
        httpHeaders.setContentType(MediaType.APPLICATION_JSON);
        // Asks for HAL JSON, the format whose _links and _embedded members the paths and parsing
        // here read.
        httpHeaders.setAccept(Collections.singletonList(MediaTypes.HAL_JSON));
        return httpHeaders;
    }

    private static Map<String, Object> getUriTemplateParamsForConnectorDiscovery() {
        Map<String, Object> templateParameters = new HashMap<>();
        templateParameters.put(PAGE_NUMBER_PARAM, PAGE_NUMBER);
        templateParameters.put(PAGE_SIZE_PARAM, PAGE_SIZE);
        // Read-only, so put on this public constant throws UnsupportedOperationException.
        return Collections.unmodifiableMap(templateParameters);
    }

}
