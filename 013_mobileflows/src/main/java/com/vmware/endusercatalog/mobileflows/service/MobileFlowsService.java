/*
 * Registers and deregisters a tenant user for approval notifications with a mobile flows service,
 * and keeps the user's stored opt-in and opt-out preferences in step with what is registered. Each
 * public operation reads preferences through the preference service and discovers connectors
 * through the discovery service. It drops the opted-out connectors, then either sends a PUT
 * listing the remaining connectors or a DELETE to the user's registration URL. That URL is looked
 * up again for every request, starting from the tenant's mobile flows endpoint, through the
 * traverson client. Failures go to handler methods that rethrow a few exception types unchanged
 * and wrap every other exception in an operation-specific exception.
 */
package com.vmware.endusercatalog.mobileflows.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Preconditions;
import com.vmware.endusercatalog.client.HttpRequestData;
import com.vmware.endusercatalog.client.RestHttpClient;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.mobileflows.domain.ConnectorRegistrationBean;
import com.vmware.endusercatalog.mobileflows.domain.MobileFlowsConnector;
import com.vmware.endusercatalog.mobileflows.domain.NotificationsRegistrationPayload;
import com.vmware.endusercatalog.mobileflows.exceptions.ConnectorDeregistrationFailedException;
import com.vmware.endusercatalog.mobileflows.exceptions.ConnectorNotFoundException;
import com.vmware.endusercatalog.mobileflows.exceptions.ConnectorRegistrationFailedException;
import com.vmware.endusercatalog.mobileflows.exceptions.DeleteUserRegistrationFailedException;
import com.vmware.endusercatalog.mobileflows.exceptions.MobileFlowsNotConfiguredException;
import com.vmware.endusercatalog.mobileflows.exceptions.NotificationsRegistrationFailedException;
import com.vmware.endusercatalog.preferences.domain.mobileflows.ApprovalNotificationPreferences;
import com.vmware.endusercatalog.preferences.exception.UserPreferencesOperationFailedException;
import com.vmware.endusercatalog.preferences.service.mobileflows.ApprovalNotificationPreferenceService;
import com.vmware.endusercatalog.preferences.service.mobileflows.ApprovalNotificationPreferenceUtils;
import com.vmware.endusercatalog.repositories.TenantAdapters;
import com.vmware.endusercatalog.utils.JsonUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.hateoas.MediaTypes;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Facilitates following operations for processing approval notifications:
 * <ul>
 *   <li>Provisions for a user to receive approval notifications from mobile flows.</li>
 *   <li>Deprovisions a user from approval notifications from mobile flows.</li>
 *   <li>Provisions a user to receive approval notifications from specified mobile flows connector.</li>
 * </ul>
 */
@Service
public class MobileFlowsService {

  @SuppressFBWarnings(justification = "generated code")
  private static final Logger LOGGER = LoggerFactory.getLogger(MobileFlowsService.class);

  private static final String TENANT_ADAPTERS_CANNOT_BE_NULL = "Tenant adapters cannot be null.";
  private static final String HAL_LINKS_PATH_PREFIX = "$._links.";
  /**
   * Six placeholders, filled in order by device id, user id, tenant id, NTF_REGISTRATION_SUCCEEDED
   * or NTF_REGISTRATION_FAILED, HTTP status and response message.
   */
  private static final String NTF_REGISTRATION_LOG_MSG_TEMPLATE =
      "Processed request from {} to register the user {} of tenant {} for approval notifications."
      + " Result: {}, Status: {}, Message: {}.";

  private static final String NTF_REGISTRATION_SUCCEEDED = "success";
  private static final String NTF_REGISTRATION_FAILED = "failure";

  /**
   * These null constants name absent parts of a request; getHttpHeaders skips each null one. The
   * same holds for NO_ACCEPT_HEADER, NO_CONTENT_TYPE, NO_PAYLOAD and NO_STATUS.
   */
  private static final String NO_ACCESS_TOKEN = null;

  /**
   * Flags passed to markConnectorsAsOptedIn: with PREFERENCE_UPDATE_MANDATORY a failed preference
   * save is rethrown, and with IGNORE_PREFERENCE_UPDATE_FAILURE it is only logged.
   */
  private static final boolean PREFERENCE_UPDATE_MANDATORY = true;
  private static final boolean IGNORE_PREFERENCE_UPDATE_FAILURE = false;

