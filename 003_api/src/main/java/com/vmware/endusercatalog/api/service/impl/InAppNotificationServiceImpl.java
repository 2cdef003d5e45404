/*
 * Wraps a remote notification REST service for the catalog API. Each public operation validates
 * the user context and tenant adapters, resolves the service base URL, fills a templated path and
 * sets a bearer token. It then sends one synchronous request through the shared RestHttpClient and
 * maps a 2xx JSON body to WS1Notification objects or to an id-by-status map, while other statuses
 * become exceptions. Notifications read back are enriched: their first WS1_NEW_ENTITLEMENTS body
 * field gets app names, icons and types from the cached entitlements, and the list fetch deletes
 * and drops empty new-app notifications. With no service URL (MDM-only mode) operations return an
 * empty list, null or nothing without calling out, and two checks decide feature availability per
 * request context or per tenant.
 */
package com.vmware.endusercatalog.api.service.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.google.common.base.Preconditions;
import com.vmware.endusercatalog.adapters.CatalogException;
import com.vmware.endusercatalog.api.service.ClearBeaconFailedException;
import com.vmware.endusercatalog.api.service.EntitlementsCacheService;
import com.vmware.endusercatalog.api.service.InAppNotificationService;
import com.vmware.endusercatalog.auth.AuthContext;
import com.vmware.endusercatalog.auth.AuthenticationService;
import com.vmware.endusercatalog.auth.TenantResolutionFailedException;
import com.vmware.endusercatalog.auth.UnauthorizedAccessException;
import com.vmware.endusercatalog.cache.client.cacheable.catalog.AppDataNotFoundInCacheException;
import com.vmware.endusercatalog.cache.client.cacheable.catalog.CacheableEntitlementInfo;
import com.vmware.endusercatalog.cache.client.cacheable.catalog.UserEntitlementsCacheData;
import com.vmware.endusercatalog.client.HttpRequestData;
import com.vmware.endusercatalog.client.RestHttpClient;
import com.vmware.endusercatalog.domain.AdapterType;
import com.vmware.endusercatalog.domain.AppKey;
import com.vmware.endusercatalog.domain.BulkUpdateNotification;
import com.vmware.endusercatalog.domain.FeatureCustomizationType;
import com.vmware.endusercatalog.domain.NotificationReadStatus;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.domain.WS1Notification;
import com.vmware.endusercatalog.domain.WS1NotificationCard;
import com.vmware.endusercatalog.domain.WS1NotificationCardBodyField;
import com.vmware.endusercatalog.domain.WS1NotificationReadState;
import com.vmware.endusercatalog.domain.mdm.MdmAdapterAttributes;
import com.vmware.endusercatalog.domain.toggles.FeatureType;
import com.vmware.endusercatalog.domain.workspace.WorkspaceAdapterAttributes;
import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.repositories.TenantAdapters;
import com.vmware.endusercatalog.toggles.TogglesService;
import com.vmware.endusercatalog.utils.JsonUtils;
import com.vmware.endusercatalog.utils.UrlUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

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

/**
 * Holds no per-request state: every field is injected or constant, so each call works only on its
 * arguments.
 */
@Service
public class InAppNotificationServiceImpl implements InAppNotificationService {

	@SuppressFBWarnings(justification = "generated code")
	private static final Logger LOGGER = LoggerFactory.getLogger(InAppNotificationServiceImpl.class);

	@Autowired
	private EntitlementsCacheService entitlementsCacheService;

	/**
	 * Source of the Workspace adapter token used instead of the user's own token: add and update
	 * always use it, and the list fetch uses it only when the user context carries no access
	 * token.
	 */
	@Autowired
	@Qualifier("wsAuthService")
	AuthenticationService workspaceAuthService;

	@Autowired
	@Qualifier("restHttpClient")
	private RestHttpClient httpClient;

	@Autowired
	private TogglesService togglesService;

	@Autowired
	private FeatureCustomizationsService featureCustomizationsService;

	/**
	 * Optional override of the notification service host; with the empty default,
	 * getNotificationServiceURL falls back to the Workspace adapter URL, and in both cases
	 * "/ws1notifications" is appended.
	 */
	@Value("${euc.workspaceone.notifications.service.url:}")
	private String notificationServiceUrl;

	private static final String NOTIFICATION_SERVICE_CONTEXT_PATH = "ws1notifications";

	private static final String NOTIFICATION_ID_CANNOT_BE_NULL = "Notification Id can't be null or empty";
	private static final String BEARER = "Bearer ";

	private static final String API_V1_PATH = "/api/v1";

	/**
	 * These names are the keys put into the parameter maps and match the {placeholder} names in
	 * the path constants below.
	 */
	private static final String DEVICE_ID = "deviceId";
	private static final String DEVICES_DEVICE_ID_PATH = "/devices/{deviceId}";
	private static final String NOTIFICATIONS_PATH = "/notifications";

	private static final String NOTIFICATIONS_ID_PATH = NOTIFICATIONS_PATH + "/{id}";

	private static final String TARGET_TENANT_ID = "targetTenantId";
	private static final String TENANTS_TARGET_TENANT_ID_PATH = "/tenants/{targetTenantId}";
	private static final String USER_ID = "userId";
	private static final String USERS_USER_ID_PATH = "/users/{userId}";

