package com.vmware.endusercatalog.mobileflows.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Preconditions;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.mobileflows.domain.ConnectorRegistrationStatusBean;
import com.vmware.endusercatalog.mobileflows.domain.EndUserApprovalConnector;
import com.vmware.endusercatalog.mobileflows.domain.EndUserApprovalConnectorStatus;
import com.vmware.endusercatalog.mobileflows.domain.MobileFlowsConnector;
import com.vmware.endusercatalog.mobileflows.exceptions.ConnectorDiscoveryFailedException;
import com.vmware.endusercatalog.mobileflows.exceptions.ConnectorRegistrationStatusQueryFailedException;
import com.vmware.endusercatalog.mobileflows.exceptions.EndUserApprovalConnectorsFetchFailedException;
import com.vmware.endusercatalog.mobileflows.exceptions.HateoasTraversalFailedException;
import com.vmware.endusercatalog.mobileflows.exceptions.MobileFlowsNotConfiguredException;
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
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Gets approval connectors for an end user.
 *
 */
@Service
public class ApprovalNotificationService {

    @SuppressFBWarnings(justification = "generated code")
    private static final Logger LOGGER = LoggerFactory.getLogger(ApprovalNotificationService.class);

    /**
     * Combined with the link name below to form the JSON path
     * "$._links.notification_connector_status.href".
     */
    private static final String HAL_LINKS_PATH_PREFIX = "$._links.";
    private static final String EMBEDDED = "_embedded";
    private static final String CONNECTORS = "connectors";
    private static final String CONNECTOR_STATUS = "status";
    private static final String CONNECTOR_ID = "id";
    private static final String MF_CONNECTOR_STATUS_ENABLED = "ENABLED";
    private static final String MF_CONNECTOR_STATUS_CAN_BE_ENABLED = "CAN_BE_ENABLED";
    private static final String MF_CONNECTOR_STATUS_AUTH_ERROR = "AUTH_ERROR";
    private static final String MF_CONNECTOR_STATUS_UNHEALTHY = "UNHEALTHY";
    /**
     * The same empty list instance is returned whenever no statuses are found.
     */
    private static final List<ConnectorRegistrationStatusBean> NO_CONNECTOR_REGISTRATION_STATUSES =
        new ArrayList<>();
    private static final List<EndUserApprovalConnector> NO_END_USER_APPROVAL_CONNECTORS =
        new ArrayList<>();
    /**
     * Built during class initialization from the MF_* string constants. Because those are
     * compile-time constants, their declaration order does not matter. If they ever become
     * computed values, they must be declared above this field.
     */
    private static final Map<String, EndUserApprovalConnectorStatus> CONNECTOR_STATUS_MAP =
        setupConnectorRegistrationStatusMappings();

    /**
     * JSON path to get the connector status query API URL template from the discovery API repsonse.
     */
    static final String[] CONNECTOR_STATUS_API_JSON_PATH = {
        HAL_LINKS_PATH_PREFIX + "notification_connector_status.href"
    };

    /**
     * Params to expand the connector status query API URL template to make the API call.
     */
    static final Map<String, Object> CONNECTOR_STATUS_API_TEMPLATE_PARAMS =
        getUriTemplateParamsForConnectorStatusQuery();

    /**
     * The connector status URI template is expanded with this parameter name. The params map is
     * built at class load.
     */
    public static final String APPLICATION_PARAM = "application";

    @Autowired
    private TraversonClient client;

    @Autowired
    private ApprovalConnectorDiscoveryService discoveryService;