  private static final MediaType NO_ACCEPT_HEADER = null;
  private static final MediaType NO_CONTENT_TYPE = null;
  private static final ByteArrayOutputStream NO_PAYLOAD = null;
  private static final HttpStatus NO_STATUS = null;
  /**
   * Returned by identifyConnectorsToRegister whenever nothing is eligible; the callers shown only
   * test the result for emptiness.
   */
  private static final List<MobileFlowsConnector> NO_CONNECTORS_TO_REGISTER = new ArrayList<>();

  private static final String APPLICATION_PARAM = "application";

  /**
   * Sent as the object type of every connector bean in a registration payload.
   */
  static final String CONNECTOR_CARD_TYPE = "card";

  /**
   * Single JSON path into the HAL _links section, expanding to
   * "$._links.notification_registration.href", where getRegistrationUrl looks for the registration
   * link.
   */
  static final String[] NOTIFICATION_REGISTRATION_JSON_PATHS = {
      HAL_LINKS_PATH_PREFIX + "notification_registration.href"};

  public static final String REGISTERED_APP_NAME = "intelligenthub";

  /**
   * Built once during class initialization as an unmodifiable map with the single entry
   * application=intelligenthub, and passed along to expand the registration link.
   */
  public static final Map<String, Object> NOTIFICATION_REGISTRATION_URI_TEMPLATE_PARAMS =
      getUriTemplateParamsForNotificationRegistration();

  @Autowired
  private TraversonClient client;

  @Autowired
  private ApprovalConnectorDiscoveryService discoveryService;

  @Autowired
  private ApprovalNotificationPreferenceService userPreferenceService;

  /**
   * The RestHttpClient bean named "restHttpClient" sends the PUT and DELETE registration requests
   * and waits for each response.
   */
  @Autowired
  @Qualifier("restHttpClient")
  private RestHttpClient restHttpClient;

  /**
   * Registers given user to receive notifications for approval requests from mobile flows.
   *
   * @param tenantAdapters represents tenant associated with the user being registered
   * @param context represents user's information
   */
  public void registerForNotifications(final TenantAdapters tenantAdapters,
      final UserContext context) {
    // The argument checks run before the try block, so their IllegalArgumentException reaches the
    // caller as is instead of being wrapped by handleRegistrationFailure.
    validateTenantAdapters(tenantAdapters);
    Preconditions.checkArgument(Objects.nonNull(context), "User context cannot be null.");
    LOGGER.info("Received request from {} to register for approval notifications for"
        + " user {} of tenant {}.", context.getDeviceUdid(), context.getAuthenticatedUserId(),
        tenantAdapters.getTenantId());
    final String tenantId = tenantAdapters.getTenantId();
    final String userId = context.getAuthenticatedUserId();
    try {
      final ApprovalNotificationPreferences preferences =
          userPreferenceService.getApprovalNotificationPreferences(tenantAdapters, context);
      // Connectors the user opted out of earlier are excluded, so a fresh registration does not
      // subscribe the user to them again.
      final List<MobileFlowsConnector> connectorsToRegister = getConnectorsToRegister(
          tenantAdapters, context,
          ApprovalNotificationPreferenceUtils.getOptedOutConnectorIds(preferences));
      // Returning here sends no request and saves no preferences.
      if (CollectionUtils.isEmpty(connectorsToRegister)) {
        LOGGER.info("No connectors found to register user {} of tenant {} for approval"
            + " notifications.", userId, tenantId);
        return;
      }
      // The registration request goes out before preferences are updated, and a failed preference
      // save afterwards is only logged, so the registration stands.
      registerConnectors(tenantAdapters, context, connectorsToRegister);
      markConnectorsAsOptedIn(tenantAdapters, context, preferences, connectorsToRegister,
          IGNORE_PREFERENCE_UPDATE_FAILURE);
    } catch (Exception failure) {
      // Any failure, including a non-2xx registration response, ends here and leaves as a
      // NotificationsRegistrationFailedException unless it is a MobileFlowsNotConfiguredException.
      handleRegistrationFailure(failure, tenantId, userId);
    }
  }

