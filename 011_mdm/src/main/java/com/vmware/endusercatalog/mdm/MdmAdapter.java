package com.vmware.endusercatalog.mdm;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.vmware.endusercatalog.adapters.InstallationException;
import com.vmware.endusercatalog.adapters.ResourceAdapter;
import com.vmware.endusercatalog.client.HttpRequestData;
import com.vmware.endusercatalog.client.RestHttpClient;
import com.vmware.endusercatalog.client.UnMappedRestClientException;
import com.vmware.endusercatalog.domain.AdapterAppDetailsListWrapper;
import com.vmware.endusercatalog.domain.AdapterAppDetailsWrapper;
import com.vmware.endusercatalog.domain.AdapterAttributes;
import com.vmware.endusercatalog.domain.AdapterType;
import com.vmware.endusercatalog.domain.AppKey;
import com.vmware.endusercatalog.domain.AppSubType;
import com.vmware.endusercatalog.domain.EntitlementsArrayNodeWrapper;
import com.vmware.endusercatalog.domain.InstallAppDetails;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.domain.devices.DeviceMgmtDetails;
import com.vmware.endusercatalog.domain.devices.DevicePlatformType;
import com.vmware.endusercatalog.domain.mdm.MdmAdapterAttributes;
import com.vmware.endusercatalog.domain.toggles.FeatureType;
import com.vmware.endusercatalog.utils.JsonUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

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
import org.springframework.web.client.RestClientException;

import rx.Observable;
import rx.schedulers.Schedulers;
import rx.util.async.Async;

/**
* This class act as a proxy between REST API clients and MDM gateway 
*/
@Service ( "mdmAdapter" )
public class MdmAdapter implements ResourceAdapter {

/**
	 * Logger
	 */
	@SuppressFBWarnings(justification = "generated code")
	private static final Logger LOGGER = LoggerFactory.getLogger(MdmAdapter.class);

	/**
	 * Empty JSON string.
	 */
	private static final String EMPTY_JSON = "{}";

	/**
	 * Vpn app class value.
	 */
	private static final String VPN_APP_CLASS = "1";

	/**
	 * MDM adapter error message.
	 */
	private static final String LOG_ERROR_MSG = "Error response from mdm: {}";

	/**
	 * MDM adapter exception message.
	 */
	private static final String LOG_EXCEPTION_MSG = "Error response from mdm";

	/**
	 * Message to be used when no attributes for MDM adapter.
	 */
	private static final String MDM_ATTRS_NULL = "MDM Adapter attributes are null.";

	/**
	 * UserName header.
	 */
	private static final String USERNAME_HEADER = "userName";

	/**
	 * Few Appsubtypes where prompt installation flow is allowed.
	 */
	private static final Set<AppSubType> PROMPT_INSTALLATION_APP_SUB_TYPES = new HashSet<>(
	        Arrays.asList(AppSubType.PUBLIC, AppSubType.PURCHASED, AppSubType.INTERNAL, AppSubType.CUSTOMB2B));

	/**
	 * Rejected applications details
	 */
	private static final String ID = "id";

	// Field names and the status value used in the reject-installation PATCH body.
	private static final String STATUS = "status";

	private static final String APP_MODEL_LIST = "appModelList";

	private static final String USER_REJECTED = "UserRejected";

	/**
	 * MDM entitlement track
	 */
	private static final String DEVICE_ID = "deviceId";

	// Keys used when substituting path templates and reading MDM device and app attributes.
	private static final String USERNAME_TEMPLATE_NAME = "userName";

	private static final String TYPE_ATTR = "type";

	private static final String APP_ID_ATTRIBUTE = "appId";

	private static final String APP_DEPENDENCY_TYPE = "AppDependencyType";

	private static final String APP_DEPENDENCY_APP_ID_ATTRIBUTE = "AppId";

	private static final String APP_DEPENDENCY_APP_BUNDLE_ID_ATTRIBUTE = "BundleId";

	private static final String DESCRIPTION = "description";

	private static final String DESCRIPTION_ATTRIBUTE = "Description";

	private static final String ICON = "icon";

	private static final String NAME_ATTRIBUTE = "Name";

	private static final String VALUE_ATTRIBUTE = "Value";

	private static final String DEVICE_USER_ATTRIBUTE = "DeviceUser";