	private static final String READ_STATE = "readState";
	private static final String ID = "id";
	private static final String ACTION_ID = "actionId";

	/**
	 * Substituted for {deviceId} when the user context has a blank device UDID, so browser
	 * sessions still produce a complete device path segment.
	 */
	protected static final String DEVICE_ID_FOR_BROWSER = "BROWSER";

	/* API URI parts appended to the host URL */
	private static final String API_V1_NOTIFICATIONS_ID_PATH = API_V1_PATH + NOTIFICATIONS_ID_PATH;
	private static final String API_V1_DEVICES_DEVICE_ID_PATH = API_V1_PATH + DEVICES_DEVICE_ID_PATH;

	/**
	 * Resolves to "/api/v1/devices/{deviceId}/notifications"; used when the caller brings its own
	 * token, so tenant and user are not named in the path.
	 */
	private static final String DEVICE_WS1_NOTIFICATIONS_URI_PART = API_V1_DEVICES_DEVICE_ID_PATH
			+ NOTIFICATIONS_PATH;

	/**
	 * Resolves to
	 * "/api/v1/tenants/{targetTenantId}/users/{userId}/devices/{deviceId}/notifications"; used
	 * with the Workspace adapter token, where tenant and user must be spelled out.
	 */
	private static final String TENANT_USER_DEVICE_WS1_NOTIFICATIONS_URI_PART = API_V1_PATH
			+ TENANTS_TARGET_TENANT_ID_PATH + USERS_USER_ID_PATH + DEVICES_DEVICE_ID_PATH + NOTIFICATIONS_PATH;

	private static final String ADD_DEVICE_WS1_NOTIFICATION_URI_PART = TENANT_USER_DEVICE_WS1_NOTIFICATIONS_URI_PART;
	/**
	 * Update, fetch and delete share "/api/v1/notifications/{id}" and differ only by HTTP method:
	 * PUT, GET and DELETE.
	 */
	private static final String UPDATE_WS1_NOTIFICATION_URI_PART = API_V1_NOTIFICATIONS_ID_PATH;
	
	private static final String GET_WS1_NOTIFICATION_URI_PART = API_V1_NOTIFICATIONS_ID_PATH;
	/**
	 * Read and unread are both PUTs to sub-resources of one notification; only the read variant
	 * may carry an actionId query parameter.
	 */
	private static final String MARK_READ_WS1_NOTIFICATION_URI_PART = API_V1_NOTIFICATIONS_ID_PATH + "/read";
	private static final String MARK_UNREAD_WS1_NOTIFICATION_URI_PART = API_V1_NOTIFICATIONS_ID_PATH + "/unread";
	private static final String DELETE_WS1_NOTIFICATION_URI_PART = API_V1_NOTIFICATIONS_ID_PATH;
	/**
	 * A DELETE on this device-level resource is what clearBeacon sends.
	 */
	private static final String DEVICE_BEACON_URI_PART = API_V1_DEVICES_DEVICE_ID_PATH + "/beacon";
	/**
	 * PATCH target of the bulk read-state change; the ids travel in the body, not the path.
	 */
	private static final String BULK_UPDATE_NOTIFICATIONS_PATH = API_V1_PATH + NOTIFICATIONS_PATH;

	private static final char URL_PATH_QUERY_PARAM_SEPARATOR = '?';
	private static final char URL_QUERY_PARAM_VALUE_SEPARATOR = '=';

	/**
	 * Matched exactly against each entry's "status_code" text in the bulk response; any other text
	 * counts as an error.
	 */
	private static final String IS_OK = "200 OK";
	private static final String NOT_FOUND_STATUS = "404 NOT_FOUND";
	private static final String EMPTY_JSON = "{}";

	/**
	 * Typed null used as the request body for the body-less DELETE in clearBeacon.
	 */
	private static final ByteArrayOutputStream NO_REQUEST_BODY = null;

	/**
	 * Fetches the device's notifications, optionally filtered by read state, enriches each one and
	 * removes empty new-app notifications before returning the list.
	 */
	@Override
	public List<WS1Notification> getNotifications(UserContext userContext, TenantAdapters tenantAdapters,
			WS1NotificationReadState readState) {
		// Created before the URL check so the MDM-only early return yields an empty list rather
		// than null.
		List<WS1Notification> notificationList = new ArrayList<>();
		validateContext(userContext, tenantAdapters);

		String serviceUrl = getNotificationServiceURL(tenantAdapters);
		if (StringUtils.isEmpty(serviceUrl)) {
			return notificationList;
		}

		HttpHeaders httpHeaders = new HttpHeaders();
		// getAccessToken prefers the user's token and otherwise falls back to the adapter token;
		// prepareNotificationsUrl makes the same test, so the token kind and the path template
		// always agree.
		httpHeaders.set(HttpHeaders.AUTHORIZATION, BEARER + getAccessToken(userContext, tenantAdapters));

		String notificationsUrl = prepareNotificationsUrl(serviceUrl, tenantAdapters, userContext, readState);
		HttpRequestData requestData = new HttpRequestData(notificationsUrl, HttpMethod.GET, httpHeaders,
				JsonUtils.getJsonAsStream(EMPTY_JSON));
		ResponseEntity<JsonNode> responseEntity = httpClient.executeRequestSync(requestData, JsonNode.class);
		if (responseEntity.getStatusCode().is2xxSuccessful()) {
			// A 2xx body is cast to a JSON array; each element goes through buildWS1Notification,
			// which reads the entitlement cache once per notification that has a new-entitlements
			// field.
			ArrayNode notifications = (ArrayNode) responseEntity.getBody();
			notifications.forEach((notification) -> {
				WS1Notification ws1notification = buildWS1Notification(userContext, tenantAdapters, notification);
				notificationList.add(ws1notification);
			});
			// New app notification cleanup
			getEmptyWS1NewAppNotifications(notificationList).forEach((notification) -> {
				// Server-side deletion only happens when the user has a token, because
				// deleteWS1Notification sends the user's token; a failing delete throws out of
				// getNotifications.
				if (StringUtils.hasText(userContext.getAccessToken())) {
					deleteWS1Notification(userContext, tenantAdapters, notification.getId());
				}
				// Removal works during this loop because the loop walks the separate filtered
				// list, not notificationList itself.
				notificationList.remove(notification);
				});
	
			return notificationList;
		}
		// A 401 becomes UnauthorizedAccessException; any other non-2xx status becomes the generic
		// Workspace CatalogException.
		throw getExceptionForResponse(responseEntity, userContext, new CatalogException(AdapterType.WORKSPACE));

	}