  /**
   * Deregisters given user from receiving approval notifications for specified connector, however
   * the user gets registered again if he/she has more than one connectors registered.
   *
   * @param tenantAdapters represents tenant associated with the user being deregistered
   * @param context represents respective user's information
   * @param connectorId represents unique identifier of the connector from which user needs to be
   *                    deregistered
   */
  public void deregisterConnector(final TenantAdapters tenantAdapters, final UserContext context,
      final String connectorId) {
    validateInputsForConnectorOperations(tenantAdapters, context, connectorId);
    final String tenantId = tenantAdapters.getTenantId();
    final String userId = context.getAuthenticatedUserId();
    LOGGER.info("Received request from {} to deregister the user {} of tenant {} from connector"
        + " {}.", context.getDeviceUdid(), userId, tenantId, connectorId);
    try {
      final List<MobileFlowsConnector> discoveredConnectors =
          discoveryService.discoverConnectors(tenantAdapters, context);
      // The match is case-insensitive; an unknown id throws ConnectorNotFoundException, which
      // handleDeregistrationFailure passes on unwrapped.
      if (!isConnectorAvailable(discoveredConnectors, connectorId)) {
        LOGGER.error("The connector {} to be deregistered from user {} of tenant {} is not found."
            , connectorId, userId, tenantId);
        throw new ConnectorNotFoundException(connectorId, tenantId, userId);
      }
      // Takes the id with the casing discovery reported: a request for "abc" with "ABC" discovered
      // yields "ABC". The stored opt-out then matches the discovered id when
      // identifyConnectorsToRegister filters with contains.
      final String discoveredConnectorId = discoveredConnectors.stream()
          .map(MobileFlowsConnector::getId)
          .filter(discoveredId -> discoveredId.equalsIgnoreCase(connectorId))
          .findFirst().orElse(connectorId);
      // The opt-out is saved first and must succeed; the preferences it returns feed the next step
      // directly instead of being read again.
      final ApprovalNotificationPreferences resultingPreferences =
          markConnectorAsOptedOut(tenantAdapters, context, discoveredConnectorId);
      // Reuses the connectors discovered above instead of discovering again. Example: with A, B
      // and C discovered and B just opted out, A and C are re-registered; if A and C were already
      // opted out as well, the result is empty.
      final List<MobileFlowsConnector> connectorsToRegister = identifyConnectorsToRegister(
          discoveredConnectors,
          ApprovalNotificationPreferenceUtils.getOptedOutConnectorIds(resultingPreferences),
          tenantId, userId);
      if (CollectionUtils.isEmpty(connectorsToRegister)) {
        LOGGER.info("Deleting registration for user {} of tenant {}.", userId, tenantId);
        // With nothing left to register, the user's whole registration is removed; a 404 reply
        // counts as already removed.
        deleteRegistration(tenantAdapters, context);
      } else {
        LOGGER.info("Re-registering user {} of tenant {} to all available connectors, except"
            + " the ones opted out by user.", userId, tenantId);
        // Sends the full remaining set of connectors in one request rather than removing a single
        // connector.
        registerConnectors(tenantAdapters, context, connectorsToRegister);
        markConnectorsAsOptedIn(tenantAdapters, context, resultingPreferences, connectorsToRegister,
            IGNORE_PREFERENCE_UPDATE_FAILURE);
      }
    } catch (final Exception exception) {
      // MobileFlowsNotConfiguredException and ConnectorNotFoundException propagate unchanged;
      // anything else becomes ConnectorDeregistrationFailedException. The completion log below
      // runs only when nothing was thrown.
      handleDeregistrationFailure(exception, tenantId, userId, connectorId);
    }
    LOGGER.info("Completed request from {} to deregister the user {} of tenant {} from connector"
        + " {}.", context.getDeviceUdid(), userId, tenantId, connectorId);
  }