    /**
     * Get the approval connectors for the end user.
     *
     * @param tenantAdapters Tenant adapters.
     * @param context User context.
     * @return List of approval connectors for the end user.
     */
    public List<EndUserApprovalConnector> getApprovalConnectorsForEndUser(
        TenantAdapters tenantAdapters,
        UserContext context) {
        // These checks sit outside the try, so a null argument surfaces as
        // IllegalArgumentException and is never wrapped by the failure handler.
        Preconditions.checkArgument(Objects.nonNull(tenantAdapters), "Tenant adapters cannot be null.");
        Preconditions.checkArgument(Objects.nonNull(context), "User context cannot be null.");

        final String tenantId = tenantAdapters.getTenantId();
        final String userId = context.getAuthenticatedUserId();
        LOGGER.info("Received request from {} to get the approval connectors for the user {} of tenant {}.",
            context.getDeviceUdid(), userId, tenantId);
        // Anything thrown from here on goes through the handler below, which rethrows the three
        // known failure types unchanged and wraps everything else.
        try {
            // 1. Get the list of notification connectors applicable for the user along with their status.
            final List<ConnectorRegistrationStatusBean> connectorStatuses =
                getConnectorRegistrationStatuses(tenantAdapters, context);
            // 2. Return the approval connectors based on the connector statuses.
            return asEndUserApprovalConnectors(tenantAdapters, context, connectorStatuses);
        } catch (Exception failure) {
            // The handler always throws, so this return is never reached; it exists only so the
            // method compiles.
            return handleEndUserApprovalConnectorsFetchFailures(failure, tenantId, userId);
        }
    }

    /**
     * Get the list of notification connectors applicable for the user with their registration status.
     *
     * @param tenantAdapters Tenant adapters.
     * @param context User context.
     * @return List of connectors with their registration statuses.
     */
    private List<ConnectorRegistrationStatusBean> getConnectorRegistrationStatuses(TenantAdapters tenantAdapters,
        UserContext context) {
        final String tenantId = tenantAdapters.getTenantId();
        final String userId = context.getAuthenticatedUserId();
        final String accessToken = context.getAccessToken();
        final String deviceId = context.getDeviceUdid();
        // Throws MobileFlowsNotConfiguredException before any remote call when the tenant has no
        // Mobile Flows adapter.
        final String mobileFlowsUrl = MobileFlowsUtils.getMobileFlowsUrl(tenantAdapters);
        LOGGER.info(
            "Received request from {} to find out the registration status of connectors applicable for user {} of tenant {} from service {}.",
        deviceId, userId, tenantId, mobileFlowsUrl);
        // 1. Execution the connector status query.
        final ResponseEntity<JsonNode> connectorStatusResponse =
            executeConnectorRegistrationStatusQuery(mobileFlowsUrl, tenantId, userId, accessToken);
        // 2. Process the response.
        final List<ConnectorRegistrationStatusBean> connectorStatuses =
            processConnectorRegistrationStatusResponse(connectorStatusResponse, tenantId, userId);
        LOGGER.info(
            "Processed request from {} to find out the registration status of connectors applicable for user {} of tenant {}. Found {} connectors.",
            deviceId, userId, tenantId, connectorStatuses.size());
        return connectorStatuses;
    }

    /**
     * Executes the query for getting the list of notification connectors and their statuses.
     *
     * @param mobileFlowsUrl Mobile flows (discovery) URL.
     * @param tenantId Tenant id.
     * @param userId User id.
     * @param accessToken Access token the user started the flow with.
     * @return Response from an API call to discover notification connectors configured for the tenant.
     */
    private ResponseEntity<JsonNode> executeConnectorRegistrationStatusQuery(String mobileFlowsUrl,
        String tenantId, String userId, String accessToken) {
        try {
            // Starts at the Mobile Flows URL and follows the HAL link at
            // CONNECTOR_STATUS_API_JSON_PATH. The link's URI template is expanded with the fixed
            // params and the result is read as a JsonNode.
            return client.traverse(
                    mobileFlowsUrl,
                    getHttpHeaders(accessToken),
                    CONNECTOR_STATUS_API_JSON_PATH,
                    CONNECTOR_STATUS_API_TEMPLATE_PARAMS,
                    JsonNode.class);
        } catch(HateoasTraversalFailedException e) {
            LOGGER.error("Encountered exception {} while querying for registration statuses of connectors applicable " +
                "for user {} of tenant {}.",
                e.getMessage(), userId, tenantId, e);
            // Wrapped in a type the top-level handler rethrows as is, so callers see a
            // status-query failure rather than a generic fetch failure.
            throw new ConnectorRegistrationStatusQueryFailedException(e, tenantId, userId);
        }
    }