	/**
	 * Collects into a new list, which lets the caller remove the selected entries from the source
	 * list while iterating this result.
	 */
	private List<WS1Notification> getEmptyWS1NewAppNotifications(List<WS1Notification> notificationList) {	
		return notificationList.stream().filter(WS1Notification::isEmptyWS1NewAppNotification)
									.collect(Collectors.toList());		
	}

	/**
	 * Creates a notification for the authenticated user's device; it returns null without a
	 * request when there is no user UUID or no service URL.
	 */
	@Override
	public WS1Notification addWS1Notification(UserContext userContext, TenantAdapters tenantAdapters,
			WS1NotificationCard notificationCard) {
		validateContext(userContext, tenantAdapters);
		Preconditions.checkArgument(notificationCard != null, "Notification card can't be null");

		// The UUID fills {userId} in the tenant/user/device path, so without it no valid target
		// exists.
		if (StringUtils.isEmpty(userContext.getAuthenticatedUserUUID())) {
			return null;
		}
		String serviceUrl = getNotificationServiceURL(tenantAdapters);
		if (StringUtils.isEmpty(serviceUrl)) {
			return null;
		}

		WorkspaceAdapterAttributes wsAdapterAttributes = getWorkspaceAdapterAttributes(tenantAdapters);

		Map<String, String> urlParams = new HashMap<>();
		// The tenant name comes from the host of the Workspace adapter URL; a malformed URL throws
		// TenantResolutionFailedException.
		urlParams.put(TARGET_TENANT_ID, getTenantName(wsAdapterAttributes));
		urlParams.put(USER_ID, userContext.getAuthenticatedUserUUID());
		urlParams.put(DEVICE_ID, getEffectiveDeviceId(userContext));
		String addNotificationUrl = serviceUrl + UrlUtils.replaceUriTemplateParams(ADD_DEVICE_WS1_NOTIFICATION_URI_PART,
				urlParams);

		HttpHeaders httpHeaders = new HttpHeaders();
		// Uses the adapter token even when the user has a token of their own.
		httpHeaders.set(HttpHeaders.AUTHORIZATION, BEARER + workspaceAuthService.getAccessToken(wsAdapterAttributes));
		httpHeaders.setContentType(MediaType.APPLICATION_JSON);

		HttpRequestData requestData = new HttpRequestData(addNotificationUrl, HttpMethod.POST, httpHeaders,
				JsonUtils.getJsonAsStream(JsonUtils.convertToJson(notificationCard)));
		ResponseEntity<JsonNode> responseEntity = httpClient.executeRequestSync(requestData, JsonNode.class);
		if (responseEntity.getStatusCode().is2xxSuccessful()) {
			JsonNode responseBody = responseEntity.getBody();
			return buildWS1Notification(userContext, tenantAdapters, responseBody);
		}
		throw getExceptionForResponse(responseEntity, userContext, new CatalogException(AdapterType.WORKSPACE));
	}