	private static final String DEVICE_UDID = "udid";

	private static final String DEVICE_TYPE = "deviceType";

	private static final String DEVICE_PROFILE_PAYLOAD_TYPE_RESULTS = "deviceProfilePayloadTypeResults";

	private static final String INSTALL_STATE = "installState";

	private static final String INSTALL_URL = "installUrl";

	private static final String INSTALL_MESSAGE_ATTRIBUTE = "InstallMessage";

	private static final String INSTALL_MESSAGE = "installMessage";

	private static final String INSTALL_MESSAGE_TYPE = "installMessageType";

	private static final String APP_TYPE_PUBLIC = "Public";

	private static final String DEVICE_OS = "deviceOs";

	private static final String DEVICE_MODEL = "deviceModel";

	private static final String DEVICE_AFW_CERTIFIED = "IsDeviceAFWCertified";

	private static final String PLATFORM_ID = "platformId";

	private static final String USER_ID = "userId";

	private static final String DEVICE_MODEL_IDENTIFIER = "deviceModelIdentifier";

	private static final String DEVICE_OEM_INFO = "deviceOemInfo";

	public static final String GROUP_UUID = "groupUuid";

	private static final String DOMAIN_GROUP_ID = "domainGroupId";

	private static final String APP_BUNDLE_ID = "appBundleId";

	private static final String DEVICE_MGD_BY = "DeviceManagedBy";

	private static final String DEVICE_ENROLL_STATUS = "EnrollmentStatus";

	private static final String DEVICE_USERNAME = "Username";

	private static final String DEVICE_USER_DOMAIN = "Domain";

	private static final String TOTAL_ITEMS = "TotalItems";

	private static final String ACCEPTED_ITEMS = "AcceptedItems";

	private static final String FAILED_ITEMS = "FailedItems";

	private static final String MDM_ENROLLMENT_URL_KEY = "mdmEnrollmentUrl";

	private static final String MDM_ANDROID_ENROLLMENT_TARGET_MODE_KEY = "androidEnrollmentTargetMode";

	private static final String MDM_ENROLLMENT_ORGANIZATION_GROUP_CODE_KEY = "enrollmentOrganizationGroupCode";

	private static final String MDM_IS_ENABLED_KEY = "isEnabled";

	private static final String MDM_ERROR_CODE_KEY_CAPS = "ErrorCode";

	private static final String MDM_ERROR_CODE_KEY_SMALL = "errorCode";

	private static final String APPLICATION_JSON_VERSION_1 = "application/json;version=1";

	private static final String UNENROLLED_LITERAL = "Unenrolled";

	/**
	 * MDM Patch Operation request body elements
	 */
	private static final String MDM_OPERATION_KEY = "op";

	// Field names of one entry in a JSON Patch style request body.
	private static final String MDM_PATH_KEY = "path";

	private static final String MDM_VALUE_KEY = "value";

	// A "test" operation checks a value at a path rather than changing it.
	private static final String MDM_TEST_OPERATION = "test";

	/** MDM direct enrollment details */
	private static final String DIRECT_ENROLLMENT_SETTINGS_V1 = "/directEnrollmentSettingsDeviceV1";

	private static final String GROUP_CODE = "groupCode";

	private static final String USER_UUID = "userUuid";

	private static final String DEVICE_PLATFORM = "devicePlatform";

	private static final String IS_DEVICE_AFW_CERTIFIED = "isDeviceAfwCertified";

	private static final String DOMAIN = "domain";

	// Each path points at a field under the direct enrollment settings. For example, the group
	// code path is "/directEnrollmentSettingsDeviceV1/groupCode".
	private static final String OG_DIRECT_ENROLLMENT_PATH =
	        DIRECT_ENROLLMENT_SETTINGS_V1 + "/" + GROUP_CODE;

	private static final String USER_UUID_DIRECT_ENROLLMENT_PATH =
	        DIRECT_ENROLLMENT_SETTINGS_V1 + "/" + USER_UUID;

	private static final String DEVICE_OS_DIRECT_ENROLLMENT_PATH =
	        DIRECT_ENROLLMENT_SETTINGS_V1 + "/" + DEVICE_OS;