    /**
     * Process the response from discovery API.
     *
     * @param connectorStatusResponse Connector status query response.
     * @param tenantId Tenant id.
     * @param userId User id.
     * @return List of connectors with their registration statuses.
     */
    private List<ConnectorRegistrationStatusBean> processConnectorRegistrationStatusResponse(
        ResponseEntity<JsonNode> connectorStatusResponse, String tenantId, String userId) {
        final HttpStatus responseStatus = connectorStatusResponse.getStatusCode();
        final JsonNode responseBody = connectorStatusResponse.getBody();

        // Only a 2xx response is parsed. Any other status fails the whole request instead of
        // yielding an empty list.
        if (responseStatus.is2xxSuccessful()) {
            LOGGER.info("Processing connector registration status query response for user {} of tenant {}.", userId,
                tenantId);
            return getConnectorRegistrationStatuses(responseBody, tenantId, userId);
        }

        // A missing body is logged as "{}" so the log line always has a message.
        final String errorMsg = Objects.nonNull(responseBody) ? responseBody.toString() : "{}";
        LOGGER.error("Failed to determine the status of registration of connectors applicable for user {} of tenant {}. " +
                "Error status: {}, Error message: {}.", userId, tenantId, responseStatus, errorMsg);
        throw new ConnectorRegistrationStatusQueryFailedException(tenantId, userId);
    }

    /**
     * Get the connector registration statuses from the connector status query response.
     *
     * @param connectorStatusQueryResponse Connector status query response.
     * @param tenantId Tenant id.
     * @param userId User id
     * @return List of connectors with their registration statuses.
     */
    private List<ConnectorRegistrationStatusBean> getConnectorRegistrationStatuses(
        JsonNode connectorStatusQueryResponse, String tenantId, String userId) {
        // A null body, a missing _embedded.connectors, or a non-array value all give the empty
        // list. Jackson's path() returns a missing node rather than null, so the chain never needs
        // null checks.
        return Optional.ofNullable(connectorStatusQueryResponse)
            .map(responseBody -> responseBody.path(EMBEDDED).path(CONNECTORS))
            .filter(JsonNode::isArray)
            .map(connectorStatuses ->
                convertToConnectorRegistrationStatusBeans(tenantId, userId, connectorStatuses))
            .orElseGet(() -> {
                LOGGER.info("No connector registration statuses were found for user {} of tenant {}.",
                    userId, tenantId);
                return NO_CONNECTOR_REGISTRATION_STATUSES;
            });
    }

    /**
     * Extracts details of supported connectors from the connector list.
     */
    private List<ConnectorRegistrationStatusBean> convertToConnectorRegistrationStatusBeans(
        String tenantId, String userId, JsonNode connectorStatuses) {
        // Entries without a non-blank id or status are dropped silently. The order of the response
        // array is kept.
        return StreamSupport.stream(connectorStatuses.spliterator(), false)
            .filter(this::isConnectorStatusNodeSupported)
            .map(connectorStatus -> asConnectorRegistrationStatusBean(tenantId, userId, connectorStatus))
            .collect(Collectors.toList());
    }

    /**
     * Checks if the specified JSON node representing a connector status is supported. We support
     * this node if it provides all the information required to get the details of the connector.
     *
     * @param connectorStatusNode Connector status node.
     * @return True if node representing the connector status can be consumed. False otherwise.
     */
    private boolean isConnectorStatusNodeSupported(JsonNode connectorStatusNode) {
        // Both fields must hold text. For example, {"id":"a"} with no status is skipped.
        return isConnectorIdKnown(connectorStatusNode) &&
               isConnectorStatusKnown(connectorStatusNode);
    }

    /**
     * Checks if the specified JSON node representing a connector has identification information.
     *
     * @param connector Connector JSON node.
     */
    private boolean isConnectorIdKnown(JsonNode connector) {
        return StringUtils.hasText(JsonUtils.getAttributeValueAsString(connector, CONNECTOR_ID));
    }

    /**
     * Checks if the specified JSON node representing a connector has status information.
     *
     * @param connector Connector JSON node.
     */
    private boolean isConnectorStatusKnown(JsonNode connector) {
        return StringUtils.hasText(JsonUtils.getAttributeValueAsString(connector, CONNECTOR_STATUS));
    }