	/**
	 * Replaces a notification's card using the adapter token.
	 */
	@Override
	public WS1Notification updateWS1Notification(UserContext userContext, TenantAdapters tenantAdapters,
			String notificationId, WS1NotificationCard notificationCard) {
		validateContext(userContext, tenantAdapters);

		String serviceUrl = getNotificationServiceURL(tenantAdapters);
		if (StringUtils.isEmpty(serviceUrl)) {
			return null;
		}

		// Arguments are checked only after the URL lookup, so in MDM-only mode a blank id or null
		// card returns null instead of throwing.
		Preconditions.checkArgument(StringUtils.hasText(notificationId), NOTIFICATION_ID_CANNOT_BE_NULL);
		Preconditions.checkArgument(notificationCard != null, "Notification card can't be null");

		WorkspaceAdapterAttributes wsAdapterAttributes = getWorkspaceAdapterAttributes(tenantAdapters);

		Map<String, String> urlParams = new HashMap<>();
		urlParams.put(ID, notificationId);
		String updateNotificationUrl = serviceUrl + UrlUtils.replaceUriTemplateParams(UPDATE_WS1_NOTIFICATION_URI_PART,
				urlParams);

		HttpHeaders httpHeaders = new HttpHeaders();
		httpHeaders.set(HttpHeaders.AUTHORIZATION, BEARER + workspaceAuthService.getAccessToken(wsAdapterAttributes));
		httpHeaders.setContentType(MediaType.APPLICATION_JSON);

		HttpRequestData requestData = new HttpRequestData(updateNotificationUrl, HttpMethod.PUT, httpHeaders,
				JsonUtils.getJsonAsStream(JsonUtils.convertToJson(notificationCard)));
		ResponseEntity<JsonNode> responseEntity = httpClient.executeRequestSync(requestData, JsonNode.class);
		if (responseEntity.getStatusCode().is2xxSuccessful()) {
			JsonNode responseBody = responseEntity.getBody();
			return buildWS1Notification(userContext, tenantAdapters, responseBody);
		}
		throw getExceptionForResponse(responseEntity, userContext, new CatalogException(AdapterType.WORKSPACE));
	}
	
	/**
	 * Fetches one notification with the user's own token, with no fallback to the adapter token.
	 */
	@Override
	public WS1Notification getWS1Notification(UserContext userContext, TenantAdapters tenantAdapters,
			String notificationId) {
		validateContext(userContext, tenantAdapters);

		String serviceUrl = getNotificationServiceURL(tenantAdapters);
		if (StringUtils.isEmpty(serviceUrl)) {
			return null;
		}

		Preconditions.checkArgument(StringUtils.hasText(notificationId), NOTIFICATION_ID_CANNOT_BE_NULL);

		Map<String, String> urlParams = new HashMap<>();
		urlParams.put(ID, notificationId);
		String fetchNotificationUrl = serviceUrl
				+ UrlUtils.replaceUriTemplateParams(GET_WS1_NOTIFICATION_URI_PART, urlParams);

		HttpHeaders httpHeaders = new HttpHeaders();
		httpHeaders.set(HttpHeaders.AUTHORIZATION, BEARER + userContext.getAccessToken());
		httpHeaders.setContentType(MediaType.APPLICATION_JSON);

		HttpRequestData requestData = new HttpRequestData(fetchNotificationUrl, HttpMethod.GET, httpHeaders,
				JsonUtils.getJsonAsStream(EMPTY_JSON));
		ResponseEntity<JsonNode> responseEntity = httpClient.executeRequestSync(requestData, JsonNode.class);
		if (responseEntity.getStatusCode().is2xxSuccessful()) {
			JsonNode responseBody = responseEntity.getBody();
			return buildWS1Notification(userContext, tenantAdapters, responseBody);
		}
		throw getExceptionForResponse(responseEntity, userContext, new CatalogException(AdapterType.WORKSPACE));

	}

	/**
	 * Marks one notification read or unread with the user's token.
	 */
	@Override
	public WS1Notification markWS1NotificationAsReadOrUnread(UserContext userContext, TenantAdapters tenantAdapters,
			String notificationId, boolean read, String actionId) {
		validateContext(userContext, tenantAdapters);

		String serviceUrl = getNotificationServiceURL(tenantAdapters);
		if (StringUtils.isEmpty(serviceUrl)) {
			return null;
		}

		Preconditions.checkArgument(StringUtils.hasText(notificationId), NOTIFICATION_ID_CANNOT_BE_NULL);

		Map<String, String> urlParams = new HashMap<>();
		urlParams.put(ID, notificationId);
		StringBuilder markNotificationUrl = new StringBuilder(serviceUrl);
		// For example, read=true, id "n1" and actionId "a1" give serviceUrl +
		// "/api/v1/notifications/n1/read?actionId=a1"; when unread, any actionId is ignored.
		if (read) {
			markNotificationUrl
					.append(UrlUtils.replaceUriTemplateParams(MARK_READ_WS1_NOTIFICATION_URI_PART, urlParams));
			if (StringUtils.hasText(actionId)) {
				markNotificationUrl.append(URL_PATH_QUERY_PARAM_SEPARATOR).append(ACTION_ID)
						.append(URL_QUERY_PARAM_VALUE_SEPARATOR).append(actionId);
			}
		} else {
			markNotificationUrl
					.append(UrlUtils.replaceUriTemplateParams(MARK_UNREAD_WS1_NOTIFICATION_URI_PART, urlParams));
		}

		HttpHeaders httpHeaders = new HttpHeaders();
		httpHeaders.set(HttpHeaders.AUTHORIZATION, BEARER + userContext.getAccessToken());
		httpHeaders.setContentType(MediaType.APPLICATION_JSON);

		HttpRequestData requestData = new HttpRequestData(markNotificationUrl.toString(), HttpMethod.PUT, httpHeaders,
				JsonUtils.getJsonAsStream(EMPTY_JSON));
		ResponseEntity<JsonNode> responseEntity = httpClient.executeRequestSync(requestData, JsonNode.class);
		if (responseEntity.getStatusCode().is2xxSuccessful()) {
			JsonNode responseBody = responseEntity.getBody();
			return buildWS1Notification(userContext, tenantAdapters, responseBody);
		}
		throw getExceptionForResponse(responseEntity, userContext, new CatalogException(AdapterType.WORKSPACE));
	}