  /**
   * Registers given user to receive approval notifications for specified connector.
   *
   * @param tenantAdapters represents tenant associated with the user being registered
   * @param context represents respective user's information
   * @param connectorId represents unique identifier of the connector which needs to be registered
   *                    with user
   */
  public void registerConnector(final TenantAdapters tenantAdapters, final UserContext context,
      final String connectorId) {
    validateInputsForConnectorOperations(tenantAdapters, context, connectorId);
    final String tenantId = tenantAdapters.getTenantId();
    final String userId = context.getAuthenticatedUserId();
    LOGGER.info("Received request from {} to register the user {} of tenant {} to connector {}.",
        context.getDeviceUdid(), userId, tenantId, connectorId);
    try {
      final ApprovalNotificationPreferences preferences =
          userPreferenceService.getApprovalNotificationPreferences(tenantAdapters, context);
      final Set<String> connectorsToSkip =
          ApprovalNotificationPreferenceUtils.getOptedOutConnectorIds(preferences);
      // The target connector is removed from the skip set, matching case-insensitively, so a
      // connector opted out earlier becomes eligible again. The set returned by the utils is
      // modified in place.
      connectorsToSkip.removeIf(connectorId::equalsIgnoreCase);
      final List<MobileFlowsConnector> connectorsToRegister = getConnectorsToRegister(tenantAdapters,
          context, connectorsToSkip);
      // Checked against the eligible list, not the raw discovery result, so a connector absent
      // from discovery fails here.
      if (!isConnectorAvailable(connectorsToRegister, connectorId)) {
        LOGGER.error("The connector {} not found for registration of user {} of tenant {}.",
            connectorId, userId, tenantId);
        throw new ConnectorNotFoundException(connectorId, tenantId, userId);
      }
      LOGGER.info("Registering user {} of tenant {} to connector {}.", userId, tenantId,
          connectorId);
      // Unlike the other paths, preferences are saved before registering, and a failed save aborts
      // the request, so no registration is sent unless the preferences were saved first. Every
      // eligible connector is marked and registered, not only connectorId.
      markConnectorsAsOptedIn(tenantAdapters, context, preferences, connectorsToRegister,
          PREFERENCE_UPDATE_MANDATORY);
      registerConnectors(tenantAdapters, context, connectorsToRegister);
    } catch (final Exception exception) {
      // Failures other than MobileFlowsNotConfiguredException and ConnectorNotFoundException,
      // preference save failures included, are wrapped in ConnectorRegistrationFailedException.
      handleRegistrationFailure(exception, tenantId, userId, connectorId);
    }
    LOGGER.info("Completed request from {} to register the user {} of tenant {} to connector {}.",
        context.getDeviceUdid(), userId, tenantId, connectorId);
  }

  /**
   * Argument checks shared by the two connector-level operations; a connector id that is null,
   * empty or only whitespace is rejected with IllegalArgumentException.
   */
  private void validateInputsForConnectorOperations(final TenantAdapters tenantAdapters,
      final UserContext context, final String connectorId) {
    Preconditions.checkArgument(Objects.nonNull(tenantAdapters),
        TENANT_ADAPTERS_CANNOT_BE_NULL);
    Preconditions.checkArgument(Objects.nonNull(context), "User context cannot be null.");
    Preconditions.checkArgument(StringUtils.hasText(connectorId), "Connector id cannot be null.");
  }

  /**
   * Discovers the connectors available to this user and drops the ones whose ids are in
   * connectorsToSkip.
   */
  private List<MobileFlowsConnector> getConnectorsToRegister(final TenantAdapters tenantAdapters,
      final UserContext context, final Set<String> connectorsToSkip) {
    final List<MobileFlowsConnector> discoveredConnectors = discoveryService.discoverConnectors(
        tenantAdapters, context);
    return identifyConnectorsToRegister(discoveredConnectors, connectorsToSkip,
        tenantAdapters.getTenantId(), context.getAuthenticatedUserId());
  }