    /**
     * Make the connector registration status bean from the status json.
     *
     * @param tenantId Tenant id.
     * @param userId User Id.
     * @param connectorStatus Connector registration status json node.
     * @return Connector registration status bean.
     */
    private ConnectorRegistrationStatusBean asConnectorRegistrationStatusBean(String tenantId, String userId,
        JsonNode connectorStatus) {
        final String id = JsonUtils.getAttributeValueAsString(connectorStatus, CONNECTOR_ID);
        final String status = JsonUtils.getAttributeValueAsString(connectorStatus, CONNECTOR_STATUS);
        LOGGER.info("Connector Registration Status Details: Tenant: {}, User: {}, Connector Id: {}, Status: {}.",
            tenantId, userId, id, status);
        return ConnectorRegistrationStatusBean.builder()
            .id(id)
            .status(status)
            .build();
    }

    /**
     * Get the list of end user approval connectors for the connector statuses.
     *
     * @param tenantAdapters Tenant adapters.
     * @param context User context.
     * @param connectorStatuses List of connector statuses.
     * @return List of end user approval connectors for the connector statuses.
     */
    private List<EndUserApprovalConnector> asEndUserApprovalConnectors(TenantAdapters tenantAdapters,
        UserContext context, List<ConnectorRegistrationStatusBean> connectorStatuses) {
        final String tenantId = tenantAdapters.getTenantId();
        final String userId = context.getAuthenticatedUserId();

        // With no statuses, discovery is not called at all.
        if (CollectionUtils.isEmpty(connectorStatuses)) {
            LOGGER.info("No approval connectors found for user {} of tenant {}.", userId, tenantId);
            return NO_END_USER_APPROVAL_CONNECTORS;
        }

        // The status query returns ids only, so names come from a separate discovery call.
        final Map<String, String> connectorNamesByIds = discoverConnectorNames(tenantAdapters, context);
        // If nothing is discovered, the result is empty even when statuses were found.
        if (CollectionUtils.isEmpty(connectorNamesByIds)) {
            LOGGER.info("No connectors discovered for user {} of tenant {}.", userId, tenantId);
            return NO_END_USER_APPROVAL_CONNECTORS;
        }

        // The output follows the order of the status list. Only ids that also appear in discovery
        // with a non-blank name are kept.
        return connectorStatuses.stream()
            // Ignore connectors whose names weren't discovered.
            .filter(connectorStatus ->
                StringUtils.hasText(connectorNamesByIds.get(connectorStatus.getId())))
            .map(connectorStatus -> {
                final String id = connectorStatus.getId();
                final String name = connectorNamesByIds.get(id);
                // The lookup is exact and case-sensitive. Any status not in the map, for example
                // "enabled" or "DISABLED", becomes UNKNOWN.
                final EndUserApprovalConnectorStatus status =
                    CONNECTOR_STATUS_MAP.getOrDefault(connectorStatus.getStatus(),
                        EndUserApprovalConnectorStatus.UNKNOWN);
                return asEndUserApprovalConnector(id, name, status, tenantId, userId);
            })
            .collect(Collectors.toList());
    }

    /**
     * Discovers the connectors to identify their names. Since the connector status query doesn't
     * return names, we need to match the connector ids with their names. For this matching, we need
     * to discover the connectors.
     *
     * @param tenantAdapters Tenant adapters.
     * @param context User context.
     * @return Map containing connector ids and the corresponding names.
     */
    private Map<String, String> discoverConnectorNames(TenantAdapters tenantAdapters,
        UserContext context) {
        // Two discovered connectors with the same id make Collectors.toMap throw
        // IllegalStateException. That reaches the top-level handler and is wrapped as a fetch
        // failure. Blank names are filtered first, so no null value reaches toMap.
        return discoveryService.discoverConnectors(tenantAdapters, context).stream()
            // Ignore connectors missing info we consider to be required.
            .filter(connector ->
                (StringUtils.hasText(connector.getId()) && StringUtils.hasText(connector.getName())))
            .collect(Collectors.toMap(MobileFlowsConnector::getId, MobileFlowsConnector::getName));
    }

    private EndUserApprovalConnector asEndUserApprovalConnector(String id, String name,
        EndUserApprovalConnectorStatus status, String tenantId, String userId) {
        final EndUserApprovalConnector endUserApprovalConnector = EndUserApprovalConnector.builder()
            .id(id)
            .name(name)
            .status(status)
            .build();
        LOGGER.info("End user approval connector Details - Tenant: {}, User Id: {}, Connector name: {}, Connector id: {}, Connector status: {}",
            tenantId, userId, name, id, status);
        return endUserApprovalConnector;
    }