	/**
	 * Deletes one notification with the user's token and returns nothing on success.
	 */
	@Override
	public void deleteWS1Notification(UserContext userContext, TenantAdapters tenantAdapters,
			String notificationId) {
		validateContext(userContext, tenantAdapters);

		String serviceUrl = getNotificationServiceURL(tenantAdapters);
		if (StringUtils.isEmpty(serviceUrl)) {
			return;
		}

		Preconditions.checkArgument(StringUtils.hasText(notificationId), NOTIFICATION_ID_CANNOT_BE_NULL);

		Map<String, String> urlParams = new HashMap<>();
		urlParams.put(ID, notificationId);
		String deleteNotificationUrl = serviceUrl
				+ UrlUtils.replaceUriTemplateParams(DELETE_WS1_NOTIFICATION_URI_PART, urlParams);

		HttpHeaders httpHeaders = new HttpHeaders();
		httpHeaders.set(HttpHeaders.AUTHORIZATION, BEARER + userContext.getAccessToken());
		httpHeaders.setContentType(MediaType.APPLICATION_JSON);

		// No body is sent with the DELETE; the response body is not read.
		HttpRequestData requestData = new HttpRequestData(deleteNotificationUrl, HttpMethod.DELETE, httpHeaders, null);
		ResponseEntity<JsonNode> responseEntity = httpClient.executeRequestSync(requestData, JsonNode.class);
		if (!responseEntity.getStatusCode().is2xxSuccessful()) {
			throw getExceptionForResponse(responseEntity, userContext, new CatalogException(AdapterType.WORKSPACE));
		}

	}

	/**
	 * Availability for one request depends on the app kind: Hub app follows the tenant
	 * customization, WS1 app follows the toggle, and anything else (a browser) needs the toggle,
	 * or the customization together with MDM hub-catalog support.
	 */
	@Override
	public boolean isNotificationEnabledForContext(TenantAdapters tenantAdapters, UserContext userContext) {
		// Without a Workspace adapter there is no notification service, so the answer is false
		// before any lookup.
		if (!tenantAdapters.isWorkspaceConfigured()) {
			return false;
		}

		boolean hubCustomizationEnabled = featureCustomizationsService.isFeatureEnabled(tenantAdapters,
				FeatureCustomizationType.IN_APP_NOTIFICATIONS);

		boolean ws1ToggleEnabled = userContext.isToggleEnabled(FeatureType.WS1_APP_NOTIFICATIONS);

		if (userContext.isHubApp()) {
			// Notification feature availability determined solely via tenant customization
			// for Hub app
			return hubCustomizationEnabled;

		}

		if (userContext.isWS1App()) {
			// Notification feature availability determined based solely on device platform
			// toggle for WS1 app
			return ws1ToggleEnabled;
		}

		// Notification feature availability for browser determined by attending to both
		// toggle and customization and mdm
		return ws1ToggleEnabled || (hubCustomizationEnabled && mdmSupportsHubCatalog(tenantAdapters));

	}