  /**
   * Returns the discovered list itself when there is nothing to skip, and a filtered copy when
   * some connectors remain after skipping. It returns the shared empty constant when nothing is
   * discovered or every connector is skipped. The skip test uses the set's contains, so ids must
   * match exactly.
   */
  private List<MobileFlowsConnector> identifyConnectorsToRegister(
      final List<MobileFlowsConnector> discoveredConnectors, final Set<String> connectorsToSkip,
      final String tenantId, final String userId) {
    if (CollectionUtils.isEmpty(discoveredConnectors)) {
      LOGGER.info("No connectors found to register user {} of tenant {} for approval"
          + " notifications.", userId, tenantId);
      return NO_CONNECTORS_TO_REGISTER;
    }
    if (CollectionUtils.isEmpty(connectorsToSkip)) {
      LOGGER.info("User {} of tenant {} will be registered with all available connectors.", userId,
          tenantId);
      return discoveredConnectors;
    }
    List<MobileFlowsConnector> connectorsToRegister = discoveredConnectors.stream()
        .filter(connector -> !connectorsToSkip.contains(connector.getId()))
        .collect(Collectors.toList());
    if (CollectionUtils.isEmpty(connectorsToRegister)) {
      LOGGER.info("None of the available connectors found eligible to be registered with user {}"
          + " of tenant {}.", userId, tenantId);
      return NO_CONNECTORS_TO_REGISTER;
    }
    LOGGER.info("After skipping {} connectors, following connectors have been shortlisted for"
        + " registration of user {} of tenant {}: {}.", connectorsToSkip, userId, tenantId,
        connectorsToRegister);
    return connectorsToRegister;
  }

  /**
   * Sends a DELETE to the user's registration URL and turns the response into either success or
   * DeleteUserRegistrationFailedException.
   */
  private void deleteRegistration(final TenantAdapters tenantAdapters,
      final UserContext context) {
    final HttpRequestData requestData = setupDeleteRegistrationRequest(tenantAdapters,
        context);
    final ResponseEntity<JsonNode> responseEntity = restHttpClient.executeRequestSync(requestData,
        JsonNode.class);
    processDeleteRegistrationResponse(responseEntity, tenantAdapters, context);
  }

  /**
   * Sends one PUT listing every connector in connectorsToRegister; a non-2xx reply throws
   * NotificationsRegistrationFailedException.
   */
  private void registerConnectors(final TenantAdapters tenantAdapters,
      final UserContext context, final List<MobileFlowsConnector> connectorsToRegister) {
    final String tenantId = tenantAdapters.getTenantId();
    LOGGER.info("Registering user {} of tenant {} to connectors {}.",
        context.getAuthenticatedUserId(), tenantId, connectorsToRegister);
    final HttpRequestData requestData = setupRegistrationRequest(tenantAdapters, context,
        connectorsToRegister);
    final ResponseEntity<JsonNode> responseEntity = restHttpClient.executeRequestSync(requestData,
        JsonNode.class);
    processNotificationsRegistrationResponse(responseEntity, tenantId, context);
  }

  /**
   * Only the bearer token header is set; content type, accept header and body are all left out.
   */
  private HttpRequestData setupDeleteRegistrationRequest(final TenantAdapters adapters,
      final UserContext context) {
    return new HttpRequestData(getRegistrationUrl(MobileFlowsUtils.getMobileFlowsUrl(adapters),
        adapters.getTenantId(), context.getAuthenticatedUserId()), HttpMethod.DELETE,
        getHttpHeaders(context.getAccessToken(), NO_CONTENT_TYPE, NO_ACCEPT_HEADER), NO_PAYLOAD);
  }

  private void processDeleteRegistrationResponse(final ResponseEntity<JsonNode> deleteRegResponse,
      final TenantAdapters tenantAdapters, final UserContext context) {
    final String tenantId = tenantAdapters.getTenantId();
    final String userId = context.getAuthenticatedUserId();
    // A 204 reply means the registration was deleted and a 404 means there was none; both are
    // treated as success.
    if (isRegistrationDeleted(deleteRegResponse)) {
      LOGGER.info("Successfully deleted registration of user {} of tenant {}.", userId, tenantId);
      return;
    }
    if (isUserNotYetRegistered(deleteRegResponse)) {
      LOGGER.info("User {} of tenant {} is not yet registered to any connectors.", userId,
          tenantId);
      return;
    }
    // Reached for any other status or for a null response, in which case the logged status is
    // null.
    LOGGER.error("Failed to delete user registration for approval notifications: user: {},"
        + " tenant: {}, response status: {}.", userId, tenantId,
        Objects.nonNull(deleteRegResponse) ? deleteRegResponse.getStatusCode() : NO_STATUS);
    throw new DeleteUserRegistrationFailedException(tenantId, userId);
  }