	private static final String DEVICE_PLATFORM_DIRECT_ENROLLMENT_PATH =
	        DIRECT_ENROLLMENT_SETTINGS_V1 + "/" + DEVICE_PLATFORM;

	private static final String DEVICE_AFW_CERTIFIED_DIRECT_ENROLLMENT_PATH =
	        DIRECT_ENROLLMENT_SETTINGS_V1 + "/" + IS_DEVICE_AFW_CERTIFIED;

	private static final String DOMAIN_DIRECT_ENROLLMENT_PATH =
	        DIRECT_ENROLLMENT_SETTINGS_V1 + "/" + DOMAIN;

	private static final String AUTO = "Auto";

	/** MDM certificate issuing details */
	private static final String HMAC_TOKEN = "hmacToken";

	private static final String MDM_UDID = "mdmUdid";

	private static final String MDM_GROUP_ID = "mdmGroupId";

	private static final String MDM_AUTHENTICATION_GROUP = "mdmAuthenticationGroup";

	private static final String MDM_DEVICE_SERVICES_URL = "mdmDeviceServicesUrl";

	private static final String OTA_REQUEST_DEVICE_UDID = "udid";

	private static final String OTA_REQUEST_TOKEN = "token";

	private static final String OTA_RESPONSE_AUTHORIZED = "Authorized";

	private static final String OTA_RESPONSE_NOT_AUTHORIZED = "NotAuthorized";

	private static final String OTA_RESPONSE_STATUS = "status";

	/** MDM error codes */
	private static final int MDM_DEVICE_BLACKLISTED_ERR = 7300;

	private static final int MDM_DEVICE_NOT_FOUND = 7302;

	private static final int MDM_DEVICE_APP_LEVEL_ENROLLED_ERR = 7304;

	private static final int MDM_DEVICE_NO_ENTITLEMENTS = 7000;

	private static final int MDM_CHILD_GROUPS_REDIRECT = 6039;

	private static final int MDM_CHILD_GROUPS_INVALID_GROUP_ID = 5027;

	private static final int MDM_CHILD_GROUPS_INVALID_USERNAME = 5028;

	private static final int MDM_DEVICE_REGISTER_INVALID_GROUP_ID = 6008;

	private static final int MDM_DEVICE_REGISTERED_UNDER_DIFFERENT_GROUP_ID = 31;

	private static final int MDM_DEVICE_REGISTERED_TO_DIFFERENT_USER = 30;

	private static final int MDM_PROFILES_INVALID_PROFILE_TYPE = 5005;

	private static final int MDM_PROFILES_DEVICE_NOT_FOUND_TYPE = 5002;

	private static final int MDM_PROFILES_FEATURE_NOT_SUPPORTED = 33;

	private static final int MDM_PROFILES_DEVICE_BLACKLISTED = 5002;

	private static final int MDM_DIRECT_ENROLL_OG_DOES_NOT_EXIST = 5011;

	private static final int MDM_DIRECT_ENROLL_OG_ERROR = 5012;

	private static final int MDM_DIRECT_ENROLL_UNPROCESSABLE_ENTITY = 1012;

	private static final int MDM_DIRECT_ENROLLMENT_NOT_SUPPORTED = 5138;

	private static final int MAX_SCREENSHOT_COUNT = 10;

	private static final String MDM_V_8_3 = "8.3";

	// Maps a direct enrollment OG error to an exception that keeps the URL, status and body.
	private static BiConsumer<String, ResponseEntity<JsonNode>> ogExceptionFunction = (url, responseEntity) -> {
		throw new MdmDirectEnrollmentOgException(url, responseEntity.getStatusCode(),
		        responseEntity.getBody());
	};

	private static BiConsumer<String, ResponseEntity<JsonNode>> unprocessableEntityException =
	        (url, responseEntity) -> {
		        throw new MdmDirectEnrollUnprocessableException(url, responseEntity.getStatusCode(),
		                responseEntity.getBody());
	        };

	// This mapping drops the URL and response and throws a group exception with no details.
	private static BiConsumer<String, ResponseEntity<JsonNode>> ogDoesNotExistException =
	        (url, responseEntity) -> {
		        throw new InvalidGroupException();
	        };

	private static BiConsumer<String, ResponseEntity<JsonNode>> generalDirectEnrollmentException =
	        (url, responseEntity) -> {
		        throw new MdmDirectEnrollmentException(url, responseEntity.getStatusCode(),
		                responseEntity.getBody());
	        };