	/**
	 * Clears the device beacon with the user's token, logging on success.
	 */
	@Override
	public void clearBeacon(UserContext userContext, TenantAdapters tenantAdapters) {
		validateContext(userContext, tenantAdapters);

		String serviceUrl = getNotificationServiceURL(tenantAdapters);
		if (StringUtils.isEmpty(serviceUrl)) {
			return;
		}

		// The device segment falls back to "BROWSER" when the UDID is blank, matching the other
		// device paths.
		String clearBeaconUrl = serviceUrl + UrlUtils.replaceUriTemplateParams(DEVICE_BEACON_URI_PART, DEVICE_ID,
				getEffectiveDeviceId(userContext));

		HttpHeaders httpHeaders = new HttpHeaders();
		httpHeaders.set(HttpHeaders.AUTHORIZATION, BEARER + userContext.getAccessToken());
		httpHeaders.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));

		HttpRequestData requestData = new HttpRequestData(clearBeaconUrl, HttpMethod.DELETE, httpHeaders,
				NO_REQUEST_BODY);
		ResponseEntity<JsonNode> responseEntity = httpClient.executeRequestSync(requestData, JsonNode.class);

		if (responseEntity.getStatusCode().is2xxSuccessful()) {
			LOGGER.info("Beacon cleared for the user - {} with device - {} of tenant {}",
					userContext.getAuthenticatedUserName(), userContext.getDeviceUdid(), userContext.getTenantCode());
		} else {
			// A 401 still maps to UnauthorizedAccessException; other failures carry user id,
			// tenant, device and the response body text in ClearBeaconFailedException.
			throw getExceptionForResponse(responseEntity, userContext,
					asClearBeaconFailedException(userContext, responseEntity));
		}
	}

	/**
	 * Tenant-wide availability, independent of app kind: a Workspace adapter is required, and then
	 * the tenant toggle alone, or MDM hub-catalog support plus the customization, enables it.
	 */
	@Override
	public boolean isNotificationEnabledForTenant(TenantAdapters tenantAdapters) {
		if (!tenantAdapters.isWorkspaceConfigured()) {
			return false;
		}
		// The MDM check runs first, so the customization lookup is skipped when MDM does not
		// support the hub catalog.
		boolean hubCustomizationEnabled = mdmSupportsHubCatalog(tenantAdapters)
				&& featureCustomizationsService.isFeatureEnabled(tenantAdapters,
						FeatureCustomizationType.IN_APP_NOTIFICATIONS);
		// Unlike the context check, the toggle comes from TogglesService by tenant id, not from
		// the user context.
		boolean ws1ToggleEnabled = togglesService.isFeatureEnabled(tenantAdapters.getTenantId(),
				FeatureType.WS1_APP_NOTIFICATIONS);
		return ws1ToggleEnabled || hubCustomizationEnabled;
	}

	/**
	 * Sets many notifications read or unread in one PATCH and groups the requested ids by their
	 * per-id outcome; it returns null when there is no service URL.
	 */
	@Override
	public Map<NotificationReadStatus, List<String>> bulkMarkNotificationsAsReadOrUnread(UserContext userContext,
			TenantAdapters tenantAdapters, List<String> notificationIds, boolean read) {
		validateContext(userContext, tenantAdapters);

		String serviceUrl = getNotificationServiceURL(tenantAdapters);
		if (StringUtils.isEmpty(serviceUrl)) {
			return null;
		}

		HttpRequestData requestData = prepareHttpRequestData(userContext, serviceUrl,
				prepareRequestPayload(notificationIds, read));
		ResponseEntity<JsonNode> responseEntity = httpClient.executeRequestSync(requestData, JsonNode.class);
		return processResponseFromRequest(responseEntity, notificationIds, userContext);
	}

	/**
	 * Throws IllegalArgumentException for a null or empty id list; this check runs after the
	 * service URL check.
	 */
	private List<BulkUpdateNotification> prepareRequestPayload(List<String> notificationIds, boolean read) {
		Preconditions.checkArgument((!Objects.isNull(notificationIds) && !notificationIds.isEmpty()),
				NOTIFICATION_ID_CANNOT_BE_NULL);
		String readState = read ? "READ" : "UNREAD";
		// Blank ids are dropped: ["n1", "", "n2"] with read=false yields two entries, n1 and n2,
		// each with "UNREAD".
		return notificationIds.stream().filter(StringUtils::hasText)
				.map(notificationId -> new BulkUpdateNotification(notificationId, readState))
				.collect(Collectors.toList());
	}

	private HttpRequestData prepareHttpRequestData(UserContext userContext, String serviceUrl,
			List<BulkUpdateNotification> bulkUpdateNotifications) {
		HttpHeaders httpHeaders = new HttpHeaders();
		httpHeaders.set(HttpHeaders.AUTHORIZATION, BEARER + userContext.getAccessToken());
		httpHeaders.setContentType(MediaType.APPLICATION_JSON);
		// Sends the user's token; the URL is serviceUrl + "/api/v1/notifications".
		return new HttpRequestData(serviceUrl + BULK_UPDATE_NOTIFICATIONS_PATH, HttpMethod.PATCH, httpHeaders,
				JsonUtils.getJsonAsStream(JsonUtils.convertToJson(bulkUpdateNotifications)));
	}

	/**
	 * A 2xx body is classified per id; otherwise the usual status-to-exception mapping applies.
	 */
	private Map<NotificationReadStatus, List<String>> processResponseFromRequest(
			ResponseEntity<JsonNode> responseEntity, List<String> notificationIds, UserContext userContext) {
		if (responseEntity.getStatusCode().is2xxSuccessful()) {
			JsonNode responseBody = responseEntity.getBody();
			return getNotificationIdsByStatus(responseBody, notificationIds);
		}
		throw getExceptionForResponse(responseEntity, userContext, new CatalogException(AdapterType.WORKSPACE));
	}

	private ClearBeaconFailedException asClearBeaconFailedException(UserContext userContext,
			ResponseEntity<JsonNode> responseEntity) {
		// String.valueOf turns a null body into the text "null" rather than failing.
		return new ClearBeaconFailedException(userContext.getAuthenticatedUserId(), userContext.getTenantCode(),
				userContext.getDeviceUdid(), String.valueOf(responseEntity.getBody()));
	}

	private WS1Notification buildWS1Notification(UserContext userContext, TenantAdapters tenantAdapters,
			JsonNode notification) {
		// Converts the JsonNode to a JSON string and back into WS1Notification, then enriches the
		// object in place.
		WS1Notification ws1notification = JsonUtils.convertFromJson(JsonUtils.convertToJson(notification),
				WS1Notification.class);
		updateNewAppsInfo(userContext, tenantAdapters, ws1notification);
		return ws1notification;
	}

	private void updateNewAppsInfo(UserContext userContext, TenantAdapters tenantAdapters,
			WS1Notification ws1notification) {
		// Only the first field whose type is WS1_NEW_ENTITLEMENTS is rewritten; null or empty
		// field lists are left untouched.
		List<WS1NotificationCardBodyField> bodyFields = ws1notification.getNotificationCard().getBody().getFields();
		
		if (bodyFields != null && !bodyFields.isEmpty()) {
			Optional<WS1NotificationCardBodyField> fieldOptional = bodyFields.stream()
					.filter(bodyField -> "WS1_NEW_ENTITLEMENTS".equals(bodyField.getType()))
					.findFirst();
			fieldOptional.ifPresent(field -> updateNewAppsBodyField(userContext, tenantAdapters, field));
		}
	}

	/**
	 * Swaps each app id entry for display data from the user's cached entitlements; apps that are
	 * missing from the cache are dropped.
	 */
	private void updateNewAppsBodyField(UserContext userContext, TenantAdapters tenantAdapters,
			WS1NotificationCardBodyField field) {
		List<Object> content = field.getContent();
		UserEntitlementsCacheData entitlements = entitlementsCacheService.getCachedEntitlements(userContext,
				tenantAdapters);
		List<Map<String, String>> newAppsInfo = content.stream().map((appIdObj) -> {
			@SuppressWarnings("squid:S1905")
			Map<?, ?> appIdMap = (Map<?, ?>) ((Map.class).cast(appIdObj));
			String appId = (String) appIdMap.get("appId");
			AppKey appKey = AppKey.createAppKey(appId);
			Map<String, String> appInfo = null;
			try {
				CacheableEntitlementInfo cachedEntitlementInfo = entitlements.getAppData(appKey);
				// Both a null result and AppDataNotFoundInCacheException leave appInfo null, and
				// the filter below removes it.
				if (cachedEntitlementInfo != null) {
					appInfo = new HashMap<>();
					appInfo.put("appId", appId);
					appInfo.put("appName", cachedEntitlementInfo.getAppMetadata().getName());
					appInfo.put("iconUrl", cachedEntitlementInfo.getAppMetadata().getIconUrl());
					// appType holds the enum constant's name.
					appInfo.put("appType", cachedEntitlementInfo.getAppMetadata().getType().name());
				}
			} catch (AppDataNotFoundInCacheException ex) {
				LOGGER.info(
						"while loading new entitlement notification for - tenantId:{}, userId:{}, sessionId:{}, app:{} is not found.",
						userContext.getTenantCode(), userContext.getAuthenticatedUserName(), userContext.getSessionId(),
						appId);
			}
			// Example: content [{appId:A},{appId:B}] with only A cached becomes a single map
			// holding appId, appName, iconUrl and appType for A.
			return appInfo;
		}).filter(Objects::nonNull).collect(Collectors.toList());
		// Replaces the entries of the list returned by getContent with the enriched maps.
		content.clear();
		content.addAll(newAppsInfo);
	}

	private void validateUserContext(UserContext userContext) {
		Preconditions.checkArgument(userContext != null, "UserContext can't be null");
	}

	private void validateTenantAdapters(TenantAdapters tenantAdapters) {
		Preconditions.checkArgument(tenantAdapters != null, "TenantAdapters can't be null");
	}

	/**
	 * Returns the exception rather than throwing it, so callers write "throw
	 * getExceptionForResponse(...)"; only 401 is special-cased, and every other status returns the
	 * caller's prepared exception.
	 */
	private LocalizationParamValueException getExceptionForResponse(ResponseEntity<?> responseEntity,
			UserContext userContext, LocalizationParamValueException exceptionToThrow) {
		int httpStatusCode = responseEntity.getStatusCode().value();
		if (httpStatusCode == HttpStatus.UNAUTHORIZED.value()) {
			return new UnauthorizedAccessException(AdapterType.WORKSPACE, userContext.getTenantCode(),
					userContext.getDeviceUdid(), userContext.getDeviceType());
		}
		return exceptionToThrow;
	}

	/**
	 * Resolution order: MDM-only mode gives null; a configured property X gives
	 * "X/ws1notifications"; otherwise the Workspace adapter URL plus "/ws1notifications".
	 */
	@Override
	public String getNotificationServiceURL(TenantAdapters tenantAdapters) {
		validateTenantAdapters(tenantAdapters);
		
		if (tenantAdapters.isMdmOnlyMode()) { 
			return null; 
		} 
		
		if (StringUtils.hasText(notificationServiceUrl)) {
			return new StringBuilder(notificationServiceUrl).append('/').append(NOTIFICATION_SERVICE_CONTEXT_PATH)
					.toString();
		}
		WorkspaceAdapterAttributes wsAdapterAttributes = getWorkspaceAdapterAttributes(tenantAdapters);
		return new StringBuilder(wsAdapterAttributes.getUrl()).append('/').append(NOTIFICATION_SERVICE_CONTEXT_PATH)
				.toString();
	}

	/**
	 * Both checks throw IllegalArgumentException through Preconditions on null input, before any
	 * URL or token work.
	 */
	private void validateContext(UserContext userContext, TenantAdapters tenantAdapters) {
		validateUserContext(userContext);
		validateTenantAdapters(tenantAdapters);
	}

	private WorkspaceAdapterAttributes getWorkspaceAdapterAttributes(TenantAdapters tenantAdapters) {
		return tenantAdapters.getAttributes(WorkspaceAdapterAttributes.class);
	}

	/**
	 * Parses the adapter URL, takes its host and hands it to AuthContext.resolveTenant.
	 */
	private String getTenantName(WorkspaceAdapterAttributes wsAdapterAttributes) {
		String url = wsAdapterAttributes.getUrl();
		URI uri;
		try {
			uri = new URI(url);
		} catch (URISyntaxException ex) {
			throw new TenantResolutionFailedException(ex, url);
		}
		String host = uri.getHost();
		return AuthContext.resolveTenant(host);
	}

	/**
	 * Null, empty or whitespace-only UDIDs all become "BROWSER".
	 */
	private String getEffectiveDeviceId(UserContext userContext) {
		return org.apache.commons.lang3.StringUtils.defaultIfBlank(userContext.getDeviceUdid(), DEVICE_ID_FOR_BROWSER);
	}

	/**
	 * Prefers the token in the user context; if it has no text, asks workspaceAuthService for the
	 * adapter token and logs that switch.
	 */
	private String getAccessToken(UserContext userContext, TenantAdapters tenantAdapters) {
		if (StringUtils.hasText(userContext.getAccessToken())) {
			return userContext.getAccessToken();
		}

		LOGGER.info("Access token is not found in user context. Hence getting the Admin token from vIDM.");
		return workspaceAuthService.getAccessToken(getWorkspaceAdapterAttributes(tenantAdapters));
	}

	/**
	 * Appends "?readState=" plus the enum constant's name when a state is given; a null state adds
	 * no query string.
	 */
	private String prepareNotificationsUrl(String hostUrl, TenantAdapters tenantAdapters, UserContext userContext,
			WS1NotificationReadState readState) {
		String paramReplacedUri = replaceNotificationsUriTemplateParams(tenantAdapters, userContext);
		StringBuilder urlBuilder = new StringBuilder(hostUrl).append(paramReplacedUri);
		if (readState != null) {
			urlBuilder = urlBuilder.append(URL_PATH_QUERY_PARAM_SEPARATOR).append(READ_STATE)
					.append(URL_QUERY_PARAM_VALUE_SEPARATOR).append(readState.name());
		}
		return urlBuilder.toString();
	}

	/**
	 * The template choice mirrors getAccessToken: a user token selects the device-only path, and
	 * otherwise tenant and user UUID are added to the parameters.
	 */
	private String replaceNotificationsUriTemplateParams(TenantAdapters tenantAdapters, UserContext userContext) {
		Map<String, String> urlParams = new HashMap<>();
		urlParams.put(DEVICE_ID, getEffectiveDeviceId(userContext));

		String uriTemplate;
		if (StringUtils.hasText(userContext.getAccessToken())) {
			uriTemplate = DEVICE_WS1_NOTIFICATIONS_URI_PART;
		} else {
			uriTemplate = TENANT_USER_DEVICE_WS1_NOTIFICATIONS_URI_PART;
			urlParams.put(TARGET_TENANT_ID, getTenantName(getWorkspaceAdapterAttributes(tenantAdapters)));
			urlParams.put(USER_ID, userContext.getAuthenticatedUserUUID());
		}
		return UrlUtils.replaceUriTemplateParams(uriTemplate, urlParams);
	}

	/**
	 * False when MDM is not configured; otherwise the MDM adapter's hub-catalog flag decides.
	 */
	private boolean mdmSupportsHubCatalog(TenantAdapters tenantAdapters) {
		if (!tenantAdapters.isMdmConfigured()) {
			return false;
		}
		MdmAdapterAttributes mdmAdapterAttributes = tenantAdapters.getAttributes(MdmAdapterAttributes.class);
		return mdmAdapterAttributes.isHubCatalogSupported();
	}

	/**
	 * Looks up each non-blank requested id as a key of the response object and reads its
	 * "status_code" text; for example "200 OK" goes to SUCCESS, "404 NOT_FOUND" to NOT_FOUND, and
	 * any other text to ERROR.
	 */
	private Map<NotificationReadStatus, List<String>> getNotificationIdsByStatus(JsonNode responseBody,
			List<String> notificationIds) {
		Map<NotificationReadStatus, List<String>> notificationIdsByStatus = new HashMap<>();
		List<String> successfulNotificationIds = new ArrayList<>();
		List<String> notFoundNotificationIds = new ArrayList<>();
		List<String> errorNotificationIds = new ArrayList<>();
		// Blank ids are skipped, as they were in the payload; a duplicate id is looked up twice
		// and appears twice in its bucket.
		notificationIds.stream().filter(StringUtils::hasText).forEach(notificationId -> {
			String statusCode = responseBody.get(notificationId).get("status_code").asText();
			if (IS_OK.equals(statusCode)) {
				successfulNotificationIds.add(notificationId);
			} else if (NOT_FOUND_STATUS.equals(statusCode)) {
				notFoundNotificationIds.add(notificationId);
			} else {
				errorNotificationIds.add(notificationId);
			}
		});
		addListToMapIfNotEmpty(successfulNotificationIds, notificationIdsByStatus, NotificationReadStatus.SUCCESS);
		addListToMapIfNotEmpty(notFoundNotificationIds, notificationIdsByStatus, NotificationReadStatus.NOT_FOUND);
		addListToMapIfNotEmpty(errorNotificationIds, notificationIdsByStatus, NotificationReadStatus.ERROR);
		return notificationIdsByStatus;

	}

	/**
	 * Empty buckets are left out, so callers see only statuses that occurred; a list of only blank
	 * ids yields an empty map.
	 */
	private void addListToMapIfNotEmpty(List<String> notificationIds,
			Map<NotificationReadStatus, List<String>> notificationIdsByStatus, NotificationReadStatus key) {
		if (!notificationIds.isEmpty()) {
			notificationIdsByStatus.put(key, notificationIds);
		}
	}
}