  private boolean isRegistrationDeleted(final ResponseEntity<JsonNode> deleteRegResponse) {
    return Objects.nonNull(deleteRegResponse)
        && HttpStatus.NO_CONTENT == deleteRegResponse.getStatusCode();
  }

  private boolean isUserNotYetRegistered(final ResponseEntity<JsonNode> deleteRegResponse) {
    return Objects.nonNull(deleteRegResponse)
        && HttpStatus.NOT_FOUND == deleteRegResponse.getStatusCode();
  }

  private void handleDeregistrationFailure(final Exception failure, final String tenantId,
      final String userId, final String connectorId) {
    // The typed exceptions are checked first so they leave unchanged; the final throw wraps
    // everything else.
    throwIfMobileFlowsNotConfiguredException(failure);
    throwIfConnectorNotFoundException(failure);
    LOGGER.error("Encountered exception {} while deregistering the user {} of tenant"
        + " {} from receiving approval notifications from connector {}.", failure.getMessage(),
        userId, tenantId, connectorId, failure);
    throw new ConnectorDeregistrationFailedException(failure, tenantId, userId, connectorId);
  }

  /**
   * Builds a PUT with a JSON body of connector beans, a JSON content type and the user's bearer
   * token, and no accept header.
   */
  private HttpRequestData setupRegistrationRequest(final TenantAdapters adapters,
      final UserContext context, final List<MobileFlowsConnector> connectorsToRegister) {
    final String tenantId = adapters.getTenantId();
    final String userId = context.getAuthenticatedUserId();
    final List<ConnectorRegistrationBean> connectorRegistrationBeans =
        asConnectorRegistrationBeans(connectorsToRegister, tenantId, userId);
    return new HttpRequestData(getRegistrationUrl(MobileFlowsUtils.getMobileFlowsUrl(adapters),
        tenantId, userId), HttpMethod.PUT, getHttpHeaders(context.getAccessToken(),
        MediaType.APPLICATION_JSON, NO_ACCEPT_HEADER),
        getRegistrationPayloadAsStream(connectorRegistrationBeans));
  }

  private List<ConnectorRegistrationBean> asConnectorRegistrationBeans(
      final List<MobileFlowsConnector> connectors, final String tenantId, final String userId) {
    return connectors.stream().map(connector ->
        asConnectorRegistrationBean(connector, tenantId, userId)).collect(Collectors.toList());
  }

  private String getRegistrationUrl(final String mobileFlowsUrl, final String tenantId,
      final String userId) {
    // The link lookup is sent without a token, so the one-argument getHttpHeaders supplies only a
    // JSON content type and a HAL JSON accept header. The link is resolved afresh for every
    // request.
    final String registrationUrl = client.getLink(mobileFlowsUrl,
        getHttpHeaders(NO_ACCESS_TOKEN), NOTIFICATION_REGISTRATION_JSON_PATHS,
        NOTIFICATION_REGISTRATION_URI_TEMPLATE_PARAMS).getHref();
    LOGGER.info("Notifications registration url: {}, user: {}, tenant: {}.", registrationUrl,
        userId, tenantId);
    return registrationUrl;
  }

  private ByteArrayOutputStream getRegistrationPayloadAsStream(
      final List<ConnectorRegistrationBean> registrationBeans) {
    final NotificationsRegistrationPayload payload = NotificationsRegistrationPayload.builder()
        .connectors(registrationBeans).build();
    // Serializes the payload to JSON and wraps it in a byte stream that becomes the request body.
    return JsonUtils.getJsonAsStream(JsonUtils.convertToJson(payload));
  }

  private ConnectorRegistrationBean asConnectorRegistrationBean(
      final MobileFlowsConnector connector, final String tenantId, final String userId) {
    LOGGER.info("Found connector: name {}, id: {} to register for approval notifications for"
            + " user: {}, tenant: {}.", connector.getName(), connector.getId(), userId, tenantId);
    // Each bean carries only the connector id and the "card" object type; the connector name is
    // only logged.
    return ConnectorRegistrationBean.builder().connectorId(connector.getId())
        .objectType(CONNECTOR_CARD_TYPE).build();
  }