    /**
     * Handle failures encountered while fetching the approval connectors for an end user.
     * Known failures are rethrown as they are; any other failure is wrapped.
     *
     * @param failure Failure that occurred while fetching the connectors.
     * @param tenantId Tenant id.
     * @param userId User id.
     * @return Never returns normally; always throws.
     */
    private List<EndUserApprovalConnector> handleEndUserApprovalConnectorsFetchFailures(Exception failure,
        String tenantId, String userId) {
        // Each helper throws only when the type matches and otherwise returns, so only
        // unrecognised failures reach the logging and wrapping below.
        throwIfConnectorRegistrationStatusesQueryFailed(failure);
        throwIfConnectorDiscoveryFailed(failure);
        throwIfMobileFlowsNotConfiguredException(failure);

        LOGGER.error("Encountered error {} while getting approval connectors for the user {} of tenant {}.",
            failure.getMessage(), userId, tenantId, failure);
        throw new EndUserApprovalConnectorsFetchFailedException(failure, tenantId, userId);
    }

    private void throwIfConnectorDiscoveryFailed(Exception exception) {
        if (exception instanceof ConnectorDiscoveryFailedException) {
            throw (ConnectorDiscoveryFailedException) exception;
        }
    }

    private void throwIfConnectorRegistrationStatusesQueryFailed(Exception exception) {
        if (exception instanceof ConnectorRegistrationStatusQueryFailedException) {
            throw (ConnectorRegistrationStatusQueryFailedException) exception;
        }
    }

    private void throwIfMobileFlowsNotConfiguredException(Exception exception) {
        if (exception instanceof MobileFlowsNotConfiguredException) {
            throw (MobileFlowsNotConfiguredException) exception;
        }
    }

    /**
     * Return the http header to be used for making the API call.
     *
     * @param accessToken OAuth access token the user started the flow with.
     * @return HTTP Headers.
     */
    static HttpHeaders getHttpHeaders(String accessToken) {
        final HttpHeaders headers = new HttpHeaders();
        // The HAL media type is requested because the traversal reads links from the _links
        // section of the response.
        headers.setAccept(Collections.singletonList(MediaTypes.HAL_JSON));
        // A blank or null token means no Authorization header is sent.
        if (StringUtils.hasText(accessToken)) {
            headers.set("Authorization", "Bearer " + accessToken);
        }
        return headers;
    }

    /**
     * Returns the params to be used to expand the notification connector status query API's URI
     * template string.
     *
     * @return Map containing the params for the Connector Status Query API.
     */
    static Map<String, Object> getUriTemplateParamsForConnectorStatusQuery() {
        final Map<String, Object> templateParameters = new HashMap<>();
        // Fixed value used to expand the application variable of the status query URI template.
        templateParameters.put(APPLICATION_PARAM, "intelligenthub");
        return templateParameters;
    }

    /**
     * Set up the mappings for the connector statuses.
     *
     * @return Map containing the status mappings.
     */
    private static Map<String, EndUserApprovalConnectorStatus> setupConnectorRegistrationStatusMappings() {
        // CAN_BE_ENABLED and UNHEALTHY both map to IN_PROGRESS. Only AUTH_ERROR asks the user to
        // act.
        final Map<String, EndUserApprovalConnectorStatus> connectorRegStatusMap = new HashMap<>();
        connectorRegStatusMap.put(MF_CONNECTOR_STATUS_ENABLED,
                EndUserApprovalConnectorStatus.REGISTERED);
        connectorRegStatusMap.put(MF_CONNECTOR_STATUS_CAN_BE_ENABLED,
                EndUserApprovalConnectorStatus.IN_PROGRESS);
        connectorRegStatusMap.put(MF_CONNECTOR_STATUS_AUTH_ERROR,
                EndUserApprovalConnectorStatus.PENDING_USER_ACTION);
        connectorRegStatusMap.put(MF_CONNECTOR_STATUS_UNHEALTHY,
                EndUserApprovalConnectorStatus.IN_PROGRESS);
        return connectorRegStatusMap;
    }
}