	// The map is keyed by MDM error code and filled only in the static block below. Codes without
	// an entry have no mapping here.
	private static final Map<Integer, BiConsumer<String, ResponseEntity<JsonNode>>> ERROR_CODE_TO_DIRECT_ENROLLMENT_EXCEPTION =
	        new HashMap<>();

	static {
		ERROR_CODE_TO_DIRECT_ENROLLMENT_EXCEPTION.put(MDM_DIRECT_ENROLL_OG_ERROR,
		        ogExceptionFunction);
		ERROR_CODE_TO_DIRECT_ENROLLMENT_EXCEPTION.put(MDM_DIRECT_ENROLL_UNPROCESSABLE_ENTITY,
		        unprocessableEntityException);
		ERROR_CODE_TO_DIRECT_ENROLLMENT_EXCEPTION.put(MDM_DIRECT_ENROLL_OG_DOES_NOT_EXIST,
		        ogDoesNotExistException);
	}

	/**
	 * Bundle Ids for native app (Workspace)
	 */
	public static final Set<String> WORKSPACE_ONE_APP_BUNDLE_IDS = Collections
	        .unmodifiableSet(new HashSet<>(Arrays.asList(
	                "com.air-watch.appcenter",
	                "com.airwatch.vmworkspace",
	                "com.airwatch.workspace.one",
	                "com.air-watch.appcenter.mac")));