  private void handleRegistrationFailure(final Exception failure, final String tenantId,
      final String userId) {
    // MobileFlowsNotConfiguredException and NotificationsRegistrationFailedException propagate
    // unchanged, so a failure already raised by processNotificationsRegistrationResponse is not
    // wrapped a second time.
    throwIfMobileFlowsNotConfiguredException(failure);
    throwIfNotificationsRegistrationFailedException(failure);
    LOGGER.error("Encountered exception {} while registering user {} of tenant {} for approval"
            + " notifications.", failure.getMessage(), userId, tenantId, failure);
    throw new NotificationsRegistrationFailedException(failure, tenantId, userId);
  }

  private void processNotificationsRegistrationResponse(
      final ResponseEntity<JsonNode> responseEntity, final String tenantId,
      final UserContext context) {
    final String userId = context.getAuthenticatedUserId();
    final String deviceId = context.getDeviceUdid();
    // A 2xx status is logged as success with "{}" as the message, and nothing is thrown.
    final HttpStatus responseStatus = responseEntity.getStatusCode();
    if (responseStatus.is2xxSuccessful()) {
      LOGGER.info(NTF_REGISTRATION_LOG_MSG_TEMPLATE, deviceId, userId, tenantId,
          NTF_REGISTRATION_SUCCEEDED, responseStatus, "{}");
      return;
    }
    final JsonNode responseBody = responseEntity.getBody();
    // The error body goes into the log as text, or "{}" when the response has no body.
    final String errorMsg = Objects.nonNull(responseBody) ? responseBody.toString() : "{}";
    LOGGER.error(NTF_REGISTRATION_LOG_MSG_TEMPLATE, deviceId, userId, tenantId,
        NTF_REGISTRATION_FAILED, responseStatus, errorMsg);
    throw new NotificationsRegistrationFailedException(tenantId, userId);
  }

  /**
   * Saves the preferences with every id in registeredConnectors marked as opted in. Only
   * UserPreferencesOperationFailedException depends on isPreferenceUpdateMandatory: it is rethrown
   * when the flag is true and swallowed after logging when it is false. Other exceptions always
   * propagate.
   */
  private void markConnectorsAsOptedIn(final TenantAdapters tenantAdapters,
      final UserContext context, final ApprovalNotificationPreferences originalPreferences,
      final List<MobileFlowsConnector> registeredConnectors,
      final boolean isPreferenceUpdateMandatory) {
    final String tenantId = tenantAdapters.getTenantId();
    final String userId = context.getAuthenticatedUserId();
    final Set<String> registeredConnectorIds = getConnectorIds(registeredConnectors);
    final ApprovalNotificationPreferences updatedPreferences =
        ApprovalNotificationPreferenceUtils.markConnectorsAsOptedIn(originalPreferences,
        registeredConnectorIds);
    try {
      userPreferenceService.saveApprovalNotificationPreference(tenantAdapters, context,
          updatedPreferences);
      LOGGER.info("Marked connectors {} as opted-in for user {} of tenant {}.",
          registeredConnectorIds, userId, tenantId);
    } catch (final UserPreferencesOperationFailedException failure) {
      LOGGER.error("Failed to mark connectors {} as opted-in for user {} of tenant {}.",
          registeredConnectorIds, userId, tenantId, failure);
      if (isPreferenceUpdateMandatory) {
        throw failure;
      }
    }
  }

  /**
   * Reads the current preferences, marks one connector as opted out, saves them and returns the
   * saved version. A UserPreferencesOperationFailedException from the read or the save is logged
   * and rethrown.
   */
  private ApprovalNotificationPreferences markConnectorAsOptedOut(final TenantAdapters tenantAdapters,
      final UserContext context, final String optedOutConnectorId) {
    final String tenantId = tenantAdapters.getTenantId();
    final String userId = context.getAuthenticatedUserId();
    try {
      final ApprovalNotificationPreferences originalPreferences =
          userPreferenceService.getApprovalNotificationPreferences(tenantAdapters, context);
      final ApprovalNotificationPreferences updatedPreferences =
          ApprovalNotificationPreferenceUtils.markConnectorAsOptedOut(originalPreferences,
          optedOutConnectorId);
      userPreferenceService.saveApprovalNotificationPreference(tenantAdapters, context,
          updatedPreferences);
      LOGGER.info("Marked connector {} as opted-out for user {} of tenant {}.", optedOutConnectorId,
          userId, tenantId);
      return updatedPreferences;
    } catch (final UserPreferencesOperationFailedException failure) {
      LOGGER.error("Failed to mark connector {} as opted-out for user {} of tenant {}.",
          optedOutConnectorId, userId, tenantId, failure);
      throw failure;
    }
  }

  /**
   * Collecting into a set collapses duplicate ids.
   */
  private Set<String> getConnectorIds(final List<MobileFlowsConnector> connectors) {
    return connectors.stream().map(MobileFlowsConnector::getId).collect(Collectors.toSet());
  }

  /**
   * Matches ids case-insensitively, so "Jira" available and "jira" expected gives true; a null or
   * empty list gives false.
   */
  private boolean isConnectorAvailable(final List<MobileFlowsConnector> availableConnectors,
      final String expectedConnector) {
    final boolean isAvailable;
    if (CollectionUtils.isEmpty(availableConnectors)) {
      isAvailable = false;
    } else {
      isAvailable = availableConnectors.stream().map(MobileFlowsConnector::getId)
          .anyMatch(availableConnector -> availableConnector.equalsIgnoreCase(expectedConnector));
    }
    return isAvailable;
  }

  /**
   * Failure handler for registering a single connector, reporting the connector id with the
   * wrapped exception.
   */
  private void handleRegistrationFailure(final Exception failure, final String tenantId,
      final String userId, final String connectorId) {
    throwIfMobileFlowsNotConfiguredException(failure);
    throwIfConnectorNotFoundException(failure);
    LOGGER.error("Encountered exception {} while registering the user {} of tenant {} from"
        + " receiving approval notifications from connector {}.", failure.getMessage(), userId,
        tenantId, connectorId, failure);
    throw new ConnectorRegistrationFailedException(failure, tenantId, userId, connectorId);
  }

  /**
   * These methods declare no throws clause, so the exception types they rethrow are unchecked.
   * Each helper returns normally when the type differs.
   */
  private void throwIfMobileFlowsNotConfiguredException(final Exception exception) {
    if (exception instanceof MobileFlowsNotConfiguredException) {
      throw ((MobileFlowsNotConfiguredException) exception);
    }
  }

  private void throwIfConnectorNotFoundException(final Exception exception) {
    if (exception instanceof ConnectorNotFoundException) {
      throw ((ConnectorNotFoundException) exception);
    }
  }

  private void throwIfNotificationsRegistrationFailedException(final Exception exception) {
    if (exception instanceof NotificationsRegistrationFailedException) {
      throw ((NotificationsRegistrationFailedException) exception);
    }
  }

  private void validateTenantAdapters(final TenantAdapters tenantAdapters) {
    Preconditions.checkArgument(Objects.nonNull(tenantAdapters), TENANT_ADAPTERS_CANNOT_BE_NULL);
  }

  /**
   * Headers used for link lookups: a JSON content type and a HAL JSON accept header.
   */
  static HttpHeaders getHttpHeaders(final String accessToken) {
    return getHttpHeaders(accessToken, MediaType.APPLICATION_JSON, MediaTypes.HAL_JSON);
  }

  static HttpHeaders getHttpHeaders(final String accessToken,
      final MediaType contentType, final MediaType acceptType) {
    final HttpHeaders headers = new HttpHeaders();
    // Authorization is set only when the token has non-whitespace text: "abc" gives "Bearer abc",
    // while a null, empty or blank token adds no header.
    if (StringUtils.hasText(accessToken)) {
      headers.set(HttpHeaders.AUTHORIZATION, "Bearer " + accessToken);
    }
    if (Objects.nonNull(contentType)) {
      headers.setContentType(contentType);
    }
    if (Objects.nonNull(acceptType)) {
      headers.setAccept(Collections.singletonList(acceptType));
    }
    return headers;
  }

  /**
   * Called from a static field initializer; the key and value it uses are compile-time constants,
   * so they already hold their values at that point.
   */
  private static Map<String, Object> getUriTemplateParamsForNotificationRegistration() {
    final Map<String, Object> templateParameters = new HashMap<>();
    templateParameters.put(APPLICATION_PARAM, REGISTERED_APP_NAME);
    return Collections.unmodifiableMap(templateParameters);
  }

}