	/**
	 * Bundle Ids for native app (Hub)
	 */
	public static final Set<String> HUB_APP_BUNDLE_IDS =
	        Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
	                "com.air-watch.agent",
	                "com.airwatch.androidagent",
	                "com.air-watch.mdm.agent.qa",
	                "com.vmware.hub.mac")));

	/**
	 * All Bundle Ids for native app (Workspace and Hub)
	 */
	public static final Set<String> HUB_OR_WS1_BUNDLE_IDS = Collections
	        .unmodifiableSet(Sets.union(WORKSPACE_ONE_APP_BUNDLE_IDS, HUB_APP_BUNDLE_IDS));

	/**
	 * Bundle Ids for VMWare Tunnel native app
	 */
	private static final Set<String> VMWARE_TUNNEL_BUNDLE_IDS =
	        Collections.unmodifiableSet(new HashSet<>(Collections.singletonList(
	                "com.airwatch.tunnel")));

	// Property for extra native app bundle ids; the empty default lets the application start when
	// it is unset.
	@Value ( "${euc.workspace.one.native.app.bundle.ids:}" )
	private String	customNativeAppBundleIds;


	// Uses the MDM-specific client bean; all requests in this class go through it.
	@Autowired
	@Qualifier ( "mdmRestHttpClient" )
	private RestHttpClient	restHttpClient;


	private Set<String> customWorkspaceOneAppBundleIds;


	// Collects app entitlements, plus profile entitlements when enabled, and merges them into one
	// wrapper.
	@Override
	public AdapterAppDetailsListWrapper getUserEntitlements(
	        AdapterAttributes adapterAttributes, UserContext userContext) {
		MdmAdapterAttributes mdmAdapterAttributes =
		        typecastMdmAdapterAttributes(adapterAttributes);
		// Device management details are fetched once, before the fan-out, and handed to every
		// fetcher.
		DeviceMgmtDetails deviceMgmtDetails = getDeviceMgmtDetailsForEntitlements(
		        mdmAdapterAttributes, userContext.getDeviceUdid(), userContext.getLocale());
		// This one builder is passed to every fetcher, and those fetchers run on IO scheduler
		// threads. The final entitlements list is set on it after all of them finish.
		AdapterAppDetailsListWrapper.Builder adapterAppDetailsBuilder =
		        new AdapterAppDetailsListWrapper.Builder();
		// The fetchers share one signature, so either source can be run through the same
		// aggregation step.
		List<BiFunction<MdmAdapterAttributes, UserContext, EntitlementsArrayNodeWrapper>> allEntitlementsActors =
		        new ArrayList<>();
		allEntitlementsActors.add(this::getEntitlements);
		// Profile entitlements are fetched only when the FALLOUT toggle is on for this user.
		if (checkIsFallout().test(userContext)) {
			allEntitlementsActors.add(this::getProfileEntitlements);
		}
		// Each entitlement fetcher runs asynchronously on the IO scheduler
		List<List<AdapterAppDetailsWrapper>> allEntitlements = Observable
		        .from(allEntitlementsActors).flatMap(
		                Async.toAsync(actor -> getAllEntitlementsForAllOsAndIntegrationTypes(
		                        mdmAdapterAttributes, userContext, adapterAppDetailsBuilder,
		                        deviceMgmtDetails, actor), Schedulers.io()))
		        .toList().toBlocking().single().stream().collect(Collectors.toList());
		// Two result lists exist only when the FALLOUT toggle added the profile fetcher. flatMap
		// emits in completion order, so index 0 may hold either list, and the merged order is not
		// fixed.
		if (allEntitlements.size() == 2) {
			return adapterAppDetailsBuilder.withEntitlements(Stream
			        .concat(allEntitlements.get(0).stream(), allEntitlements.get(1).stream())
			        .collect(Collectors.toList())).build();
		}
		// Without the toggle there is exactly one fetcher, so exactly one list.
		return adapterAppDetailsBuilder.withEntitlements(allEntitlements.get(0)).build();
	}


	private Predicate<UserContext> checkIsFallout() {
		return userContext -> userContext.isToggleEnabled(FeatureType.FALLOUT);
	}


	// Concatenates the parts with no separator, so the base URL must not end with "/" when the
	// relative part starts with one. For example, "base" + "/API/mam/apps/udid/D1/2" gives
	// "base/API/mam/apps/udid/D1/2".
	private String constructFinalUrl(String... apiUrl) {
		List<String> apiUrlList = new ArrayList<>(Arrays.asList(apiUrl));
		return apiUrlList.stream().collect(Collectors.joining());
	}

	/**
	 * Rest api call to MDM to install an application.
	 */
	@Override
	public InstallAppDetails installApplication(AdapterAttributes adapterAttributes, UserContext userContext, AppKey appKey) {
		MdmAdapterAttributes mdmAdapterAttributes = typecastMdmAdapterAttributes(adapterAttributes);

		final String deviceApiRelativeUri =
		        getAppDetailsUriPart("/API/mam/apps/{deviceId}/{appId}/{appType}/{deviceType}/install",
		                userContext, appKey);
		String finalUrl = constructFinalUrl(mdmAdapterAttributes.getUrl(), deviceApiRelativeUri);
		// Headers are built from the relative URI, not the full URL, because the authorization
		// value is derived from the relative path.
		HttpHeaders httpHeaders =
		        getHttpHeaders(mdmAdapterAttributes, userContext.getLocale(), deviceApiRelativeUri);
		// The userName header is set after the common headers and overwrites any value already
		// held under that name.
		httpHeaders.set(USERNAME_HEADER, userContext.getAuthenticatedUserName());
		HttpRequestData requestData = new HttpRequestData(finalUrl, HttpMethod.POST, httpHeaders,
		        JsonUtils.getJsonAsStream(EMPTY_JSON));

		try {
			ResponseEntity<JsonNode> responseEntity =
			        restHttpClient.executeRequestSyncAndGetErrorBody(requestData, JsonNode.class);

			// Non-2xx responses come back as a response entity here and are classified below.
			if (!(responseEntity.getStatusCode().is2xxSuccessful())) {
				// A 404 on install is reported as an unenrolled device rather than as a generic
				// install failure.
				if (responseEntity.getStatusCode() == HttpStatus.NOT_FOUND) {
					LOGGER.error(
					        "MDM adapter returned HTTP response code: {} when installing app for device with udid: {}",
					        responseEntity.getStatusCode(), userContext.getDeviceUdid());
					throw new DeviceUnenrolledException(userContext.getDeviceUdid());
				} else {
					throw new InstallationException(AdapterType.MDM, appKey.getAppId());
				}
			}

			// The MDM body is mapped using the app sub type; an empty result means the response
			// could not be turned into install details.
			Optional<InstallAppDetails> installAppDetails =
			        mdmInstallDetailsToGreenboxInstallDetails(responseEntity.getBody(),
			                appKey.getAppSubType());

			return installAppDetails.orElseThrow(
			        () -> new InstallationException(AdapterType.MDM, appKey.getAppId()));

		} catch (RestClientException | UnMappedRestClientException clientException) {
			throw new InstallationException(clientException, AdapterType.MDM, appKey.getAppId());
		}
	}

	/**
	 * Rest api call to MDM to update the rejected applications status.
	 */
	@Override
	public void rejectInstallApplications(AdapterAttributes adapterAttributes, UserContext userContext, List<AppKey> appKeys) {
		// These checks throw IllegalArgumentException before any request is built; an empty key
		// list is rejected too.
		Preconditions.checkArgument(adapterAttributes != null, "MDM Adapter attributes are null.");
		Preconditions.checkArgument(userContext != null, "User Context is null.");
		Preconditions.checkArgument(appKeys != null && !appKeys.isEmpty(), "AppKeys is empty.");

		MdmAdapterAttributes mdmAdapterAttributes = typecastMdmAdapterAttributes(adapterAttributes);
		Map<String, String> params = new HashMap<>();
		params.put(DEVICE_ID, userContext.getDeviceUdid());
		// The device type string is upper-cased and resolved by enum name. An unknown name throws
		// IllegalArgumentException, and a null device type fails before that.
		params.put(DEVICE_TYPE,
		        String.valueOf(
		                DevicePlatformType.valueOf(userContext.getDeviceType().toUpperCase()).getPlatformType()));
		final String entitlementUrl =
		        getKeysReplacedUri("/API/mam/apps/udid/{deviceId}/{deviceType}", params);
		final String finalUrl =
		        constructFinalUrl(mdmAdapterAttributes.getUrl(), entitlementUrl);

		HttpHeaders httpHeaders = new HttpHeaders();
		// The authorization value is computed from the relative entitlement URI, the same input
		// used by the install flow.
		httpHeaders.set(HttpHeaders.AUTHORIZATION,
		        mdmAdapterAttributes.getApiAuthHeaderValue(entitlementUrl));

		List<MediaType> mediaTypes = new ArrayList<>();
		mediaTypes.add(MediaType.APPLICATION_JSON);

		if (Objects.nonNull(userContext.getLocale())) {
			httpHeaders.set(HttpHeaders.ACCEPT_LANGUAGE, userContext.getLocale().toLanguageTag());
		}

		httpHeaders.setAccept(mediaTypes);
		httpHeaders.setContentType(MediaType.APPLICATION_JSON);
		// The tenant code header carries the adapter's API key.
		httpHeaders.set("aw-tenant-code", mdmAdapterAttributes.getApiKey());

		Map<String, Object> requestJsonMap = new HashMap<>();
		// Each key becomes one entry with its adapter app id, sub type and the fixed UserRejected
		// status.
		List<Map<String, Object>> appDetails = appKeys.stream().map(appKey -> {
			Map<String, Object> appDetail = new HashMap<>();
			appDetail.put(ID, appKey.getAdapterAppId());
			appDetail.put("appType", appKey.getAppSubType());
			appDetail.put(STATUS, USER_REJECTED);
			return appDetail;
		}).collect(Collectors.toList());
		// Converted to an array so the list is serialized as a JSON array under appModelList.
		requestJsonMap.put(APP_MODEL_LIST, appDetails.toArray());
		final String body = JsonUtils.convertToJson(requestJsonMap);

		HttpRequestData requestData =
		        new HttpRequestData(finalUrl, HttpMethod.PATCH, httpHeaders, JsonUtils.getJsonAsStream(body));

		// The full request body is logged at info level.
		LOGGER.info("Updating status of MDM applications with URL {} and body {} ", finalUrl, body);
		// Unlike install, client exceptions from this call are not caught here and propagate
		// unchanged.
		ResponseEntity<JsonNode> responseEntity =
		        restHttpClient.executeRequestSyncAndGetErrorBody(requestData, JsonNode.class);
		// Any non-2xx status becomes ManagedAppsStatusUpdateException carrying the device udid.
		if (!responseEntity.getStatusCode().is2xxSuccessful()) {
			LOGGER.info(LOG_ERROR_MSG, responseEntity);
			throw new ManagedAppsStatusUpdateException(userContext.getDeviceUdid());
		}
		LOGGER.info("Updating status of MDM applications is successful with URL {} ", finalUrl);
	}
}
