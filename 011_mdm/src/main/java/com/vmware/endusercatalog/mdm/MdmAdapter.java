/*
 * Translates catalog, device and enrollment requests into REST calls against an MDM server and
 * maps the JSON replies into domain objects. Each public operation casts its attributes with
 * typecastMdmAdapterAttributes, fills a URI template, prefixes the server URL, and builds headers
 * with an Authorization value signed over the relative path, the tenant code and an optional
 * Accept-Language. It then sends the request through the injected restHttpClient and branches on
 * the HTTP status and on the ErrorCode or errorCode field of the body to return a result or throw
 * a specific exception. Listing entitlements runs one or two fetchers on the RxJava IO scheduler;
 * both write into one shared builder before their lists are merged. The only mutable instance
 * state is the custom bundle id set, filled once by initialize after injection, and several
 * lookups pick a request shape by comparing the server version with 8.3.
 */
package com.vmware.endusercatalog.mdm;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.collect.Sets;
import com.vmware.endusercatalog.adapters.CatalogException;
import com.vmware.endusercatalog.adapters.InstallationException;
import com.vmware.endusercatalog.adapters.InvalidRequestException;
import com.vmware.endusercatalog.adapters.InvalidServerResponseException;
import com.vmware.endusercatalog.adapters.ResourceAdapter;
import com.vmware.endusercatalog.adapters.ResourceNotFoundException;
import com.vmware.endusercatalog.auth.AccessDeniedException;
import com.vmware.endusercatalog.auth.UnauthorizedAccessException;
import com.vmware.endusercatalog.client.HttpRequestData;
import com.vmware.endusercatalog.client.RestHttpClient;
import com.vmware.endusercatalog.client.UnMappedRestClientException;
import com.vmware.endusercatalog.domain.AdapterAppDetailsListWrapper;
import com.vmware.endusercatalog.domain.AdapterAppDetailsWrapper;
import com.vmware.endusercatalog.domain.AdapterAttributes;
import com.vmware.endusercatalog.domain.AdapterDetails;
import com.vmware.endusercatalog.domain.AdapterDetailsSerializationException;
import com.vmware.endusercatalog.domain.AdapterType;
import com.vmware.endusercatalog.domain.AppAdditionalInfo;
import com.vmware.endusercatalog.domain.AppDetails;
import com.vmware.endusercatalog.domain.AppEntitlementDetails;
import com.vmware.endusercatalog.domain.AppKey;
import com.vmware.endusercatalog.domain.AppOrdering;
import com.vmware.endusercatalog.domain.AppSubType;
import com.vmware.endusercatalog.domain.AppType;
import com.vmware.endusercatalog.domain.AuthErrorType;
import com.vmware.endusercatalog.domain.ChildGroupDetails;
import com.vmware.endusercatalog.domain.DeviceType;
import com.vmware.endusercatalog.domain.EnrollmentSettings;
import com.vmware.endusercatalog.domain.EntitlementType;
import com.vmware.endusercatalog.domain.EntitlementsArrayNodeWrapper;
import com.vmware.endusercatalog.domain.InstallAppDetails;
import com.vmware.endusercatalog.domain.InstallStatus;
import com.vmware.endusercatalog.domain.Profile;
import com.vmware.endusercatalog.domain.User;
import com.vmware.endusercatalog.domain.UserAppDetailsWrapper;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.domain.devices.DeviceEnrollStatusType;
import com.vmware.endusercatalog.domain.devices.DeviceInfo;
import com.vmware.endusercatalog.domain.devices.DeviceMgmtDetails;
import com.vmware.endusercatalog.domain.devices.DeviceMgmtType;
import com.vmware.endusercatalog.domain.devices.DevicePlatformDetails;
import com.vmware.endusercatalog.domain.devices.DevicePlatformType;
import com.vmware.endusercatalog.domain.devices.DeviceRegisterConfirmationDetails;
import com.vmware.endusercatalog.domain.devices.DeviceRegisterDetails;
import com.vmware.endusercatalog.domain.devices.DeviceRegistrationInfo;
import com.vmware.endusercatalog.domain.devices.DeviceStatus;
import com.vmware.endusercatalog.domain.devices.MdmDeviceDetails;
import com.vmware.endusercatalog.domain.mdm.DirectEnrollmentSettings;
import com.vmware.endusercatalog.domain.mdm.MdmAdapterAttributes;
import com.vmware.endusercatalog.domain.mdm.MdmDeviceInfo;
import com.vmware.endusercatalog.domain.mdm.MdmEnrollmentInitiationDetails;
import com.vmware.endusercatalog.domain.mdm.MdmSiteUrls;
import com.vmware.endusercatalog.domain.mdm.MdmUserInfo;
import com.vmware.endusercatalog.domain.toggles.FeatureType;
import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.Messages;
import com.vmware.endusercatalog.mdm.exception.GroupNotFoundException;
import com.vmware.endusercatalog.mdm.exception.MdmApiForbiddenException;
import com.vmware.endusercatalog.mdm.exception.MdmUserNotFoundException;
import com.vmware.endusercatalog.mdm.exception.UnmappedMdmException;
import com.vmware.endusercatalog.utils.HtmlUtils;
import com.vmware.endusercatalog.utils.JsonUtils;
import com.vmware.endusercatalog.utils.SerializerException;
import com.vmware.endusercatalog.utils.UrlUtils;
import com.vmware.endusercatalog.utils.UserAgentResolver;
import com.vmware.horizon.security.SecurityProviderHelper;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;
import javax.annotation.Nullable;
import javax.annotation.PostConstruct;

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
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;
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

	private static final String STATUS = "status";

	// Key of the array sent by rejectInstallApplications; each entry in it carries an id, an
	// appType and the status below.
	private static final String APP_MODEL_LIST = "appModelList";

	// Status written into every entry of the rejection PATCH, so all listed apps are marked as
	// rejected by the user in a single request.
	private static final String USER_REJECTED = "UserRejected";

	/**
	 * MDM entitlement track
	 */
	private static final String DEVICE_ID = "deviceId";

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

	// Same text that getPublicTypeApps compares, ignoring case, against an entitlement's type to
	// collect the ids of public apps used when choosing a VPN dependency.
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

	// Key of the enrollment URL in the direct-enrollment token reply;
	// obtainMdmDirectEnrollmentDetails treats a 2xx reply without it as an error.
	private static final String MDM_ENROLLMENT_URL_KEY = "mdmEnrollmentUrl";

	private static final String MDM_ANDROID_ENROLLMENT_TARGET_MODE_KEY = "androidEnrollmentTargetMode";

	private static final String MDM_ENROLLMENT_ORGANIZATION_GROUP_CODE_KEY = "enrollmentOrganizationGroupCode";

	// Key whose presence marks a usable direct-enrollment settings reply; a 2xx body without it
	// falls through to the error handling in getDirectEnrollmentSettings.
	private static final String MDM_IS_ENABLED_KEY = "isEnabled";

	// getErrorCode reads this capitalised key first and uses the lower-case key below only when
	// this one is absent, because MDM error bodies use either spelling.
	private static final String MDM_ERROR_CODE_KEY_CAPS = "ErrorCode";

	private static final String MDM_ERROR_CODE_KEY_SMALL = "errorCode";

	// Media type with an explicit API version; prepareRequestForSiteUrlsCall sends the same value
	// as both Accept and Content-Type for the site URL lookup.
	private static final String APPLICATION_JSON_VERSION_1 = "application/json;version=1";

	// Install state that getInstallStatus maps to REDIRECT_FOR_ENROLL, sending the user to
	// enrollment instead of installing.
	private static final String UNENROLLED_LITERAL = "Unenrolled";

	/**
	 * MDM Patch Operation request body elements
	 */
	private static final String MDM_OPERATION_KEY = "op";

	private static final String MDM_PATH_KEY = "path";

	private static final String MDM_VALUE_KEY = "value";

	private static final String MDM_TEST_OPERATION = "test";

	/** MDM direct enrollment details */
	private static final String DIRECT_ENROLLMENT_SETTINGS_V1 = "/directEnrollmentSettingsDeviceV1";

	private static final String GROUP_CODE = "groupCode";

	private static final String USER_UUID = "userUuid";

	private static final String DEVICE_PLATFORM = "devicePlatform";

	private static final String IS_DEVICE_AFW_CERTIFIED = "isDeviceAfwCertified";

	private static final String DOMAIN = "domain";

	// Full pointer used by the group code test, here
	// "/directEnrollmentSettingsDeviceV1/groupCode"; the other *_DIRECT_ENROLLMENT_PATH constants
	// are built the same way from one settings root and one field name.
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

	// Deployment type that sets the auto-deploy flags in mdmToGreenbox; the comparison is
	// case-sensitive, so "auto" does not match.
	private static final String AUTO = "Auto";

	/** MDM certificate issuing details */
	private static final String HMAC_TOKEN = "hmacToken";

	private static final String MDM_UDID = "mdmUdid";

	private static final String MDM_GROUP_ID = "mdmGroupId";

	private static final String MDM_AUTHENTICATION_GROUP = "mdmAuthenticationGroup";

	private static final String MDM_DEVICE_SERVICES_URL = "mdmDeviceServicesUrl";

	private static final String OTA_REQUEST_DEVICE_UDID = "udid";

	private static final String OTA_REQUEST_TOKEN = "token";

	// A one-time token counts as valid only when the verify reply's status equals this text; a
	// missing status is read as the not-authorized value below.
	private static final String OTA_RESPONSE_AUTHORIZED = "Authorized";

	private static final String OTA_RESPONSE_NOT_AUTHORIZED = "NotAuthorized";

	private static final String OTA_RESPONSE_STATUS = "status";

	/** MDM error codes */
	private static final int MDM_DEVICE_BLACKLISTED_ERR = 7300;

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

	// Listed in ERROR_CODE_TO_DIRECT_ENROLLMENT_EXCEPTION, where this code throws
	// MdmDirectEnrollUnprocessableException with the URL, status and body.
	private static final int MDM_DIRECT_ENROLL_UNPROCESSABLE_ENTITY = 1012;

	// getDirectEnrollmentSettings answers this code with disabled settings instead of throwing, so
	// a server without direct enrollment is not treated as a failure.
	private static final int MDM_DIRECT_ENROLLMENT_NOT_SUPPORTED = 5138;

	// mdmAppDetailsToGreenboxAppDetails keeps at most this many screenshot URLs; for a reply with
	// 12 screenshots, only the first 10 are kept.
	private static final int MAX_SCREENSHOT_COUNT = 10;

	// Version threshold passed to isMdmVersionEqualOrAboveVersion; servers at or above it get
	// query-string lookups by udid, older ones get the udid as a path segment.
	private static final String MDM_V_8_3 = "8.3";

	// Each handler below takes the request URL and the error response and always throws, so a
	// caller that runs one never continues past it.
	private static BiConsumer<String, ResponseEntity<JsonNode>> ogExceptionFunction = (url, responseEntity) -> {
		throw new MdmDirectEnrollmentOgException(url, responseEntity.getStatusCode(),
		        responseEntity.getBody());
	};

	private static BiConsumer<String, ResponseEntity<JsonNode>> unprocessableEntityException =
	        (url, responseEntity) -> {
		        throw new MdmDirectEnrollUnprocessableException(url, responseEntity.getStatusCode(),
		                responseEntity.getBody());
	        };

	private static BiConsumer<String, ResponseEntity<JsonNode>> ogDoesNotExistException =
	        (url, responseEntity) -> {
		        // Ignores both arguments and throws InvalidGroupException without a group id,
		        // unlike the handlers that carry URL, status and body.
		        throw new InvalidGroupException();
	        };

	private static BiConsumer<String, ResponseEntity<JsonNode>> generalDirectEnrollmentException =
	        (url, responseEntity) -> {
		        throw new MdmDirectEnrollmentException(url, responseEntity.getStatusCode(),
		                responseEntity.getBody());
	        };

	// Maps a direct-enrollment error code to its throwing handler; callers look codes up with
	// getOrDefault and generalDirectEnrollmentException as the default, so every error code
	// reaching that lookup ends in an exception.
	private static final Map<Integer, BiConsumer<String, ResponseEntity<JsonNode>>> ERROR_CODE_TO_DIRECT_ENROLLMENT_EXCEPTION =
	        new HashMap<>();

	static {
		// Filled once while the class loads and not changed afterwards, so the HashMap is only
		// read when requests run.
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

	// Comma-separated extra bundle ids; the empty default after the colon means a missing property
	// yields an empty string, and initialize then leaves the custom set null.
	@Value ( "${euc.workspace.one.native.app.bundle.ids:}" )
	private String	customNativeAppBundleIds;


	// Every MDM call in this class goes through this client; the qualifier picks the client bean
	// registered for MDM.
	@Autowired
	@Qualifier ( "mdmRestHttpClient" )
	private RestHttpClient	restHttpClient;


	// Stays null until initialize runs, and stays null when the property is blank, so
	// isWorkspaceOneNativeApp checks for null before using it.
	private Set<String> customWorkspaceOneAppBundleIds;

   private static final int MDM_DEVICE_INPUT_ERROR = 5005;
   private static final int MDM_DEVICE_NOT_FOUND = 5002;
   // With HTTP 404, checkForMdmErrorsAndPrepareResponse reads this code as a device the
   // entitlement API does not know and reports MDM_DEVICE_NOT_ENROLLED.
   private static final int MDM_DEVICE_NOT_ENROLLED = 7302;
   // Checked with HTTP 403 in the entitlement flow and reported as MDM_DEVICE_BLACKLISTED.
   private static final int MDM_DEVICE_BLACKLISTED = 7300;
   // Checked with HTTP 404 and reported as MDM_DEVICE_NO_ENTITLE; it is tested after the 404
   // not-enrolled code, so a body with 7302 never reaches it.
   private static final int MDM_DEVICE_NO_ENTITLE = 7000;
   // Checked with HTTP 403 before the blacklist test; an app-level enrolled device is reported as
   // not enrolled.
   private static final int MDM_DEVICE_APP_LEVEL_ENROLLED = 7304;
   private static final int MDM_FEATURE_NOT_SUPPORTED = 33;

   // With HTTP 409 during container registration, this code makes registerContainerDevice throw
   // ChildGroupRedirectException for the parent group, so the caller can ask the user for a child
   // group.
   private static final int MDM_DEVICE_GROUP_NOT_FOUND = 6039;
   // With HTTP 400 during registration, this code is reported as InvalidGroupException carrying
   // the requested group id.
   private static final int MDM_DEVICE_GROUP_INVALID = 6008;

   // Registration conflicts (30 for another user, 31 for another group) are both checked with HTTP
   // 400; the other-group test runs first.
   private static final int MDM_DEVICE_REGISTERED_TO_ANOTHER_USER = 30;
   private static final int MDM_DEVICE_REGISTERED_UNDER_ANOTHER_GROUP = 31;

   // With HTTP 404 in getChildGroupsForDeviceReg, 5027 becomes GroupNotFoundException and 5028
   // becomes MdmUserNotFoundException.
   private static final int MDM_LOCATION_GROUP_NOT_FOUND = 5027;
   private static final int MDM_REG_USER_NOT_FOUND = 5028;


	// Result assembly: the device management state is read once, each fetcher's list is built on
	// its own IO thread, and both threads write different fields into the shared builder
	// (entitlement loading and device info, or profile loading).
	@Override
	public AdapterAppDetailsListWrapper getUserEntitlements(
	        AdapterAttributes adapterAttributes, UserContext userContext) {
		MdmAdapterAttributes mdmAdapterAttributes =
		        typecastMdmAdapterAttributes(adapterAttributes);
		// getDeviceMgmtDetailsForEntitlements turns client errors into UNKNOWN details, so a
		// failing status lookup does not stop the entitlement listing.
		DeviceMgmtDetails deviceMgmtDetails = getDeviceMgmtDetailsForEntitlements(
		        mdmAdapterAttributes, userContext.getDeviceUdid(), userContext.getLocale());
		AdapterAppDetailsListWrapper.Builder adapterAppDetailsBuilder =
		        new AdapterAppDetailsListWrapper.Builder();
		List<BiFunction<MdmAdapterAttributes, UserContext, EntitlementsArrayNodeWrapper>> allEntitlementsActors =
		        new ArrayList<>();
		allEntitlementsActors.add(this::getEntitlements);
		// With the FALLOUT toggle on, a second fetcher for profiles is added, so two lists come
		// back; otherwise there is one.
		if (checkIsFallout().test(userContext)) {
			allEntitlementsActors.add(this::getProfileEntitlements);
		}
		// Each entitlement fetcher runs asynchronously on the IO scheduler
		List<List<AdapterAppDetailsWrapper>> allEntitlements = Observable
		        .from(allEntitlementsActors).flatMap(
		                Async.toAsync((BiFunction<MdmAdapterAttributes, UserContext, EntitlementsArrayNodeWrapper> actor) -> getAllEntitlementsForAllOsAndIntegrationTypes(
		                        mdmAdapterAttributes, userContext, adapterAppDetailsBuilder,
		                        deviceMgmtDetails, actor), Schedulers.io()))
		        .toList().toBlocking().single().stream().collect(Collectors.toList());
		// Two lists exist only when the profile fetcher was added; they are concatenated into one
		// entitlement list.
		if (allEntitlements.size() == 2) {
			return adapterAppDetailsBuilder.withEntitlements(Stream
			        .concat(allEntitlements.get(0).stream(), allEntitlements.get(1).stream())
			        .collect(Collectors.toList())).build();
		}
		// Single-fetcher case; toBlocking().single() has already waited for the asynchronous task,
		// so the list is complete here.
		return adapterAppDetailsBuilder.withEntitlements(allEntitlements.get(0)).build();
	}


	// Shared by getUserEntitlements and processEntitlementAndProfileCalls so both decide on
	// profile handling from the same toggle.
	private Predicate<UserContext> checkIsFallout() {
		return userContext -> userContext.isToggleEnabled(FeatureType.FALLOUT);
	}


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

		// getAppDetailsUriPart fills deviceId, appId, appType and deviceType in that order and
		// sends a CUSTOMB2B app as PURCHASED.
		final String deviceApiRelativeUri =
		        getAppDetailsUriPart("/API/mam/apps/{deviceId}/{appId}/{appType}/{deviceType}/install",
		                userContext, appKey);
		String finalUrl = constructFinalUrl(mdmAdapterAttributes.getUrl(), deviceApiRelativeUri);
		// The Authorization value is signed over the relative path only, not over the host, so the
		// same relative string must reach both the URL and the headers.
		HttpHeaders httpHeaders =
		        getHttpHeaders(mdmAdapterAttributes, userContext.getLocale(), deviceApiRelativeUri);
		// The authenticated user's name goes in an extra userName header on top of the signed
		// headers.
		httpHeaders.set(USERNAME_HEADER, userContext.getAuthenticatedUserName());
		// The install endpoint takes a POST with an empty JSON object; all parameters travel in
		// the path.
		HttpRequestData requestData = new HttpRequestData(finalUrl, HttpMethod.POST, httpHeaders,
		        JsonUtils.getJsonAsStream(EMPTY_JSON));

		try {
			ResponseEntity<JsonNode> responseEntity =
			        restHttpClient.executeRequestSyncAndGetErrorBody(requestData, JsonNode.class);

			// A 404 from the install endpoint is read as the device no longer being enrolled;
			// every other non-2xx status becomes a plain InstallationException for the app.
			if (!(responseEntity.getStatusCode().is2xxSuccessful())) {
				if (responseEntity.getStatusCode() == HttpStatus.NOT_FOUND) {
					LOGGER.error(
					        "MDM adapter returned HTTP response code: {} when installing app for device with udid: {}",
					        responseEntity.getStatusCode(), userContext.getDeviceUdid());
					throw new DeviceUnenrolledException(userContext.getDeviceUdid());
				} else {
					throw new InstallationException(AdapterType.MDM, appKey.getAppId());
				}
			}

			// The body decides the outcome; an empty Optional, for example a failed install of an
			// unknown type or a subtype not allowed to prompt, becomes InstallationException.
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
		// Fails fast with IllegalArgumentException for null attributes or context and for a null
		// or empty key list, before any request is built.
		Preconditions.checkArgument(adapterAttributes != null, "MDM Adapter attributes are null.");
		Preconditions.checkArgument(userContext != null, "User Context is null.");
		Preconditions.checkArgument(appKeys != null && !appKeys.isEmpty(), "AppKeys is empty.");

		MdmAdapterAttributes mdmAdapterAttributes = typecastMdmAdapterAttributes(adapterAttributes);
		Map<String, String> params = new HashMap<>();
		params.put(DEVICE_ID, userContext.getDeviceUdid());
		// The device type text is upper-cased to a DevicePlatformType constant name and its
		// numeric platform type goes into the URL; a name with no matching constant makes
		// Enum.valueOf throw IllegalArgumentException.
		params.put(DEVICE_TYPE,
		        String.valueOf(
		                DevicePlatformType.valueOf(userContext.getDeviceType().toUpperCase()).getPlatformType()));
		final String entitlementUrl =
		        getKeysReplacedUri("/API/mam/apps/udid/{deviceId}/{deviceType}", params);
		final String finalUrl =
		        constructFinalUrl(mdmAdapterAttributes.getUrl(), entitlementUrl);

		// Headers are built here by hand with the same parts as getHttpHeaders: signature over the
		// relative entitlement path, JSON accept and content types, optional language tag and
		// tenant code.
		HttpHeaders httpHeaders = new HttpHeaders();
		httpHeaders.set(HttpHeaders.AUTHORIZATION,
		        mdmAdapterAttributes.getApiAuthHeaderValue(entitlementUrl));

		List<MediaType> mediaTypes = new ArrayList<>();
		mediaTypes.add(MediaType.APPLICATION_JSON);

		if (Objects.nonNull(userContext.getLocale())) {
			httpHeaders.set(HttpHeaders.ACCEPT_LANGUAGE, userContext.getLocale().toLanguageTag());
		}

		httpHeaders.setAccept(mediaTypes);
		httpHeaders.setContentType(MediaType.APPLICATION_JSON);
		httpHeaders.set("aw-tenant-code", mdmAdapterAttributes.getApiKey());

		Map<String, Object> requestJsonMap = new HashMap<>();
		// Each key becomes one entry; with two keys whose adapter ids are "10" and "11", the body
		// holds two entries, each with status "UserRejected".
		List<Map<String, Object>> appDetails = appKeys.stream().map(appKey -> {
			Map<String, Object> appDetail = new HashMap<>();
			appDetail.put(ID, appKey.getAdapterAppId());
			appDetail.put("appType", appKey.getAppSubType());
			appDetail.put(STATUS, USER_REJECTED);
			return appDetail;
		}).collect(Collectors.toList());
		// The list is turned into an array before serialisation, so the body carries a JSON array
		// under appModelList.
		requestJsonMap.put(APP_MODEL_LIST, appDetails.toArray());
		final String body = JsonUtils.convertToJson(requestJsonMap);

		HttpRequestData requestData =
		        new HttpRequestData(finalUrl, HttpMethod.PATCH, httpHeaders, JsonUtils.getJsonAsStream(body));

		LOGGER.info("Updating status of MDM applications with URL {} and body {} ", finalUrl, body);
		ResponseEntity<JsonNode> responseEntity =
		        restHttpClient.executeRequestSyncAndGetErrorBody(requestData, JsonNode.class);
		// Non-2xx replies come back as a value rather than an exception, so the status is checked
		// here and turned into ManagedAppsStatusUpdateException for the device.
		if (!responseEntity.getStatusCode().is2xxSuccessful()) {
			LOGGER.info(LOG_ERROR_MSG, responseEntity);
			throw new ManagedAppsStatusUpdateException(userContext.getDeviceUdid());
		}
		LOGGER.info("Updating status of MDM applications is successful with URL {} ", finalUrl);
	}

  // Installs the one supported profile type, ExchangeActiveSync, on the caller's device and maps
  // the capitalised fields of the reply into install details.
  public InstallAppDetails installProfile(AdapterAttributes adapterAttributes,
      UserContext userContext, AppKey appKey) {

    MdmAdapterAttributes mdmAdapterAttributes = typecastMdmAdapterAttributes(adapterAttributes);

    String templateApiUrl =
        "/api/mdm/devices/{deviceId}/{deviceType}/commands/installprofile/profileTypes/{profileType}";
    // The placeholders are filled in order (device id, device type, profile type), and the result
    // is both the request path and the signed data.
    String apiUrl = getDeviceIdReplacedUri(templateApiUrl, userContext.getDeviceUdid());
    apiUrl = getDeviceTypeReplacedUri(apiUrl, userContext.getDeviceType());
    apiUrl = getProfileTypeReplacedUri(apiUrl, "ExchangeActiveSync");
    String url = constructFinalUrl(mdmAdapterAttributes.getUrl(), apiUrl);
    HttpHeaders headers = getHttpHeaders(mdmAdapterAttributes, userContext.getLocale(), apiUrl);
    headers.set("userName", userContext.getAuthenticatedUserName());

    HttpRequestData requestData =
        new HttpRequestData(url, HttpMethod.POST, headers, JsonUtils.getJsonAsStream("{}"));

    ResponseEntity<JsonNode> responseEntity =
        restHttpClient.executeRequestSyncAndGetErrorBody(requestData, JsonNode.class);

    // On 2xx the reply always produces details (see mdmProfileInstallDetailsToGbInstallDetails),
    // so the orElseThrow fallback only applies if that mapping changes.
    if (responseEntity.getStatusCode().is2xxSuccessful()) {
      Optional<InstallAppDetails> installAppDetails =
          mdmProfileInstallDetailsToGbInstallDetails(responseEntity.getBody());
      return installAppDetails.map(installAppResponse -> installAppResponse).orElseThrow(
          () -> new InstallationException(AdapterType.MDM, appKey.getAppId()));
    } else if (responseEntity.getStatusCode() == HttpStatus.NOT_FOUND) {
      LOGGER.error("MDM adapter returned HTTP response code: {} when "
              + "installing app for device with udid: {}", responseEntity.getStatusCode(),
          userContext.getDeviceUdid());
      throw new DeviceUnenrolledException(userContext.getDeviceUdid());
    } else {
      throw new InstallationException(AdapterType.MDM, appKey.getAppId());
    }
  }

  // Fetches an enrollment redirect for the device with a GET and returns it as REDIRECT_FOR_ENROLL
  // details.
  public InstallAppDetails redirectToEnrollmentUrl(AdapterAttributes adapterAttributes,
      UserContext userContext) {
    MdmAdapterAttributes mdmAdapterAttributes = typecastMdmAdapterAttributes(adapterAttributes);

    String apiUrl = "/API/mam/apps/enrollDevice";
    String url = constructFinalUrl(mdmAdapterAttributes.getUrl(), apiUrl);
    HttpHeaders headers = getHttpHeaders(mdmAdapterAttributes, userContext.getLocale(), apiUrl);

    HttpRequestData requestData = new HttpRequestData(url, HttpMethod.GET, headers, null);

    // Unlike the calls that use executeRequestSyncAndGetErrorBody, this one uses
    // executeRequestSync, so how error statuses surface depends on the client; any non-2xx that
    // does come back becomes CatalogException.
    ResponseEntity<JsonNode> responseEntity =
        restHttpClient.executeRequestSync(requestData, JsonNode.class);

    if (responseEntity.getStatusCode().is2xxSuccessful()) {
      JsonNode body = responseEntity.getBody();
      InstallAppDetails installAppDetails = new InstallAppDetails(InstallStatus.REDIRECT_FOR_ENROLL);
      // The 2xx body must hold both enrollmentURL and message, since their values are read without
      // a null check.
      installAppDetails.setRedirectUrl(body.get("enrollmentURL").asText());
      installAppDetails.setMessage(body.get("message").asText());
      return installAppDetails;
    } else {
      throw new CatalogException(AdapterType.MDM);
    }

  }

  public User getUserData(UserContext userContext, AdapterAttributes adapterAttributes) {
    // Uses the context's device udid and locale so the MDM answer is localised for the user.
    return getUserData(userContext.getDeviceUdid(), userContext.getLocale(), adapterAttributes);
  }

  public User getUserData(String deviceUdid, AdapterAttributes adapterAttributes) {
    // Without a user context, the JVM default locale is sent as Accept-Language.
    return getUserData(deviceUdid, Locale.getDefault(), adapterAttributes);
  }

  private User getUserData(String deviceUdid, Locale locale, AdapterAttributes adapterAttributes) {
    // Rejects a null or empty udid with IllegalArgumentException before any request is made.
    Preconditions.checkArgument(!StringUtils.isEmpty(deviceUdid), "Device UDID empty");
    MdmAdapterAttributes mdmAdapterAttributes = typecastMdmAdapterAttributes(adapterAttributes);
    return getUserDetails(deviceUdid, locale, mdmAdapterAttributes);
  }

  private User getUserDetails(String deviceUdid, Locale locale,
      MdmAdapterAttributes mdmAdapterAttributes) {
    // Servers at 8.3 or above answer a query-string search by udid; older servers need the udid in
    // the path, and each path has its own response check.
    if (mdmAdapterAttributes.isMdmVersionEqualOrAboveVersion("8.3")) {
      return getUserDetailsForAW83OrAbove(deviceUdid, locale, mdmAdapterAttributes);
    } else {
      return getUserDetailsForAWLowerThan83(deviceUdid, locale, mdmAdapterAttributes);
    }
  }

  private User getUserDetailsForAWLowerThan83(String deviceUdid, Locale locale,
      MdmAdapterAttributes mdmAdapterAttributes) {
    HttpRequestData requestData =
        prepareUserInfoForAWLowerThan83(deviceUdid, locale, mdmAdapterAttributes);
    ResponseEntity<JsonNode> responseEntity =
        restHttpClient.executeRequestSync(requestData, JsonNode.class);

    // The older path accepts any 2xx with a body and reads DeviceUser from it; a 400 is read as
    // unauthorized access.
    if (responseEntity.getStatusCode().is2xxSuccessful() && responseEntity.getBody() != null) {
      return mdmUserDetailsToGreenboxUserDetails(
          responseEntity.getBody().get("DeviceUser"));
    } else if (responseEntity.getStatusCode() == HttpStatus.BAD_REQUEST) {
      throw new UnauthorizedAccessException();
    } else {
      throw new CatalogException(AdapterType.MDM);
    }
  }

  // A BAD_REQUEST response is treated as unauthorized access; any other failure as a catalog error.
  private User getUserDetailsForAW83OrAbove(String deviceUdid, Locale locale,
      MdmAdapterAttributes mdmAdapterAttributes) {
    HttpRequestData requestData =
        prepareUserInfoRequestForAW83OrAbove(deviceUdid, locale, mdmAdapterAttributes);
    ResponseEntity<JsonNode> responseEntity =
        restHttpClient.executeRequestSync(requestData, JsonNode.class);

    // The newer path also requires DeviceUser.Status to be true; a 2xx reply whose status is false
    // or missing is not 400, so it becomes CatalogException.
    if (isDeviceEnrolled(responseEntity)) {
      return mdmUserDetailsToGreenboxUserDetails(
          responseEntity.getBody().get("DeviceUser"));
    } else if (responseEntity.getStatusCode() == HttpStatus.BAD_REQUEST) {
      throw new UnauthorizedAccessException();
    } else {
      throw new CatalogException(AdapterType.MDM);
    }
  }

  // Walks the reply one step at a time so that each missing level (response, body, DeviceUser,
  // Status) yields false instead of a NullPointerException; asBoolean turns a missing or
  // non-boolean Status into false.
  private boolean isDeviceEnrolled(ResponseEntity<JsonNode> responseEntity) {
    return Objects.nonNull(responseEntity) && responseEntity.getStatusCode().is2xxSuccessful()
        && Objects.nonNull(responseEntity.getBody())
        && Objects.nonNull(responseEntity.getBody().get("DeviceUser"))
        && Objects.nonNull(responseEntity.getBody().get("DeviceUser").get("Status"))
        && responseEntity.getBody().get("DeviceUser").get("Status").asBoolean();
  }

  private HttpRequestData prepareUserInfoForAWLowerThan83(String deviceUdid, Locale locale,
      MdmAdapterAttributes mdmAdapterAttributes) {
    // Example: udid "ABC" gives "/API/mdm/devices/udid/ABC/user"; that same filled path is the
    // signed data.
    String apiUrl = "/API/mdm/devices/udid/{deviceId}/user";
    apiUrl = getDeviceIdReplacedUri(apiUrl, deviceUdid);
    String url = constructFinalUrl(mdmAdapterAttributes.getUrl(), apiUrl);
    HttpHeaders headers = getHttpHeaders(mdmAdapterAttributes, locale, apiUrl);
    return new HttpRequestData(url, HttpMethod.GET, headers, null);
  }

  private HttpRequestData prepareUserInfoRequestForAW83OrAbove(String deviceUdid, Locale locale,
      MdmAdapterAttributes mdmAdapterAttributes) {
    String url = getFinalUserInfoApiUrl(mdmAdapterAttributes, deviceUdid);
    // The signature covers "/api/mdm/devices/user" without the query string, although the request
    // URL carries searchby and id parameters.
    HttpHeaders headers = getHttpHeaders(mdmAdapterAttributes, locale, "/api/mdm/devices/user");
    return new HttpRequestData(url, HttpMethod.GET, headers, null);
  }

  private String getFinalUserInfoApiUrl(MdmAdapterAttributes mdmAdapterAttributes,
      String deviceUdid) {
    // Example: udid "ABC" gives "/api/mdm/devices/user?searchby=udid&id=ABC" before the server URL
    // is prefixed.
    String apiUrl = "/api/mdm/devices/user?searchby=udid&id={deviceId}";
    apiUrl = getDeviceIdReplacedUri(apiUrl, deviceUdid);
    return constructFinalUrl(mdmAdapterAttributes.getUrl(), apiUrl);
  }

  public InstallAppDetails acceptEula(AdapterAttributes adapterAttributes, UserContext userContext,
      AppKey appKey, String eulaContentId) {
    MdmAdapterAttributes mdmAdapterAttributes = typecastMdmAdapterAttributes(adapterAttributes);

    // The EULA is accepted with a POST that has an empty JSON body; all identifiers travel in the
    // path.
    String templateApiUrl =
        "/API/mam/apps/udid/{deviceId}/deviceType/{deviceType}/eulaContentId/{eulaContentId}/acceptEula";
    String apiUrl = getDeviceIdReplacedUri(templateApiUrl, userContext.getDeviceUdid());
    apiUrl = getDeviceTypeReplacedUri(apiUrl, userContext.getDeviceType());
    apiUrl = getEulaContentIdReplacedUri(apiUrl, eulaContentId);

    String url = constructFinalUrl(mdmAdapterAttributes.getUrl(), apiUrl);
    HttpHeaders headers = getHttpHeaders(mdmAdapterAttributes, userContext.getLocale(), apiUrl);

    HttpRequestData requestData =
        new HttpRequestData(url, HttpMethod.POST, headers, JsonUtils.getJsonAsStream("{}"));

    ResponseEntity<JsonNode> responseEntity =
        restHttpClient.executeRequestSync(requestData, JsonNode.class);

    // A 2xx from the acceptance call starts a second request, a full installApplication, and
    // returns its outcome; installing after acceptance needs both calls in this order.
    if (responseEntity.getStatusCode().is2xxSuccessful()) {
      return installApplication(adapterAttributes, userContext, appKey);
    } else {
      throw new InstallationException(AdapterType.MDM, appKey.getAppId());
    }

  }

  public AppDetails getAppDetails(AdapterAttributes adapterAttributes, UserContext userContext,
      AppKey appKey) {
    AppType appType = appKey.getAppType();

    // WEB apps are read from the profiles endpoint and mapped as web apps; every other type uses
    // the app details endpoint. Either branch returns null on a non-2xx reply.
    if (appType == AppType.WEB) {
      return retrieveProfileDetails(adapterAttributes, userContext, appKey);
    } else {
      return retrieveAppDetails(adapterAttributes, userContext, appKey);
    }
  }

  public AppDetails getProfileDetails(AdapterAttributes adapterAttributes,
      UserContext userContext, AppKey appKey) {
    MdmAdapterAttributes mdmAdapterAttributes = typecastMdmAdapterAttributes(adapterAttributes);

    // Same ExchangeActiveSync profile lookup as getProfiles, but with loaddetails=true appended to
    // the URL after the headers were signed over the path without the query.
    String templateApiUrl = "/api/mdm/devices/{deviceId}/{deviceType}/profileTypes/{profileType}";
    String apiUrl = getDeviceIdReplacedUri(templateApiUrl, userContext.getDeviceUdid());
    apiUrl = getDeviceTypeReplacedUri(apiUrl, userContext.getDeviceType());
    apiUrl = getProfileTypeReplacedUri(apiUrl, "ExchangeActiveSync");

    String profilesDetailUrl = constructFinalUrl(mdmAdapterAttributes.getUrl(), apiUrl);
    HttpHeaders headers = getHttpHeaders(mdmAdapterAttributes, userContext.getLocale(), apiUrl);
    HttpRequestData requestData = new HttpRequestData(profilesDetailUrl + "?loaddetails=true",
        HttpMethod.GET, headers, null);

    ResponseEntity<JsonNode> responseEntity =
        restHttpClient.executeRequestSync(requestData, JsonNode.class);

    if (responseEntity.getStatusCode().is2xxSuccessful()) {
      // Maps only the first payload result, so the reply must hold at least one entry in
      // deviceProfilePayloadTypeResults.
      return mdmProfileDetailsToGreenboxAppDetails(
          responseEntity.getBody().get("deviceProfilePayloadTypeResults").get(0));
    } else {
      throw new CatalogException(AdapterType.MDM);
    }
  }

  public List<Profile> getProfiles(AdapterAttributes adapterAttributes, UserContext userContext) {
    MdmAdapterAttributes mdmAdapterAttributes = typecastMdmAdapterAttributes(adapterAttributes);

    String templateApiUrl = "/api/mdm/devices/{deviceId}/{deviceType}/profileTypes/{profileType}";
    String apiUrl = getDeviceIdReplacedUri(templateApiUrl, userContext.getDeviceUdid());
    apiUrl = getDeviceTypeReplacedUri(apiUrl, userContext.getDeviceType());
    apiUrl = getProfileTypeReplacedUri(apiUrl, "ExchangeActiveSync");

    String profilesUrl = constructFinalUrl(mdmAdapterAttributes.getUrl(), apiUrl);
    HttpHeaders headers = getHttpHeaders(mdmAdapterAttributes, userContext.getLocale(), apiUrl);

    HttpRequestData requestData =
        new HttpRequestData(profilesUrl, HttpMethod.GET, headers, null);

    ResponseEntity<JsonNode> responseEntity =
        restHttpClient.executeRequestSync(requestData, JsonNode.class);

    if (responseEntity.getStatusCode().is2xxSuccessful()) {
      ArrayList<Profile> profiles = new ArrayList<>();
      // Only the first payload type result is used.
      JsonNode profilesNode = responseEntity.getBody().get("deviceProfilePayloadTypeResults");
      // An empty results array yields an empty list instead of failing.
      if (profilesNode.size() > 0) {
        Profile profile = mdmProfileToGreenboxProfile(profilesNode.get(0));
        profiles.add(profile);
      }

      return profiles;
    } else {
      // A non-2xx reply is reported with the request URI, method and status so the caller can see
      // which call failed.
      throw new UnMappedRestClientException(requestData.getUri().toString(),
          requestData.getHttpMethod(), responseEntity.getStatusCode());
    }
  }

    // Registers a container (app-managed) device: builds a JSON payload from the platform details,
    // picks v1 or v2 headers from the user agent, and turns the reply into confirmation details or
    // a specific registration exception.
    public DeviceRegisterConfirmationDetails registerContainerDevice(AdapterAttributes adapterAttributes,
                                                                     DeviceRegisterDetails deviceRegisterDetails,
                                                                     String userName,
                                                                     Map<FeatureType, Boolean> featureToggleMap,
                                                                     String userAgent,
                                                                     Locale locale) {
        final MdmAdapterAttributes mdmAdapterAttributes = MdmAdapter.typecastMdmAdapterAttributes(adapterAttributes);
        final String finalUrl = mdmAdapterAttributes.getUrl() + "/api/system/users/registerContainerDevice";
        final Map<String, Object> requestJsonMap = new HashMap<>();
        final DevicePlatformDetails devicePlatformDetails = deviceRegisterDetails.getDevicePlatformDetails();
        requestJsonMap.put("udid", devicePlatformDetails.getDeviceUdid());
        requestJsonMap.put("deviceOs", devicePlatformDetails.getDeviceOs());
        requestJsonMap.put("deviceModel", devicePlatformDetails.getDeviceModel());
        // The IsDeviceAFWCertified flag is sent only for Android devices; other platforms omit the
        // key.
        if (DevicePlatformType.ANDROID == deviceRegisterDetails.getDevicePlatformDetails().getDevicePlatformType()) {
            requestJsonMap.put("IsDeviceAFWCertified", devicePlatformDetails.isDeviceAFWCertified());
        }
        requestJsonMap.put("platformId", devicePlatformDetails.getDevicePlatformType().getPlatformType());
        requestJsonMap.put("userId", userName);
        requestJsonMap.put("appBundleId", deviceRegisterDetails.getAppGroup());
        final HttpHeaders httpHeaders;
        // When isDeviceRegistrationV2 accepts the user agent, four optional fields are added and
        // version=2 media types are used; older agents get the base payload with plain JSON
        // headers.
        if (isDeviceRegistrationV2(userAgent)) {
            // The mapper ignores its input and uses the captured devicePlatformDetails; the two
            // steps add deviceOemInfo and deviceModelIdentifier only when they have text.
            Function<DevicePlatformDetails, Map<String, Object>> devicePlatformDetailsMapper = devicePlatformDetailsType ->
                    withDeviceOemInfo(new HashMap<>(), devicePlatformDetails);
            requestJsonMap.putAll(
                    devicePlatformDetailsMapper
                            .andThen(requestJson -> withDeviceModelIdentifier(requestJson, devicePlatformDetails))
                            .apply(devicePlatformDetails)
            );
            // Adds groupId and, under domainGroupId, the parent group id, each only when it has
            // text, so blank ids are left out instead of sent empty.
            Function<DeviceRegisterDetails, Map<String, Object>> deviceRegisterDetailsMapper = deviceRegisterDetailsType ->
                    withGroupId(new HashMap<>(), deviceRegisterDetails);
            requestJsonMap.putAll(
                    deviceRegisterDetailsMapper
                            .andThen(requestJson -> withParentGroupId(requestJson, deviceRegisterDetails))
                            .apply(deviceRegisterDetails)
            );
            httpHeaders = getHttpHeadersForDeviceRegistrationV2(mdmAdapterAttributes, locale, "/api/system/users/registerContainerDevice");
        } else {
            httpHeaders = getHttpHeaders(mdmAdapterAttributes, locale, "/api/system/users/registerContainerDevice");
        }
        final HttpRequestData requestData = new HttpRequestData(finalUrl, HttpMethod.POST, httpHeaders,
                JsonUtils.getJsonAsStream(JsonUtils.convertToJson(requestJsonMap)));

        // Logs the whole JSON payload that is sent.
        LOGGER.info("Device Registration call to MDM. Payload: {}", JsonUtils.convertToJson(requestJsonMap));

        final ResponseEntity<JsonNode> responseEntity = restHttpClient
                .executeRequestSyncAndGetErrorBody(requestData, JsonNode.class);
        final HttpStatus responseStatus = responseEntity.getStatusCode();
        // A 2xx body must carry four non-blank fields, or
        // populateDeviceRegisterConfirmationDetails throws.
        if (responseStatus.is2xxSuccessful()) {
            final JsonNode jsonNode = responseEntity.getBody();
            return populateDeviceRegisterConfirmationDetails(jsonNode, devicePlatformDetails);
        } else {
            LOGGER.error("\"Error from MDM while trying to register the device with UDID: {}, ParentGroupID: {}, GroupID: {}  and UserName {} using the url {}, method {}, reponse status obtained {}",
                    deviceRegisterDetails.getDevicePlatformDetails().getDeviceUdid(),
                    deviceRegisterDetails.getParentGroupId(), deviceRegisterDetails.getGroupId(), userName,
                    requestData.getUri(), requestData.getHttpMethod(), responseEntity.getStatusCode());
            LOGGER.error("Error returned from MDM : {}", responseEntity.getBody());

            // For 4xx the checks run in a fixed order: 409 with 6039, then 400 with 31, 400 with
            // 30 and 400 with 6008. Any other status or code falls through to
            // DeviceRegistrationFailedException with the status and body.
            if (responseEntity.getStatusCode().is4xxClientError()) {
                if (isChildGroupSetupInMdm(Optional.ofNullable(responseEntity))) {
                    throw new ChildGroupRedirectException(deviceRegisterDetails.getParentGroupId());
                }
                if (isDeviceRegisteredUnderAnotherGroup(Optional.ofNullable(responseEntity))) {
                    throw new DeviceRegisteredUnderAnotherGroupException(devicePlatformDetails.getDeviceUdid(), responseStatus,
                            responseEntity.getBody());
                }
                if (isDeviceRegisteredToAnotherUser(Optional.ofNullable(responseEntity))) {
                    throw new DeviceRegisteredToAnotherUserException(devicePlatformDetails.getDeviceUdid(), responseStatus,
                            responseEntity.getBody());
                }
                if (isDeviceRegisterGroupInvalid(Optional.ofNullable(responseEntity))) {
                    throw new InvalidGroupException(deviceRegisterDetails.getGroupId());
                }
            }
            throw new DeviceRegistrationFailedException(devicePlatformDetails.getDeviceUdid(), responseStatus,
                    responseEntity.getBody());
        }
    }

    // Reads whether the device is managed as a container or through MDM, and its enrollment
    // status, from the deviceenrollmentstatus endpoint; statuses that mean no data give UNKNOWN
    // instead of an error.
    @Override
    public DeviceMgmtDetails getDeviceMgmtDetails(AdapterAttributes adapterAttributes, String deviceId, Locale locale) {
        final MdmAdapterAttributes mdmAdapterAttributes = MdmAdapter.typecastMdmAdapterAttributes(adapterAttributes);
        final String deviceIdReplacedUri = UrlUtils.replaceUriTemplateParams(
                "/API/mdm/devices/udid/{deviceId}/deviceenrollmentstatus", "deviceId", deviceId);
        // Uses the raw attribute URL with plain concatenation; the filled path is also the signed
        // data.
        final String finalUrl = adapterAttributes.getUrl() + deviceIdReplacedUri;
        final HttpHeaders httpHeaders = getHttpHeaders(mdmAdapterAttributes, locale, deviceIdReplacedUri);
        final HttpRequestData requestData = new HttpRequestData(finalUrl, HttpMethod.GET, httpHeaders, null);

        final ResponseEntity<JsonNode> responseEntity = restHttpClient.executeRequestSync(requestData, JsonNode.class);
        final HttpStatus responseStatus = responseEntity.getStatusCode();
        // 204 is left out here because it is 2xx but has no body; it is handled with 404 and 403
        // below.
        if (responseStatus.is2xxSuccessful() && HttpStatus.NO_CONTENT != responseStatus) {
            final JsonNode jsonNode = responseEntity.getBody();

            // Both DeviceManagedBy and EnrollmentStatus must be present; the exception carries all
            // four raw nodes so the log shows what was missing.
            if (isDeviceMgmtDetResponseNull(jsonNode)) {
                throw new DeviceMgmtDetailsMissingException(deviceId,
                        jsonNode.get("DeviceManagedBy")
                        , jsonNode.get("EnrollmentStatus")
                        , jsonNode.get("Username")
                        , jsonNode.get("Domain"));
            }
            // The numeric values are mapped by findByDeviceMgmtType and findByEnrollType; what an
            // unknown number maps to is decided there.
            final DeviceMgmtType deviceMgmtType =
                    DeviceMgmtType.findByDeviceMgmtType(responseEntity.getBody().get("DeviceManagedBy").asInt());
            final DeviceEnrollStatusType deviceEnrollStatusType =
                    DeviceEnrollStatusType.findByEnrollType(responseEntity.getBody().get("EnrollmentStatus").asInt());

            // Username and Domain are optional: if either is missing, details without user data
            // are built instead of throwing.
            return isDeviceMgmtUserDetailsNull(jsonNode) ?
                    new DeviceMgmtDetails(deviceMgmtType, deviceEnrollStatusType) :
                    new DeviceMgmtDetails(responseEntity.getBody().get("Username").asText(),
                            responseEntity.getBody().get("Domain").asText(),
                            deviceMgmtType,
                            deviceEnrollStatusType);

        } else if (HttpStatus.NO_CONTENT == responseStatus || HttpStatus.NOT_FOUND == responseStatus
                || HttpStatus.FORBIDDEN == responseStatus) {

            // 204, 404 and 403 all give UNKNOWN management and enrollment, so callers treat them
            // as no information rather than as an error.
            LOGGER.info("MDM adapter returned HTTP response code: {} when verifying if device is container or mdm enrolled: {}",
                    responseStatus, deviceId);
            return new DeviceMgmtDetails(DeviceMgmtType.UNKNOWN, DeviceEnrollStatusType.UNKNOWN);

        } else {
            LOGGER.error("Error from MDM while getting device enroll info using the url {}, method {}, reponse status obtained {}",
                    requestData.getUri(), requestData.getHttpMethod(), responseStatus);
            // Any other status, for example 500, is raised with URI, method and status.
            throw new UnMappedRestClientException(requestData.getUri().toString(), requestData.getHttpMethod(), responseStatus);
        }
    }

    public Optional<DeviceRegistrationInfo> getDeviceRegDetails(final AdapterAttributes adapterAttributes,
                                                                final String deviceId,
                                                                final int devicePlatformType,
                                                                final Locale locale)
    {

        // Requires attributes, a non-empty device id and a positive platform type; a platform type
        // of 0 or below fails before any request.
        Preconditions.checkArgument(Objects.nonNull(adapterAttributes), "MDM Adapter attributes are null.");
        Preconditions.checkArgument(!ObjectUtils.isEmpty(deviceId), "Device Id is empty.");
        Preconditions.checkArgument(devicePlatformType > 0, "devicePlatformType <= 0 ");

        final MdmAdapterAttributes mdmAdapterAttributes = MdmAdapter.typecastMdmAdapterAttributes(adapterAttributes);

        final Map<String, String> keyValuePairs = new HashMap<>();
        keyValuePairs.put("deviceId", deviceId);
        keyValuePairs.put("deviceType", String.valueOf(devicePlatformType));
        // Example: device "D1" and platform type 2 give
        // "/api/mdm/directenrollment/devices/D1/platform/2".
        final String directEnrollmentDeviceDetailsUri =
                getKeysReplacedUri("/api/mdm/directenrollment/devices/{deviceId}/platform/{deviceType}", keyValuePairs);
        final String finalUrl = adapterAttributes.getUrl() + directEnrollmentDeviceDetailsUri;
        final HttpHeaders httpHeaders = getHttpHeaders(mdmAdapterAttributes, locale, directEnrollmentDeviceDetailsUri);
        final HttpRequestData requestData = new HttpRequestData(finalUrl, HttpMethod.GET, httpHeaders, null);

        final ResponseEntity<JsonNode> responseEntity = restHttpClient.executeRequestSync(requestData, JsonNode.class);
        final HttpStatus responseStatus = responseEntity.getStatusCode();

        if (responseStatus.is2xxSuccessful() && Objects.nonNull(responseEntity.getBody())) {
            final JsonNode jsonNode = responseEntity.getBody();

            // All five fields (token, MDM udid, group id, authentication group and device services
            // URL) are required; if any is absent, an exception lists every raw node.
            if (isDirectEnrollmentDeviceDetailsNull(jsonNode)) {
                throw new DeviceRegistrationDetailsMissingException(deviceId, devicePlatformType,
                        jsonNode.get("hmacToken")
                        , jsonNode.get("mdmUdid")
                        , jsonNode.get("mdmGroupId")
                        , jsonNode.get("mdmAuthenticationGroup")
                        , jsonNode.get("mdmDeviceServicesUrl")
                );
            }

            return Optional.of(new DeviceRegistrationInfo(jsonNode.get("hmacToken").asText(),
                    jsonNode.get("mdmUdid").asText(),
                    jsonNode.get("mdmGroupId").asText(),
                    jsonNode.get("mdmAuthenticationGroup").asText(),
                    jsonNode.get("mdmDeviceServicesUrl").asText()));

        } else if (HttpStatus.NO_CONTENT == responseStatus || HttpStatus.NOT_FOUND == responseStatus) {

            LOGGER.info("MDM adapter returned HTTP response code: {} when getting  direct enrollment device details: {}",
                    responseStatus, deviceId);
            return Optional.empty();

        } else {
            LOGGER.error("Error from MDM while getting direct enrollment device details using the url {}, method {}, reponse status obtained {}",
                    requestData.getUri(), requestData.getHttpMethod(), responseStatus);
            throw new UnMappedRestClientException(requestData.getUri().toString(), requestData.getHttpMethod(), responseStatus);
        }
    }

    // Asks the MDM whether direct enrollment applies to a group, user and device by sending a JSON
    // Patch of test operations, and maps the reply or its error code to settings or a specific
    // exception.
    public DirectEnrollmentSettings getDirectEnrollmentSettings(AdapterAttributes adapterAttributes,
                                                                String groupCode,
                                                                String userUuid,
                                                                DevicePlatformDetails devicePlatformDetails,
                                                                Locale locale,
                                                                String domainName) {

        MdmAdapterAttributes mdmAdapterAttributes = MdmAdapter.typecastMdmAdapterAttributes(adapterAttributes);
        // Signed over the settings path; the same path, prefixed by the server URL, is the request
        // URL.
        HttpHeaders httpHeaders = getHttpHeaders(mdmAdapterAttributes, locale, "/api/mdm/groups/directenrollment/devices/settings");
        String finalUrl = adapterAttributes.getUrl() + "/api/mdm/groups/directenrollment/devices/settings";

        ArrayNode payload = createIsDirectEnrollmentEnabledRequest(groupCode, userUuid, devicePlatformDetails, domainName);
        HttpRequestData requestData = new HttpRequestData(finalUrl, HttpMethod.PATCH, httpHeaders, JsonUtils.getJsonAsStream(payload.toString()));

        LOGGER.info("Direct Enrollment Settings call to MDM. Payload: {}", payload);

        ResponseEntity<JsonNode> responseEntity = restHttpClient.executeRequestSyncAndGetErrorBody(requestData, JsonNode.class);
        HttpStatus statusCode = responseEntity.getStatusCode();
        // Success needs a 2xx status, a body and an isEnabled field; a 2xx body without isEnabled
        // is handled as an error.
        if (statusCode.is2xxSuccessful()
                && responseEntity.hasBody()
                && Objects.nonNull(responseEntity.getBody().get("isEnabled"))) {
            return createDirectEnrollmentSettingResponse(responseEntity.getBody());
        } else if (Objects.nonNull(getErrorCode(responseEntity.getBody()))
                && getErrorCode(responseEntity.getBody()).asInt() == MDM_DIRECT_ENROLLMENT_NOT_SUPPORTED) {
            // MDM error code telling that direct enrollment is not supported
            LOGGER.info("MDM does not support Direct Enrollment for groupCode: {} and userUuid: {}", groupCode, userUuid);
            return new DirectEnrollmentSettings.Builder().setEnabled(false).build();
        } else if (Objects.nonNull(getErrorCode(responseEntity.getBody()))) {
            LOGGER.info("Error {} from MDM while checking if direct enrollment is enabled for groupCode: {} and userUuid: {}", responseEntity.getBody(), groupCode, userUuid);
            ERROR_CODE_TO_DIRECT_ENROLLMENT_EXCEPTION.getOrDefault(getErrorCode(responseEntity.getBody()).asInt(),
                    generalDirectEnrollmentException)
                    .accept(finalUrl, responseEntity);
            return null;
        }
        LOGGER.info("Error {} from MDM while checking if direct enrollment is enabled for groupCode: {} and userUuid: {}", responseEntity.getBody(), groupCode, userUuid);
        // Reached when the reply has no error code in either spelling and did not succeed,
        // including a 2xx body without isEnabled.
        throw new MdmDirectEnrollmentException(finalUrl, statusCode, responseEntity.getBody());
    }

    // Builds the settings from isEnabled and adds the target mode and the organisation group code
    // only when the reply carries them, leaving the builder defaults otherwise.
    private DirectEnrollmentSettings createDirectEnrollmentSettingResponse(JsonNode body) {
        DirectEnrollmentSettings.Builder builder = new DirectEnrollmentSettings.Builder();
        builder.setEnabled(body.get("isEnabled").asBoolean());
        Optional.ofNullable(body.get("androidEnrollmentTargetMode"))
                     .ifPresent(jsonNode -> builder.setAndroidEnrollmentTargetMode(jsonNode.asInt()));
        Optional.ofNullable(body.get("enrollmentOrganizationGroupCode"))
                     .ifPresent(jsonNode -> builder.setEnrollmentOrganizationGroupCode(jsonNode.asText()));
        return builder.build();
    }

    // Builds a JSON Patch array with five test operations in fixed order: group code, user uuid,
    // numeric platform, OS and AFW flag, then an optional sixth for the domain. Example element:
    // {"op":"test","path":"/directEnrollmentSettingsDeviceV1/groupCode","value":"G1"}.
    private ArrayNode createIsDirectEnrollmentEnabledRequest(String groupCode,
                                                             String userUuid,
                                                             DevicePlatformDetails devicePlatformDetails,
                                                             String domainName) {
        JsonNodeFactory jsonNodeFactory = JsonNodeFactory.instance;
        ObjectNode groupCodeTest = jsonNodeFactory.objectNode();
        ObjectNode userUuidTest = jsonNodeFactory.objectNode();
        ObjectNode devicePlatformTest = jsonNodeFactory.objectNode();
        ObjectNode deviceOsTest = jsonNodeFactory.objectNode();
        ObjectNode afwCertifiedTest = jsonNodeFactory.objectNode();
        groupCodeTest.put("op", "test");
        userUuidTest.put("op", "test");
        devicePlatformTest.put("op", "test");
        deviceOsTest.put("op", "test");
        afwCertifiedTest.put("op", "test");
        groupCodeTest.put("path", "/directEnrollmentSettingsDeviceV1/groupCode");
        groupCodeTest.put("value", groupCode);
        userUuidTest.put("path", "/directEnrollmentSettingsDeviceV1/userUuid");
        userUuidTest.put("value", userUuid);
        devicePlatformTest.put("path", "/directEnrollmentSettingsDeviceV1/devicePlatform");
        // The platform is sent as its numeric platform type, not as the enum name.
        devicePlatformTest.put("value", devicePlatformDetails.getDevicePlatformType().getPlatformType());
        deviceOsTest.put("path", "/directEnrollmentSettingsDeviceV1/deviceOs");
        deviceOsTest.put("value", devicePlatformDetails.getDeviceOs());
        afwCertifiedTest.put("path", "/directEnrollmentSettingsDeviceV1/isDeviceAfwCertified");
        afwCertifiedTest.put("value", devicePlatformDetails.isDeviceAFWCertified());
        ArrayNode arrayNode = jsonNodeFactory.arrayNode();
        arrayNode.add(groupCodeTest).add(userUuidTest).add(devicePlatformTest).add(deviceOsTest).add(afwCertifiedTest);
        return addDomainNameIfAvailable(domainName, jsonNodeFactory, arrayNode);
    }

    // Appends a domain test only when the name has text, so a null or blank domain adds nothing;
    // it changes and returns the same array.
    private ArrayNode addDomainNameIfAvailable(String domainName, JsonNodeFactory jsonNodeFactory, ArrayNode arrayNode) {
        if (StringUtils.hasText(domainName)) {
            ObjectNode node = jsonNodeFactory.objectNode();
            node.put("op", "test");
            node.put("path", "/directEnrollmentSettingsDeviceV1/domain");
            node.put("value", domainName);
            arrayNode.add(node);
        }
        return arrayNode;
    }

    @Override
    public MdmEnrollmentInitiationDetails obtainMdmDirectEnrollmentDetails(AdapterAttributes adapterAttributes,
            String userId, String groupId, DeviceRegisterDetails deviceRegisterDetails, Locale locale){
        MdmAdapterAttributes mdmAdapterAttributes = typecastMdmAdapterAttributes(adapterAttributes);
        String deviceUdid = deviceRegisterDetails.getDevicePlatformDetails().getDeviceUdid();
        // Example: udid "U1" gives "/api/mdm/directenrollment/devices/U1/token", which is both the
        // signed data and the path part of the URL.
        String udidReplacedUrl = UrlUtils.replaceUriTemplateParams("/api/mdm/directenrollment/devices/{udid}/token",
                "udid", deviceUdid);
        HttpHeaders httpHeaders = getHttpHeaders(mdmAdapterAttributes, locale, udidReplacedUrl);
        String finalUrl = adapterAttributes.getUrl() + udidReplacedUrl;
        JsonNodeFactory jsonNodeFactory =  JsonNodeFactory.instance;
        ObjectNode objectNode = jsonNodeFactory.objectNode();
        objectNode.put("devicePlatform", deviceRegisterDetails.getDevicePlatformDetails()
                .getDevicePlatformType().getPlatformType());
        // The groupId argument is sent under the groupCode key.
        objectNode.put("groupCode", groupId);
        objectNode.put("userId", userId);
        HttpRequestData requestData=new HttpRequestData(finalUrl, HttpMethod.POST, httpHeaders,
                JsonUtils.getJsonAsStream(objectNode.toString()));
        LOGGER.info("Get Direct Enrollment URL call to MDM. Payload: {}", objectNode);
        ResponseEntity<JsonNode> responseEntity = restHttpClient.executeRequestSyncAndGetErrorBody(requestData,
                JsonNode.class);
        HttpStatus statusCode = responseEntity.getStatusCode();
        // Success needs a 2xx status, a body and a mdmEnrollmentUrl field; only that URL is
        // carried into the result.
        if(statusCode.is2xxSuccessful() && responseEntity.hasBody() &&
                Objects.nonNull(responseEntity.getBody().get("mdmEnrollmentUrl"))) {
            return new MdmEnrollmentInitiationDetails(responseEntity.getBody().get("mdmEnrollmentUrl").asText());
        }
        // An error code in either spelling is routed through the same handler map as
        // getDirectEnrollmentSettings; each handler throws with the URL and response.
        if(Objects.nonNull(getErrorCode(responseEntity.getBody()))){
            LOGGER.info("Error from MDM while getting DirectEnrollment url for deviceUdid: {} and userId: {} "
                    , deviceUdid, userId);
            ERROR_CODE_TO_DIRECT_ENROLLMENT_EXCEPTION.
                    getOrDefault(getErrorCode(responseEntity.getBody()).asInt(),
                            generalDirectEnrollmentException)
                    .accept(finalUrl, responseEntity);
        }
        else {
            LOGGER.info("Error from MDM while getting DirectEnrollment url for deviceUdid: {} and userId: {} "
                    , deviceUdid, userId);
            // Without an error code, any non-success reply becomes MdmDirectEnrollmentException
            // with the status and body.
            throw new MdmDirectEnrollmentException(finalUrl, statusCode,
                    responseEntity.getBody());
        }
        return null;
    }
    // Unenrolls the device with a bulk request holding one udid and returns true only when the MDM
    // reports exactly one accepted item and no failures.
    @Override
    public boolean unregisterDevice(AdapterAttributes adapterAttributes, String deviceId,
              Map<FeatureType, Boolean> featureToggleMap, Locale locale) {
        Preconditions.checkArgument(adapterAttributes != null,
                "MDM Adapter attributes are null.");
        Preconditions.checkArgument(deviceId != null, "Device udid is null.");
        Preconditions.checkArgument(featureToggleMap != null, "Feature Toggle Map is null.");
        MdmAdapterAttributes mdmAdapterAttributes = typecastMdmAdapterAttributes(adapterAttributes);
        HttpHeaders httpHeaders = getHttpHeaders(mdmAdapterAttributes, locale,
                "/api/mdm/devices/udid/unenroll");
        String finalUrl = adapterAttributes.getUrl() + "/api/mdm/devices/udid/unenroll";
        Map<String, Map<String, Object>> requestJsonMap = new HashMap<>();
        Map<String, Object> valuesJsonMap = new HashMap<>();
        // The body has the shape {"BulkValues":{"Value":["<udid>"]}}, so the bulk endpoint
        // receives a one-element list.
        String[] deviceIdArr = {deviceId};
        valuesJsonMap.put("Value", deviceIdArr);
        requestJsonMap.put("BulkValues", valuesJsonMap);
        HttpRequestData requestData = new HttpRequestData(finalUrl, HttpMethod.POST, httpHeaders,
                JsonUtils.getJsonAsStream(JsonUtils.convertToJson(requestJsonMap)));

        ResponseEntity <JsonNode> responseEntity = restHttpClient.executeRequestSyncAndGetErrorBody(requestData,
                JsonNode.class);

        // A 2xx alone is not enough; isEnterpriseWipeResponseValid also needs TotalItems 1,
        // AcceptedItems 1 and FailedItems 0.
        if (responseEntity.getStatusCode().is2xxSuccessful() && isEnterpriseWipeResponseValid(responseEntity.getBody())) {
            LOGGER.info("Device unregistration or unenrollment request has been accepted by MDM for device id {}",
                    deviceId);
            return true;
        } else if (responseEntity.getStatusCode() == HttpStatus.NOT_FOUND) {
            LOGGER.info("Probably the device do not exist anymore in MDM for device id {}. The response body from " +
                            "MDM is {}. We will still report unenrollment/unregistration as successful",
                    deviceId, responseEntity.getBody());
            return false;
        }
        // Any other outcome, including a 2xx whose counts do not match, throws
        // DeviceUnRegistrationFailedException with the body.
        throw new DeviceUnRegistrationFailedException(deviceId, responseEntity.getBody());
    }


    // Lists the child organisation groups a user may register a device under, optionally below a
    // given parent group.
    @Override
    public List<ChildGroupDetails> getChildGroupsForDeviceReg(AdapterAttributes adapterAttributes,
            Optional<String> parentGroupIdOptional, String userName, Locale locale) {

        Preconditions.checkArgument(adapterAttributes != null,
                "MDM Adapter attributes are null.");
        Preconditions.checkArgument(userName != null, "User Name is null.");
        String encodedUserName = userName.replaceAll("@", "%40");
        MdmAdapterAttributes mdmAdapterAttributes = typecastMdmAdapterAttributes(adapterAttributes);
        String userNameReplacedUri = getUserNameReplacedUri(
                "/api/mdm/devices/users/organizationgrouphierarchy/username/{userName}/", encodedUserName);
        // A parent group with text adds "?groupId=<id>" after the username path; an empty or blank
        // parent leaves the path as it is.
        String parentGroupIdReplacedUri = parentGroupIdOptional.filter(StringUtils::hasText)
                .map(pgId -> userNameReplacedUri + getParentGroupIdReplacedUri("?groupId={parentGroupId}", pgId))
                .orElse(userNameReplacedUri);
        String finalUrl = adapterAttributes.getUrl() + parentGroupIdReplacedUri;
        // The signature covers the username path only, without the optional groupId query.
        HttpHeaders httpHeaders = getHttpHeaders(mdmAdapterAttributes, locale, userNameReplacedUri);
        HttpRequestData requestData = new HttpRequestData(finalUrl, HttpMethod.GET, httpHeaders, null);
        ResponseEntity<JsonNode> responseEntity = restHttpClient.executeRequestSyncAndGetErrorBody(requestData,
                JsonNode.class);

        if (responseEntity.getStatusCode().is2xxSuccessful()) {
            return populateChildGroups(responseEntity, parentGroupIdOptional, userName);
        }
        String parentGroupId = parentGroupIdOptional.orElse(null);
        LOGGER.error("Error from MDM while getting child groups for ParentGroup {} and UserName {} using the url {}, " +
                        "method {}, response status obtained {}", parentGroupId, userName, requestData.getUri(),
                requestData.getHttpMethod(), responseEntity.getStatusCode());
        LOGGER.error("Error returned from MDM : {}", responseEntity.getBody());
        // Only 4xx replies are checked for known codes: 404 with 5027 means the group is missing
        // and 404 with 5028 means the user is missing. Everything else becomes
        // UnmappedMdmException.
        if (responseEntity.getStatusCode().is4xxClientError()) {
            if (isLocationGroupNotFound(Optional.ofNullable(responseEntity))) {
                throw new GroupNotFoundException(parentGroupId);
            } else if (isUserNotFound(Optional.ofNullable(responseEntity))) {
                throw new MdmUserNotFoundException(userName, parentGroupId);
            }
        }
        throw new UnmappedMdmException(requestData.getUri().toString(), requestData.getHttpMethod(),
                responseEntity.getStatusCode());
    }

    // Maps the locationGroups array to id and name pairs; the array and both fields of every
    // element are required, and one bad element fails the whole call.
    private List<ChildGroupDetails> populateChildGroups(ResponseEntity<JsonNode> responseEntity,
            Optional<String> parentGroupId, String userName) {

        ArrayNode childGroups = (ArrayNode) responseEntity.getBody().get("locationGroups");
        List<ChildGroupDetails> childGroupList = new ArrayList<>();
        if (childGroups == null) {
            LOGGER.error("Invalid response from MDM when getting child groups with Parent Group ID: {} and User " +
                    "Name: {}", parentGroupId.orElse(null), userName);
            // Thrown when the 2xx body has no locationGroups field, since an empty result would
            // hide a malformed reply.
            throw new OrgGrpDetailsException(parentGroupId, userName);
        }

        childGroups.forEach(childGroup -> {
            JsonNode groupId = childGroup.get("locationGroupId");
            JsonNode groupName = childGroup.get("locationGroupName");

            if (groupId == null || groupName == null) {
                LOGGER.error("Invalid response from MDM when getting child groups with Parent Group ID: {} and User " +
                        "Name: {}", parentGroupId.orElse(null), userName);
                throw new OrgGrpDetailsException(parentGroupId, userName);
            }
            ChildGroupDetails
                    childGroupDetails = new ChildGroupDetails(groupId.asText(), groupName.asText());
            childGroupList.add(childGroupDetails);
        });
        return childGroupList;
    }

    // Reads product name and version from the system info endpoint and adds the configured server
    // URL, organisation group and device services URL; organisation groups are resolved only when
    // a user context is given.
    @Override
    public AdapterDetails getAdapterDetails(String tenantId, UserContext userContext,
            AdapterAttributes adapterAttributes) {
        MdmAdapterAttributes mdmAdapterAttributes = typecastMdmAdapterAttributes(adapterAttributes);
        String finalUrl = constructFinalUrl(mdmAdapterAttributes.getUrl(), "/api/system/info");
        HttpHeaders httpHeaders = null;
        // With no user context, null is passed as the locale, so no Accept-Language header is
        // sent.
        if (Objects.isNull(userContext)) {
            httpHeaders = getHttpHeaders(mdmAdapterAttributes, null, "/api/system/info");
        } else {
            httpHeaders = getHttpHeaders(mdmAdapterAttributes, userContext.getLocale(), "/api/system/info");
        }
        HttpRequestData requestData = new HttpRequestData(finalUrl, HttpMethod.GET, httpHeaders, null);
        ResponseEntity<JsonNode> responseEntity = restHttpClient.executeRequestSync(requestData, JsonNode.class);
        if (responseEntity.getStatusCode().is2xxSuccessful()) {
            AdapterDetails.Builder mdmAdapterDetailsBuilder = mdmAdapterDetailsToGreenboxAdapterDetails(responseEntity
                    .getBody());
            mdmAdapterDetailsBuilder.withApiServerUrl(mdmAdapterAttributes.getUrl());
            mdmAdapterDetailsBuilder.withOrganizationGroupId(mdmAdapterAttributes.getOrganizationGroupId());
            mdmAdapterDetailsBuilder.withDeviceServicesUrl(mdmAdapterAttributes.getDeviceServicesUrl());

            // Group resolution needs the user's domain and device, so it runs only with a context.
            if (!Objects.isNull(userContext)) {
                setUpOrganizationGroups(mdmAdapterDetailsBuilder, userContext, mdmAdapterAttributes);
            }

            return mdmAdapterDetailsBuilder.build();
        }

        LOGGER.error("Error from MDM while getting adapter info for mdmUrl {}", adapterAttributes.getUrl());

        // The arguments are passed in an explicit Object array to choose that constructor form;
        // the array holds URI text, method and status.
        throw new UnMappedRestClientException(new Object[] { requestData.getUri() //NOPMD
                .toString(),
                requestData.getHttpMethod(), responseEntity.getStatusCode() });
    }

    private boolean hasMultipleOGsForUserDomain(Optional<List<String>> orgListOptional) {
        // True only for a present list with two or more entries; one entry needs no choosing.
        return orgListOptional.isPresent() && (orgListOptional.get().size() > 1);
    }

    // Resolves the device's group in two requests: device details give a location group id, which
    // getGroupId turns into a group id. A device lookup that finds nothing gives an empty
    // Optional.
    private Optional<String> getGroupId(MdmAdapterAttributes mdmAdapterAttributes, UserContext userContext) {
        Optional<MdmDeviceDetails> deviceDetailsOptional = getMdmDeviceDetails(mdmAdapterAttributes,
                userContext.getDeviceUdid(), userContext.getLocale());
        return deviceDetailsOptional.map(deviceDetails -> Optional.ofNullable(getGroupId(mdmAdapterAttributes,
                deviceDetails.getLocationGroupId(), userContext.getLocale())
        )).orElseGet(Optional::empty);
    }

    // Looks up configured org groups by the lower-cased domain name and records the domain on the
    // builder; the directory name, also lower-cased, is tried only when the domain gave nothing.
    // Example: domain "Corp" is looked up as "corp".
    private Optional<List<String>> resolveOrgListOptional(AdapterDetails.Builder mdmAdapterDetailsBuilder,
            UserContext userContext, MdmAdapterAttributes mdmAdapterAttributes) {

        Optional<List<String>> orgListOptional = Optional.empty();
        if (StringUtils.hasText(userContext.getDomainName())) {
            mdmAdapterDetailsBuilder.withUserDomain(userContext.getDomainName());
            orgListOptional = mdmAdapterAttributes.getOrgGroups(userContext.getDomainName()
                    .toLowerCase());
        }
        if (!orgListOptional.isPresent() && StringUtils.hasText(userContext.getDirectoryName())) {
            orgListOptional = mdmAdapterAttributes.getOrgGroups(userContext.getDirectoryName()
                    .toLowerCase());
        }
        return orgListOptional;
    }

    // Costs one management-status request; used only inside canResolveOrgGroupId.
    private boolean isDeviceMdmEnrolled(AdapterAttributes adapterAttributes, UserContext userContext) {
        DeviceMgmtDetails deviceMgmtDetails = getDeviceMgmtDetailsForEntitlements(adapterAttributes,
                userContext.getDeviceUdid(), userContext.getLocale());
        return deviceMgmtDetails.isDeviceMdmEnrolled();
    }

    private boolean canResolveOrgGroupId(MdmAdapterAttributes mdmAdapterAttributes, UserContext userContext,
            Optional<List<String>> orgListOptional) {

        // The && order matters: the network call in isDeviceMdmEnrolled runs only after the
        // multi-group setup and list-size checks pass, and the prompt setting is checked last.
        return mdmAdapterAttributes.isMultiOrgGroupSetup() && hasMultipleOGsForUserDomain(orgListOptional) &&
                isDeviceMdmEnrolled(mdmAdapterAttributes, userContext) && mdmAdapterAttributes
                .isChildOGPromptShownWhenMdmEnrolled();
    }

    // Tries to narrow the org groups to the one the enrolled device belongs to; when that is not
    // possible or fails, it publishes the whole configured list.
    private void setUpOrganizationGroups(AdapterDetails.Builder mdmAdapterDetailsBuilder, UserContext userContext,
            MdmAdapterAttributes mdmAdapterAttributes) {

        Optional<List<String>> orgListOptional = resolveOrgListOptional(mdmAdapterDetailsBuilder, userContext,
                mdmAdapterAttributes);

        // Any exception during resolution is logged and swallowed, so a failing device or group
        // lookup never stops adapter details from being returned.
        try {

            if (canResolveOrgGroupId(mdmAdapterAttributes, userContext, orgListOptional)) {
                Optional<String> groupIdOptional = getGroupId(mdmAdapterAttributes, userContext);
                if (groupIdOptional.isPresent()) {
                    mdmAdapterDetailsBuilder.withOrganizationGroups(Collections.singletonList(
                            groupIdOptional.get()));
                    // Returning here skips the fallback, so the builder gets only the resolved
                    // group.
                    return;
                }
            }

        } catch (RuntimeException ex) {

            LOGGER.error("Encountered a RuntimeError while selecting resolving org group id, falling back to the " +
                    "original flow");
        } catch (Exception e) {
            LOGGER.error("Encountered an Error while selecting resolving org group id, falling back to the original" +
                    " flow");
        }

        // Fallback: the configured list, when present, is published as is; with no list, no
        // organisation groups are set.
        orgListOptional.ifPresent(mdmAdapterDetailsBuilder::withOrganizationGroups);
    }

    @Override
    public AdapterDetails getAdapterDetails(String tenantId, AdapterAttributes adapterAttributes) {
        // Delegates with a null context, which skips Accept-Language and organisation group
        // resolution.
        return getAdapterDetails(tenantId, null, adapterAttributes);
    }

    @Override
    public EnrollmentSettings getEnrollmentSettings(AdapterAttributes adapterAttributes,
                UserContext userContext, String groupId, DeviceType deviceType, String userName) {

        MdmAdapterAttributes mdmAdapterAttributes = typecastMdmAdapterAttributes(adapterAttributes);
        // The three placeholders are filled one by one, so
        // "?deviceType=Apple&userName=u1&groupId=G" comes from the template. The values are
        // inserted by UrlUtils, and the signature covers only "/api/mdm/catalog/settings".
        String deviceTypeReplacedUri = UrlUtils.replaceUriTemplateParams(
                "/api/mdm/catalog/settings?deviceType={deviceType}&userName={userName}&groupId={groupId}",
                "deviceType", deviceType.toString());
        String userNameReplacedUri = UrlUtils.replaceUriTemplateParams(deviceTypeReplacedUri, "userName", userName);
        String groupIdReplaceUri = UrlUtils.replaceUriTemplateParams(userNameReplacedUri, "groupId", groupId);
        String finalUrl = adapterAttributes.getUrl() + groupIdReplaceUri;
        HttpHeaders httpHeaders = getHttpHeaders(mdmAdapterAttributes, userContext.getLocale(),
                "/api/mdm/catalog/settings");
        HttpRequestData requestData = new HttpRequestData(finalUrl, HttpMethod.GET, httpHeaders, null);
        ResponseEntity<JsonNode> responseEntity = restHttpClient.executeRequestSync(requestData, JsonNode.class);
        HttpStatus responseStatus = responseEntity.getStatusCode();

        if (responseStatus.is2xxSuccessful()) {
            // The mapper checks the required fields and throws InvalidEnrollmentSettingsException
            // when any is missing.
            return mdmEnrollmentSettingsToGbEnrollmentSettings(responseEntity, requestData);
        }

        LOGGER.error("Error from MDM while getting device enroll info using the url {}, method {}, response status " +
                "obtained {}", requestData.getUri(), requestData.getHttpMethod(), responseStatus);
        throw new UnMappedRestClientException(new Object[] { requestData.getUri() //NOPMD
                .toString(),
                requestData.getHttpMethod(), responseStatus });
    }

    @Override
    public DeviceInfo getDeviceInfo(AdapterAttributes adapterAttributes, UserContext userContext) {
        DeviceInfo deviceInfo;
        // The status is fetched before the auth error check, so the request is made even when that
        // check decides the result.
        DeviceMgmtDetails deviceMgmtDetails = getDeviceMgmtDetailsForEntitlements(adapterAttributes,
                userContext.getDeviceUdid(), userContext.getLocale());

        // Checks run in priority order: an auth error in the context wins, then container
        // management, full MDM enrollment, blocked device, invalid state, and finally not
        // enrolled.
        if (Objects.nonNull(userContext.getAuthErrorType())) {
            deviceInfo = new DeviceInfo(DeviceStatus.MDM_ERROR);
            deviceInfo.setAuthErrorType(userContext.getAuthErrorType());
        } else if (deviceMgmtDetails.isContainerManaged(deviceMgmtDetails.getDeviceMgmtType())) {
            deviceInfo = new DeviceInfo(DeviceStatus.MDM_DEVICE_CONTAINER_ENROLLED);
        } else if (deviceMgmtDetails.isDeviceMdmEnrolled()) {
            deviceInfo = new DeviceInfo(DeviceStatus.MDM_DEVICE_FULLY_ENROLLED);
        } else if (deviceMgmtDetails.isDeviceBlocked()) {
            deviceInfo = new DeviceInfo(DeviceStatus.MDM_DEVICE_BLACKLISTED);
        } else if (deviceMgmtDetails.isDeviceStateInvalid()) {
            deviceInfo = new DeviceInfo(DeviceStatus.MDM_ERROR);
            // An invalid device state is shown as an MDM error with the enterprise-wipe-pending
            // auth error type.
            deviceInfo.setAuthErrorType(AuthErrorType.MDM_DEVICE_ENTER_WIPE_PEND);
        } else {
            deviceInfo = new DeviceInfo(DeviceStatus.MDM_DEVICE_NOT_ENROLLED);
        }

        return deviceInfo;
    }

   private boolean isTotalItemsNotNull(JsonNode jsonNode) {
      return Objects.nonNull(jsonNode.get("TotalItems"));
   }

   private boolean isTotalItemsMatching(JsonNode jsonNode) {
      return jsonNode.get("TotalItems").asInt() == 1;
   }

   private boolean isAcceptedItemsNotNull(JsonNode jsonNode) {
      return Objects.nonNull(jsonNode.get("AcceptedItems"));
   }

   private boolean isAcceptedItemsMatching(JsonNode jsonNode) {
      return jsonNode.get("AcceptedItems").asInt() == 1;
   }

   private boolean isFailedItemsNotNull(JsonNode jsonNode) {
      return Objects.nonNull(jsonNode.get("FailedItems"));
   }

   private boolean isFailedItemsNone(JsonNode jsonNode) {
      return jsonNode.get("FailedItems").asInt() == 0;
   }

   // All three counters must be present before isEnterpriseWipeResponseValid reads their values.
   private boolean isEnterpriseWipeResponseNotNull(JsonNode jsonNode) {
      return Predicates.<JsonNode>and(node -> isTotalItemsNotNull(node), node -> isAcceptedItemsNotNull(node), node -> isFailedItemsNotNull(node)).apply(jsonNode);
   }


   // Guava's Predicates.and tests in order and stops at the first false, so the presence check
   // must stay first; otherwise asInt would be called on a missing node.
   private boolean isEnterpriseWipeResponseValid(JsonNode jsonNode) {
      return Predicates.<JsonNode>and(node -> isEnterpriseWipeResponseNotNull(node), node -> isTotalItemsMatching(node), node -> isAcceptedItemsMatching(node),
         node -> isFailedItemsNone(node)).apply(jsonNode);
   }

   // True when either required field is missing; getDeviceMgmtDetails throws in that case.
   private boolean isDeviceMgmtDetResponseNull(JsonNode jsonNode) {
      return Predicates.<JsonNode>or(node -> isDeviceMgdByNull(node), node -> isDeviceEnrollStatusNull(node)).apply(jsonNode);

   }


   private boolean isDeviceMgdByNull(JsonNode jsonNode) {
      return Objects.isNull(jsonNode.get("DeviceManagedBy"));
   }


   private boolean isDeviceEnrollStatusNull(JsonNode jsonNode) {
      return Objects.isNull(jsonNode.get("EnrollmentStatus"));
   }

   private boolean isDeviceUsernameNull(JsonNode jsonNode) {
      return Objects.isNull(jsonNode.get("Username"));
   }

   private boolean isDeviceUserDomainNull(JsonNode jsonNode) {
      return Objects.isNull(jsonNode.get("Domain"));
   }


   private boolean isHmacTokenNull(JsonNode jsonNode) {
      return Objects.isNull(jsonNode.get("hmacToken"));
   }

   private boolean isMdmUdidNull(JsonNode jsonNode) {
      return Objects.isNull(jsonNode.get("mdmUdid"));
   }

   private boolean isMdmGroupIdNull(JsonNode jsonNode) {
      return Objects.isNull(jsonNode.get("mdmGroupId"));
   }

   private boolean isMdmAuthGroupNull(JsonNode jsonNode) {
      return Objects.isNull(jsonNode.get("mdmAuthenticationGroup"));
   }

   private boolean isMdmDeviceServicesurlNull(JsonNode jsonNode) {
      return Objects.isNull(jsonNode.get("mdmDeviceServicesUrl"));
   }

   // True when Username or Domain is missing, which selects the details without user data.
   private boolean isDeviceMgmtUserDetailsNull(JsonNode jsonNode) {
      return Predicates.<JsonNode>or(node -> isDeviceUsernameNull(node), node -> isDeviceUserDomainNull(node)).apply(jsonNode);
   }

   // True when any of the five direct-enrollment fields is missing.
   private boolean isDirectEnrollmentDeviceDetailsNull(JsonNode jsonNode) {
      return Predicates.<JsonNode>or(node -> isHmacTokenNull(node), node -> isMdmUdidNull(node),
         node -> isMdmGroupIdNull(node), node -> isMdmAuthGroupNull(node), node -> isMdmDeviceServicesurlNull(node)).apply(jsonNode);
   }


   // Wraps getDeviceMgmtDetails for callers that must keep going: transport errors and unmapped
   // statuses give UNKNOWN management and enrollment instead of propagating.
   private DeviceMgmtDetails getDeviceMgmtDetailsForEntitlements(AdapterAttributes adapterAttributes, String deviceId, Locale locale) {
      try {
         return getDeviceMgmtDetails(adapterAttributes, deviceId, locale);
      } catch (RestClientException | UnMappedRestClientException ex) {
         LOGGER.error("Error response from mdm", ex);
         return new DeviceMgmtDetails(DeviceMgmtType.UNKNOWN, DeviceEnrollStatusType.UNKNOWN);
      }

   }

   @PostConstruct
   public void initialize() {
      // The security provider is set up when the bean starts, before any request is signed.
      SecurityProviderHelper.initializeSecurityProvider();
      if (StringUtils.hasText(this.customNativeAppBundleIds)) {
         // Splits on commas without trimming, so "a,b" yields {"a","b"} but "a, b" yields {"a","
         // b"}, whose second id keeps its leading space and will not match "b".
         this.customWorkspaceOneAppBundleIds = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(this.customNativeAppBundleIds.split(","))));
      }
   }

   // Fetches the app catalog items entitled to the device and wraps them with a loaded flag;
   // failures become an empty not-loaded wrapper, with a device status when the error was
   // recognised.
   private EntitlementsArrayNodeWrapper getEntitlements(MdmAdapterAttributes mdmAdapterAttributes, UserContext userContext) {
      String deviceIdReplacedUri = getDeviceIdReplacedUri("/API/mam/apps/udid/{deviceId}/{deviceType}", userContext.getDeviceUdid());
      String deviceTypeReplacedUri = getDeviceTypeReplacedUri(deviceIdReplacedUri, userContext.getDeviceType());
      String entitlementUrl = constructFinalUrl(mdmAdapterAttributes.getUrl(), deviceTypeReplacedUri);

      HttpHeaders httpHeaders = new HttpHeaders();
      // Signed over the relative path with device id and type filled; no Content-Type is set
      // because the GET carries no body.
      httpHeaders.set("Authorization", mdmAdapterAttributes.getApiAuthHeaderValue(deviceTypeReplacedUri));
      List<MediaType> mediaTypes = new ArrayList<>();
      mediaTypes.add(MediaType.APPLICATION_JSON);
      // The locale is sent as a language tag, so a US English locale sends "en-US".
      if (Objects.nonNull(userContext.getLocale())) {
         httpHeaders.set("Accept-Language", userContext.getLocale().toLanguageTag());
      }
      httpHeaders.setAccept(mediaTypes);
      httpHeaders.set("aw-tenant-code", mdmAdapterAttributes.getApiKey());

      HttpRequestData requestData = new HttpRequestData(entitlementUrl, HttpMethod.GET, httpHeaders, null);
      EntitlementsArrayNodeWrapper entitlementsArrayNodeWrapper = null;
      try {
         LOGGER.info("Requesting MDM entitlements with URL {} ", entitlementUrl);
         ResponseEntity<JsonNode> responseEntity = restHttpClient.executeRequestSyncAndGetErrorBody(requestData, JsonNode.class);
         if (responseEntity.getStatusCode().is2xxSuccessful()) {
            LOGGER.info("MDM entitlements are retrieved successful with URL {} ", entitlementUrl);
            // A 2xx with no body counts as loaded with no entitlements, which
            // processEntitlementCall later reports as a configuration error.
            if (responseEntity.getBody() == null) {
               entitlementsArrayNodeWrapper = new EntitlementsArrayNodeWrapper(new ObjectMapper().createArrayNode(), true);
            } else {
               entitlementsArrayNodeWrapper = new EntitlementsArrayNodeWrapper((ArrayNode) responseEntity.getBody().get("awCatalogItems"), true);
            }
         } else {
            LOGGER.info("Error response from mdm: {}", responseEntity);
            entitlementsArrayNodeWrapper = checkForMdmErrorsAndPrepareResponse(Optional.ofNullable(responseEntity));
         }
      } catch (RestClientException | UnMappedRestClientException unmappedHttpCodeErrors) {
         LOGGER.info("Error response from mdm", unmappedHttpCodeErrors);
      }
      if (entitlementsArrayNodeWrapper == null) {
         entitlementsArrayNodeWrapper = new EntitlementsArrayNodeWrapper(new ObjectMapper().createArrayNode(), false);
      }

      // The type tag tells processEntitlementAndProfileCalls which processing to apply to this
      // wrapper.
      entitlementsArrayNodeWrapper.setType(EntitlementType.ENTITLEMENT);
      return entitlementsArrayNodeWrapper;

   }


   // Same flow as getEntitlements for the ExchangeActiveSync profile endpoint, reading
   // deviceProfilePayloadTypeResults and using the profile-specific error mapping.
   private EntitlementsArrayNodeWrapper getProfileEntitlements(MdmAdapterAttributes mdmAdapterAttributes, UserContext userContext) {
      String deviceIdReplacedUri = getDeviceIdReplacedUri("/api/mdm/devices/{deviceId}/{deviceType}/profileTypes/{profileType}", userContext.getDeviceUdid());
      String deviceTypeReplacedUri = getDeviceTypeReplacedUri(deviceIdReplacedUri, userContext.getDeviceType());
      String profileTypeReplacedUri = getProfileTypeReplacedUri(deviceTypeReplacedUri, "ExchangeActiveSync");
      String profilesUrl = constructFinalUrl(mdmAdapterAttributes.getUrl(), profileTypeReplacedUri);

      HttpHeaders httpHeaders = getHttpHeaders(mdmAdapterAttributes, userContext.getLocale(), profileTypeReplacedUri);

      HttpRequestData requestData = new HttpRequestData(profilesUrl, HttpMethod.GET, httpHeaders, null);
      EntitlementsArrayNodeWrapper entitlementsArrayNodeWrapper = null;
      try {
         LOGGER.info("Requesting MDM profile entitlements with URL {} ", profilesUrl);
         ResponseEntity<JsonNode> responseEntity = restHttpClient.executeRequestSyncAndGetErrorBody(requestData, JsonNode.class);
         if (responseEntity.getStatusCode().is2xxSuccessful()) {
            LOGGER.info("MDM profile entitlements are retrieved successful with URL {} ", profilesUrl);
            if (responseEntity.getBody() == null) {
               entitlementsArrayNodeWrapper = new EntitlementsArrayNodeWrapper(new ObjectMapper().createArrayNode(), true);
            } else {
               entitlementsArrayNodeWrapper = new EntitlementsArrayNodeWrapper((ArrayNode) responseEntity.getBody().get("deviceProfilePayloadTypeResults"), true);
            }
         } else {
            LOGGER.info("Error response from mdm: {}", responseEntity);
            entitlementsArrayNodeWrapper = checkForMdmErrorsAndPrepareProfileResponse(Optional.ofNullable(responseEntity));
         }
      } catch (RestClientException | UnMappedRestClientException unmappedHttpCodeErrors) {
         LOGGER.info("Error response from mdm", unmappedHttpCodeErrors);
      }
      if (entitlementsArrayNodeWrapper == null) {
         entitlementsArrayNodeWrapper = new EntitlementsArrayNodeWrapper(new ObjectMapper().createArrayNode(), false);
      }

      // Tagged PROFILE so processEntitlementAndProfileCalls sends it down the profile branch when
      // FALLOUT is on.
      entitlementsArrayNodeWrapper.setType(EntitlementType.PROFILE);
      return entitlementsArrayNodeWrapper;

   }


   // The order of tests decides the status: 403+7304 and 403+7300 first, then 404+7302, then any
   // 400, then 404+7000. A body such as 404 with 7000 falls past the not-enrolled test to
   // MDM_DEVICE_NO_ENTITLE.
   private EntitlementsArrayNodeWrapper checkForMdmErrorsAndPrepareResponse(Optional<ResponseEntity<JsonNode>> mdmEntitleResponseEntity) {

      if (isDeviceAppLevelEnrolled(mdmEntitleResponseEntity)) {
         return createEmptyEntitlementsWrapperWithMdmErrorCode(DeviceStatus.MDM_DEVICE_NOT_ENROLLED);
      }
      if (isDeviceBlacklistedByMdm(mdmEntitleResponseEntity)) {
         return createEmptyEntitlementsWrapperWithMdmErrorCode(DeviceStatus.MDM_DEVICE_BLACKLISTED);
      }
      if (isDeviceNotFoundByMdm(mdmEntitleResponseEntity)) {
         return createEmptyEntitlementsWrapperWithMdmErrorCode(DeviceStatus.MDM_DEVICE_NOT_ENROLLED);
      }
      if (isDeviceInfoFoundInvalidByMdm(mdmEntitleResponseEntity)) {
         return createEmptyEntitlementsWrapperWithMdmErrorCode(DeviceStatus.MDM_DEVICE_INPUT_ERROR);
      }
      if (isDeviceEntitlementsNotFoundByMdm(mdmEntitleResponseEntity)) {
         return createEmptyEntitlementsWrapperWithMdmErrorCode(DeviceStatus.MDM_DEVICE_NO_ENTITLE);
      }
      //In case of any mdm errors other than above, will default in comm error
      return createEmptyEntitlementsWrapperWithMdmErrorCode(DeviceStatus.MDM_DEVICE_COMM_ERROR);
   }


   // Profile error mapping: 403+5002 means blacklisted, 400+5002 not enrolled, 400+5005 input
   // error, and 403+33 a communication error, the same status as the default.
   private EntitlementsArrayNodeWrapper checkForMdmErrorsAndPrepareProfileResponse(Optional<ResponseEntity<JsonNode>> mdmEntitleResponseEntity) {
      if (isDeviceBlacklistedByMdmProfile(mdmEntitleResponseEntity)) {
         return createEmptyEntitlementsWrapperWithMdmErrorCode(DeviceStatus.MDM_DEVICE_BLACKLISTED);
      }
      if (isDeviceNotFoundByMdmProfile(mdmEntitleResponseEntity)) {
         return createEmptyEntitlementsWrapperWithMdmErrorCode(DeviceStatus.MDM_DEVICE_NOT_ENROLLED);
      }
      if (isProfileTypeInvalidByMdm(mdmEntitleResponseEntity)) {
         return createEmptyEntitlementsWrapperWithMdmErrorCode(DeviceStatus.MDM_DEVICE_INPUT_ERROR);
      }
      if (isFeatureNotSupportedByMdmProfiles(mdmEntitleResponseEntity)) {
         return createEmptyEntitlementsWrapperWithMdmErrorCode(DeviceStatus.MDM_DEVICE_COMM_ERROR);
      }
      //In case of any mdm errors other than above, will default in comm error
      return createEmptyEntitlementsWrapperWithMdmErrorCode(DeviceStatus.MDM_DEVICE_COMM_ERROR);
   }


   // Matches every 400 whatever the body holds; in the entitlement mapping no code-specific 400
   // test runs before it.
   private boolean isDeviceInfoFoundInvalidByMdm(Optional<ResponseEntity<JsonNode>> mdmEntitleResponseEntity) {
      return mdmEntitleResponseEntity.filter(response -> response.getStatusCode() == HttpStatus.BAD_REQUEST)
         .map(response -> Boolean.TRUE).orElse(Boolean.FALSE);
   }

   private boolean isDeviceNotFoundByMdm(Optional<ResponseEntity<JsonNode>> mdmEntitleResponseEntity) {
      return validateMdmErrorResponse(mdmEntitleResponseEntity, HttpStatus.NOT_FOUND, MDM_DEVICE_NOT_ENROLLED);
   }

   private boolean isDeviceEntitlementsNotFoundByMdm(Optional<ResponseEntity<JsonNode>> mdmEntitleResponseEntity) {
      return validateMdmErrorResponse(mdmEntitleResponseEntity, HttpStatus.NOT_FOUND, MDM_DEVICE_NO_ENTITLE);
   }

   private boolean isDeviceBlacklistedByMdm(Optional<ResponseEntity<JsonNode>> mdmEntitleResponseEntity) {
      return validateMdmErrorResponse(mdmEntitleResponseEntity, HttpStatus.FORBIDDEN, MDM_DEVICE_BLACKLISTED);
   }

   private boolean isDeviceAppLevelEnrolled(Optional<ResponseEntity<JsonNode>> mdmEntitleResponseEntity) {
      return validateMdmErrorResponse(mdmEntitleResponseEntity, HttpStatus.FORBIDDEN, MDM_DEVICE_APP_LEVEL_ENROLLED);
   }

   private boolean isChildGroupSetupInMdm(Optional<ResponseEntity<JsonNode>> mdmRegisterResponseEntity) {
      return validateMdmErrorResponse(mdmRegisterResponseEntity, HttpStatus.CONFLICT, MDM_DEVICE_GROUP_NOT_FOUND);
   }

   private boolean isDeviceRegisteredToAnotherUser(Optional<ResponseEntity<JsonNode>> mdmRegisterResponseEntity) {
      return validateMdmErrorResponse(mdmRegisterResponseEntity, HttpStatus.BAD_REQUEST, MDM_DEVICE_REGISTERED_TO_ANOTHER_USER);
   }

   private boolean isDeviceRegisteredUnderAnotherGroup(Optional<ResponseEntity<JsonNode>> mdmRegisterResponseEntity) {
      return validateMdmErrorResponse(mdmRegisterResponseEntity, HttpStatus.BAD_REQUEST, MDM_DEVICE_REGISTERED_UNDER_ANOTHER_GROUP);
   }


   private boolean isDeviceRegisterGroupInvalid(Optional<ResponseEntity<JsonNode>> mdmRegisterResponseEntity) {
      return validateMdmErrorResponse(mdmRegisterResponseEntity, HttpStatus.BAD_REQUEST, MDM_DEVICE_GROUP_INVALID);
   }

   private boolean isLocationGroupNotFound(Optional<ResponseEntity<JsonNode>> mdmRegisterResponseEntity) {
      return validateMdmErrorResponse(mdmRegisterResponseEntity, HttpStatus.NOT_FOUND, MDM_LOCATION_GROUP_NOT_FOUND);
   }

   private boolean isUserNotFound(Optional<ResponseEntity<JsonNode>> mdmRegisterResponseEntity) {
      return validateMdmErrorResponse(mdmRegisterResponseEntity, HttpStatus.NOT_FOUND, MDM_REG_USER_NOT_FOUND);
   }

   private boolean isDeviceBlacklistedByMdmProfile(Optional<ResponseEntity<JsonNode>> mdmEntitleResponseEntity) {
      return validateMdmErrorResponse(mdmEntitleResponseEntity, HttpStatus.FORBIDDEN, MDM_PROFILES_DEVICE_BLACKLISTED);
   }

   private boolean isFeatureNotSupportedByMdmProfiles(Optional<ResponseEntity<JsonNode>> mdmEntitleResponseEntity) {
      return validateMdmErrorResponse(mdmEntitleResponseEntity, HttpStatus.FORBIDDEN, MDM_PROFILES_FEATURE_NOT_SUPPORTED);
   }

   private boolean isDeviceNotFoundByMdmProfile(Optional<ResponseEntity<JsonNode>> mdmEntitleResponseEntity) {
      return validateMdmErrorResponse(mdmEntitleResponseEntity, HttpStatus.BAD_REQUEST, MDM_PROFILES_DEVICE_NOT_FOUND_TYPE);
   }

   private boolean isProfileTypeInvalidByMdm(Optional<ResponseEntity<JsonNode>> mdmEntitleResponseEntity) {
      return validateMdmErrorResponse(mdmEntitleResponseEntity, HttpStatus.BAD_REQUEST, MDM_PROFILES_INVALID_PROFILE_TYPE);
   }

   // True only when the status equals the expected one, a body exists, and its error code (either
   // spelling) reads as the expected number. Example: 403 with {"errorCode":7300} matches (403,
   // 7300) but not (404, 7300). A textual "7300" also matches, because asInt parses numeric text.
   private boolean validateMdmErrorResponse(Optional<ResponseEntity<JsonNode>> mdmResponse, HttpStatus expectedHttpStatus, int expectedMdmError) {
      return mdmResponse.filter(response -> (response.getStatusCode() == expectedHttpStatus) && response.hasBody()).flatMap(response -> Optional.ofNullable(getErrorCode(response.getBody()))).filter(errorCode -> errorCode.asInt() == expectedMdmError)
         .map(errorCode -> Boolean.TRUE).orElse(Boolean.FALSE);
   }

   // Empty array, not-loaded flag and the given status; processEntitlementCall copies the status
   // into the device info.
   private EntitlementsArrayNodeWrapper createEmptyEntitlementsWrapperWithMdmErrorCode(DeviceStatus deviceStatus) {
      EntitlementsArrayNodeWrapper entitlementsArrayNodeWrapper = new EntitlementsArrayNodeWrapper(new ObjectMapper().createArrayNode(), false);
      entitlementsArrayNodeWrapper.setDeviceStatus(deviceStatus);
      return entitlementsArrayNodeWrapper;
   }


    private String getAppDetailsUriPart(String templateUri, UserContext userContext, AppKey appKey) {

        // even if subTypeIn appKey is CUSTOMB2B, ultimately we want to get the app details for a PURCHASED app
        AppSubType appSubType;
        if (appKey.getAppSubType() == AppSubType.CUSTOMB2B) {
            appSubType = AppSubType.PURCHASED;
        } else {
            appSubType = appKey.getAppSubType();
        }


        // Placeholders are filled in this order: device id, adapter app id, subtype name and
        // device type. The subtype is already swapped for PURCHASED when needed.
        String deviceIdReplacedUri = getDeviceIdReplacedUri(templateUri, userContext.getDeviceUdid());
        String appIdReplacedUri = getAppIdReplacedUri(deviceIdReplacedUri, appKey.getAdapterAppId());
        String appSubTypeReplacedUri = getAppSubTypeReplacedUri(appIdReplacedUri, appSubType);

        return getDeviceTypeReplacedUri(appSubTypeReplacedUri, userContext.getDeviceType());
    }

    private String getWebAppDetailsUriPart(String templateUri, AppKey appKey) {
        // Web app URLs need only the adapter app id.
        return getAppIdReplacedUri(templateUri, appKey.getAdapterAppId());
    }

    // Each helper below fills one named placeholder through UrlUtils; the name is given without
    // braces and must match the template, for example "deviceId" for "{deviceId}".
    private String getDeviceIdReplacedUri(String templateUri, String deviceUdid) {
        return UrlUtils.replaceUriTemplateParams(templateUri, "deviceId", deviceUdid);
    }

    // Fills several placeholders from one map, for templates with two or more of them.
    private String getKeysReplacedUri(String templateUri, Map<String, String> keyValuePairs) {
        return UrlUtils.replaceUriTemplateParams(templateUri, keyValuePairs);
    }

    private String getAppIdReplacedUri(String templateUri, String appId) {
        return UrlUtils.replaceUriTemplateParams(templateUri, "appId", appId);
    }

    private String getAppSubTypeReplacedUri(String templateUri, AppSubType appSubType) {
        return UrlUtils.replaceUriTemplateParams(templateUri, "appType", appSubType.getName());
    }

    private String getDeviceTypeReplacedUri(String templateUri, String deviceType) {
        return UrlUtils.replaceUriTemplateParams(templateUri, "deviceType", deviceType);
    }

    private String getProfileTypeReplacedUri(String templateUri, String profileType) {
        return UrlUtils.replaceUriTemplateParams(templateUri, "profileType", profileType);
    }


    private String getEulaContentIdReplacedUri(String templateUri, String eulaContentId) {
        return UrlUtils.replaceUriTemplateParams(templateUri, "eulaContentId", eulaContentId);
    }

    private String getParentGroupIdReplacedUri(String templateUri, String parentGroupId) {
        return UrlUtils.replaceUriTemplateParams(templateUri, "parentGroupId", parentGroupId);
    }

    private String getUserNameReplacedUri(String templateUri, String userName) {
        return UrlUtils.replaceUriTemplateParams(templateUri, "userName", userName);
    }

    public static MdmAdapterAttributes typecastMdmAdapterAttributes(AdapterAttributes adapterAttributes) {
        // Rejects anything other than MdmAdapterAttributes with IllegalArgumentException; null
        // fails too, since instanceof is false for null.
        Preconditions.checkArgument(adapterAttributes instanceof MdmAdapterAttributes, "illegal typecast of adapter attributes");
        return (MdmAdapterAttributes) adapterAttributes;
    }


    /**
     * This method is responsible for converting an MDM app entitlement to a Greenbox app
     */
    private AdapterAppDetailsWrapper mdmToGreenbox(JsonNode entitlement, DeviceMgmtDetails deviceMgmtDetails,
                                                   Set<String> publicTypeApps, UserContext userContext) {

        // installState is required, since asText is called on it without a null check; the mapped
        // status is what the catalog shows for the item.
        String awInstallState = entitlement.get("installState").asText();
        InstallStatus installStatus = null;

        installStatus = getInstallStatus(awInstallState, entitlement);
        AppAdditionalInfo appAdditionalInfo = new AppAdditionalInfo();

        // The icon becomes null when absent; the optional fields below are copied only when
        // present, so absent keys leave the defaults of AppAdditionalInfo.
        appAdditionalInfo.setIconUrl(Optional.ofNullable(entitlement.get("icon")).map(JsonNode::asText).orElse(null));
        Optional.ofNullable((ArrayNode) entitlement.get("categories"))
                .ifPresent(categories -> categories
                        .forEach(category -> appAdditionalInfo.addCategory(category.asText())));
        Optional.ofNullable(entitlement.get("description"))
                .ifPresent(description -> appAdditionalInfo.setDescription(description.asText()));
        Optional.ofNullable(entitlement.get("version"))
                .ifPresent(version -> appAdditionalInfo.setVersion(version.asText()));
        Optional.ofNullable(entitlement.get("versionHash"))
                .ifPresent(versionHash -> appAdditionalInfo.setVersionHash(versionHash.asText()));
        Optional.ofNullable(entitlement.get("packageFamilyName"))
                .ifPresent(packageFamilyName -> appAdditionalInfo.setPackageFamilyName(packageFamilyName.asText()));
        Optional.ofNullable(entitlement.get("size"))
                .ifPresent(size -> appAdditionalInfo.setSize(size.asLong()));
        Optional.ofNullable(entitlement.get("price"))
                .ifPresent(price -> appAdditionalInfo.setPrice(price.asText()));
        // The installMessageType value is stored as the install message.
        Optional.ofNullable(entitlement.get("installMessageType"))
                .ifPresent(installMessage -> appAdditionalInfo.setInstallMessage(installMessage.asText()));

        // Prefer a required VPN dependency among the public apps, else any required VPN dependency
        Optional.ofNullable(entitlement.get("appDependency")).ifPresent(appDependency -> {
            // The dependency node is re-read as a list of JsonNode so it can be streamed.
            List<JsonNode> appDependencies = JsonUtils.convertFromJsonToList(appDependency.toString(), List.class, JsonNode.class);
            // First pass: a VPN dependency whose AppId belongs to a public app in the same
            // entitlement list; findAny takes one match when several exist.
            appDependencies.stream().filter(checkVpnRequired()).filter(jsonNode -> publicTypeApps.contains(jsonNode.get("AppId").asText()))
                    .findAny().ifPresent(jsonNode -> {
                                      appAdditionalInfo.setVpnAdapterAppId(jsonNode.get("AppId").asText());
                                      appAdditionalInfo.setVpnAppBundleId(jsonNode.get("BundleId").asText());
                                  }
            );
            // Second pass runs only when the first found nothing, and accepts any VPN dependency
            // regardless of the public set.
            if (ObjectUtils.isEmpty(appAdditionalInfo.getVpnAdapterAppId())) {
                appDependencies.stream().filter(checkVpnRequired()).findAny().ifPresent(jsonNode -> {
                            appAdditionalInfo.setVpnAdapterAppId(jsonNode.get("AppId").asText());
                            appAdditionalInfo.setVpnAppBundleId(jsonNode.get("BundleId").asText());
                        }
                );
            }
        });

        // The bundle id is read later to drop certain native apps and to detect the tunnel VPN
        // dependency.
        Optional.ofNullable(entitlement.get("bundleId"))
                .ifPresent(bundleId -> appAdditionalInfo.setBundleId(bundleId.asText()));
        //Add deployment type info.
        Optional.ofNullable(entitlement.get("deploymentType"))
                .ifPresent(deploymentType -> appAdditionalInfo.setAutoDeploy("Auto".equals(deploymentType.asText())));

        //Add requireManagement info.
        Optional.ofNullable(entitlement.get("requireManagement"))
                .ifPresent(requireManagement -> {
                    // The management-required flag is set only for devices not enrolled in MDM; on
                    // an enrolled device it keeps its default.
                    if (!deviceMgmtDetails.isDeviceMdmEnrolled()) {
                        appAdditionalInfo.setMgmtRequired(requireManagement.asBoolean());
                    }

                    Optional.ofNullable(entitlement.get("deploymentType"))
                            .ifPresent(deploymentType -> {
                                // Auto deployment under management is flagged only when
                                // requireManagement is true and the deployment type is exactly
                                // "Auto".
                                if (requireManagement.asBoolean()) {
                                    appAdditionalInfo.setMdmManagedAutoDeployed("Auto".equals(deploymentType.asText()));
                                }
                            });
                });
        //Add webClip url.
        Optional.ofNullable(entitlement.get("webClipUrl"))
                .ifPresent(launchUrl -> {
                    String url = launchUrl.asText();
                    if (!url.toLowerCase().matches("^\\w+://.*")) {
                        url = new StringBuilder("http://").append(url).toString();
                    }
                    appAdditionalInfo.setLaunchUrl(url);
                });
        //Add creator if hub toggle is on.
        if (checkHubUiEnabled().test(userContext)) {
            Optional.ofNullable(entitlement.get("creator"))
                    .ifPresent(creator -> appAdditionalInfo.setCreator(creator.asText()));
        }


        AppEntitlementDetails entitlementDetails = new AppEntitlementDetails(installStatus);
        UserAppDetailsWrapper userAppDetailsWrapper = new UserAppDetailsWrapper(appAdditionalInfo, entitlementDetails);

        // The catalog item id comes from appId.Value and the subtype from type; both must be
        // present.
        String catalogItemId = entitlement.get("appId").get("Value").asText();
        AppSubType subType = MdmTypeUtils.getAppSubType(entitlement.get("type").asText());
        //Store app approval flow details in appInfo.
        addApprovalFlowDetailsToAdditionalAppDetails(appAdditionalInfo, entitlement);
        // The key pairs the MDM catalog id with the subtype and the app type derived from it; the
        // item name is also required.
        AppOrdering appOrdering = new AppOrdering(
                new AppKey(AdapterType.MDM, catalogItemId, MdmTypeUtils.getAppType(subType), subType),
                entitlement.get("name").asText());

        return new AdapterAppDetailsWrapper(appOrdering, userAppDetailsWrapper);
    }

    //Store app approval flow details in appInfo.
    private void addApprovalFlowDetailsToAdditionalAppDetails(AppAdditionalInfo appAdditionalInfo, JsonNode entitlement) {
        // Both approval fields are optional; absent keys leave the defaults.
        Optional.ofNullable(entitlement.get("requiresApproval"))
                .ifPresent(requiredApproval -> appAdditionalInfo.setApprovalRequiredForMdmApp(requiredApproval.asBoolean()));
        Optional.ofNullable(entitlement.get("applicationStatusReason"))
                .ifPresent(statusMessage -> appAdditionalInfo.setStatusMessageForMdmApp(statusMessage.asText()));
    }

    // A dependency counts as a VPN requirement when AppDependencyType is "1" and both AppId and
    // BundleId are present. Example: {"AppDependencyType":1,"AppId":"77","BundleId":"b"} matches,
    // because asText turns the number into "1".
    private Predicate<JsonNode> checkVpnRequired() {
        return appDependency -> Objects.nonNull(appDependency.get("AppDependencyType")) &&
                                "1".equals(appDependency.get("AppDependencyType").asText()) &&
                                Objects.nonNull(appDependency.get("AppId")) &&
                                Objects.nonNull(appDependency.get("BundleId"));
    }

    /**
     * This method is responsible for converting an MDM profile to a Greenbox app
     */
    private AdapterAppDetailsWrapper mdmProfileToGreenbox(JsonNode profile, DeviceMgmtDetails deviceMgmtDetails) {

        // Profiles share the install state mapping of apps; installState must be present.
        String awInstallState = profile.get("installState").asText();
        InstallStatus installStatus = null;

        installStatus = getInstallStatus(awInstallState, profile);
        AppAdditionalInfo appAdditionalInfo = new AppAdditionalInfo();

        appAdditionalInfo.setIconUrl(Optional.ofNullable(profile.get("icon")).map(JsonNode::asText).orElse(null));

        Optional.ofNullable(profile.get("description"))
                .ifPresent(description -> appAdditionalInfo.setDescription(description.asText()));
        Optional.ofNullable(profile.get("installMessageType"))
                .ifPresent(installMessage -> appAdditionalInfo.setInstallMessage(installMessage.asText()));

        Optional.ofNullable(profile.get("requireManagement"))
                .ifPresent(requireManagement -> {
                    if (!deviceMgmtDetails.isDeviceMdmEnrolled()) {
                        appAdditionalInfo.setMgmtRequired(requireManagement.asBoolean());
                    }
                });

        AppEntitlementDetails entitlementDetails = new AppEntitlementDetails(installStatus);
        UserAppDetailsWrapper userAppDetailsWrapper = new UserAppDetailsWrapper(appAdditionalInfo, entitlementDetails);

        // The catalog id comes from deviceProfileId.Value and the display name from payloadName;
        // both are required.
        String catalogItemId = profile.get("deviceProfileId").get("Value").asText();
        // The subtype is looked up from the PROFILE constant's own name, so it resolves to
        // PROFILE.
        AppSubType subType = AppSubType.getAppSubType(AppSubType.PROFILE.getName());

        AppOrdering appOrdering = new AppOrdering(
                new AppKey(AdapterType.MDM, catalogItemId, MdmTypeUtils.getAppType(subType), subType),
                profile.get("payloadName").asText());

        return new AdapterAppDetailsWrapper(appOrdering, userAppDetailsWrapper);
    }


    private Optional<InstallAppDetails> mdmInstallDetailsToGreenboxInstallDetails(JsonNode jsonResponse, AppSubType appSubType) {
        // installSuccessful decides the branch: true maps the redirect or processing case, false
        // maps by failure type; a missing field reads as false through asBoolean only if present,
        // so the key must exist.
        boolean installSuccessful = jsonResponse.get("installSuccessful").asBoolean();
        if (installSuccessful) {
            return createInstallAppDetails().apply(jsonResponse, appSubType);
        }
        return createInstallAppDetailsFromInstallType(jsonResponse);
    }


    // Profile install replies use capitalised keys and always give a result: a success with
    // EnrollmentUrl redirects to enrollment, a success without it is processing,
    // "SomeProfileInstallFailed" means reinstall, and any other failure is not activated.
    private Optional<InstallAppDetails> mdmProfileInstallDetailsToGbInstallDetails(JsonNode jsonResponse) {
        boolean installSuccessful = jsonResponse.get("InstallSuccessful").asBoolean();
        if (installSuccessful) {

            // The enrollment branch needs InstallMessage and PrivacyUrl as well, since both are
            // read without null checks.
            if (Objects.nonNull(jsonResponse.get("EnrollmentUrl"))) {
                InstallAppDetails installAppDetails = new InstallAppDetails(InstallStatus.REDIRECT_FOR_ENROLL);
                installAppDetails.setRedirectUrl(jsonResponse.get("EnrollmentUrl").asText());
                installAppDetails.setMessage(jsonResponse.get("InstallMessage").asText());
                installAppDetails.setPrivacyUrl(jsonResponse.get("PrivacyUrl").asText());
                return Optional.of(installAppDetails);
            } else {
                InstallAppDetails installAppDetails = new InstallAppDetails(InstallStatus.PROCESSING);
                installAppDetails.setMessage(jsonResponse.get("InstallMessage").asText());
                return Optional.of(installAppDetails);
            }
        } else {
            String installMessage = jsonResponse.get("InstallMessage").asText();
            if ("SomeProfileInstallFailed".equals(installMessage)) {
                InstallAppDetails installAppDetails = new InstallAppDetails(InstallStatus.REINSTALL);
                installAppDetails.setMessage(installMessage);
                return Optional.of(installAppDetails);
            } else {
                InstallAppDetails installAppDetails = new InstallAppDetails(InstallStatus.NOT_ACTIVATED);
                installAppDetails.setMessage(installMessage);
                return Optional.of(installAppDetails);
            }
        }
    }

    private BiFunction<JsonNode, AppSubType, Optional<InstallAppDetails>> createInstallAppDetails() {
        return (jsonResponse, appSubType) -> {
            // enrollmentUrl is tested first, so a reply with both URLs goes to enrollment; the two
            // other branches call the same method, which checks installUrl again.
            if (Objects.nonNull(jsonResponse.get("enrollmentUrl"))) {
                return createInstallAppDetForMdmEnrollment().apply(jsonResponse, appSubType);
            } else if (Objects.nonNull(jsonResponse.get("installUrl"))) {
                return createInstallAppDetailsWithInstallUrl(jsonResponse, appSubType);
            } else {
                return createInstallAppDetailsWithInstallUrl(jsonResponse, appSubType);
            }
        };
    }

    /**
     * This method is responsible for converting user details from the MDM server to a Greenbox User
     *
     * @return the Greenbox user
     */
    private User mdmUserDetailsToGreenboxUserDetails(JsonNode jsonResponse) {
        // Every field is optional; Uuid becomes the user id and ExternalId the external id, and
        // absent keys stay unset on the builder.
        User.Builder builder = User.builder();
        Optional.ofNullable(jsonResponse.get("FirstName"))
                .ifPresent(fnNode -> builder.firstName(fnNode.asText()));
        Optional.ofNullable(jsonResponse.get("LastName"))
                .ifPresent(lnNode -> builder.lastName(lnNode.asText()));
        Optional.ofNullable(jsonResponse.get("UserName"))
                .ifPresent(unNode -> builder.userName(unNode.asText()));
        Optional.ofNullable(jsonResponse.get("Email"))
                .ifPresent(emailNode -> builder.emailAddress(emailNode.asText()));
        Optional.ofNullable(jsonResponse.get("ExternalId"))
                .ifPresent(userIdNode -> builder.externalId(userIdNode.asText()));
        Optional.ofNullable(jsonResponse.get("Uuid"))
                .ifPresent(uuidNode -> builder.id(uuidNode.asText()));
        return builder.build();
    }

    // Gates fields only shown when the HUB_UI toggle is on: the creator of entitlements and the
    // support contacts in app details.
    private Predicate<UserContext> checkHubUiEnabled() {
        return userContext -> userContext.isToggleEnabled(FeatureType.HUB_UI);
    }

    /**
     * This method is responsible to transform app details from MDM server to Greenbox server app detail object
     */
    private AppDetails mdmAppDetailsToGreenboxAppDetails(JsonNode jsonResponse, AppKey appKey, UserContext userContext) {
        //Retrieve name
        String name = jsonResponse.get("Name").asText();

        //Retrieve subtype
        AppSubType subType = getAppSubTypeFromReponseIfApplicable(jsonResponse, appKey);
        //Retrieve description
        String description = formatDescriptionToHtml(jsonResponse.get("Description").asText());
        //Retrieve installState
        String installStatus = jsonResponse.get("InstallState").asText();

        // Screenshots must be present; the loop stops at MAX_SCREENSHOT_COUNT, so 12 screenshots
        // give the first 10 URLs in reply order.
        ArrayList<String> screenshotUrls = new ArrayList<>();
        ArrayNode screenshots = (ArrayNode) jsonResponse.get("Screenshots");
        for (JsonNode screenshot : screenshots) {
            if (screenshotUrls.size() >= MAX_SCREENSHOT_COUNT) {
                break;
            }
            screenshotUrls.add(screenshot.asText());
        }
        AppDetails.Builder appDetailsBuilder = new AppDetails.Builder()
                .setName(name)
                .setType(MdmTypeUtils.getAppType(subType))
                .setSubType(subType)
                .setDescription(description)
                .setScreenshots(screenshotUrls)
                .setInstallStatus(getInstallStatus(installStatus, jsonResponse));
        // Adds support contacts when HUB_UI is on, then the approval fields when present.
        addSupportDetails(userContext, jsonResponse, appDetailsBuilder);
        addApprovalFlowDetails(jsonResponse, appDetailsBuilder);
        JsonNode version = jsonResponse.get("Version");
        if (version != null) {
            appDetailsBuilder.setVersion(version.asText());
        }
        JsonNode price = jsonResponse.get("Price");
        if (price != null) {
            appDetailsBuilder.setPrice(price.asText());
        }

        // Set the size of the App
        JsonNode size = jsonResponse.get("Size");
        // Size must be present, since asLong is called on the node without a null check.
        appDetailsBuilder.setSize(size.asLong());
        // Ratings are averaged and rounded: 4, 5 and 5 sum to 14 over 3, which is about 4.67 and
        // rounds to 5. An empty Reviews array gives 0/0, which is NaN, and Math.round turns that
        // into 0.
        ArrayNode reviews = (ArrayNode) jsonResponse.get("Reviews");
        if (reviews != null) {
            float sum = 0;
            int count = 0;
            for (JsonNode userReview : reviews) {
                count += 1;
                sum += userReview.get("Rating").asInt();
            }
            appDetailsBuilder.setRating(Math.round(sum / count));
        }

        // Version hash and package family name are set only when their nodes are present.
        JsonNode versionHash = jsonResponse.get("VersionHash");
        if (!ObjectUtils.isEmpty(versionHash)) {
            appDetailsBuilder.setVersionHash(versionHash.asText());
        }
        JsonNode packageFamilyName = jsonResponse.get("PackageFamilyName");
        if (!ObjectUtils.isEmpty(packageFamilyName)) {
            appDetailsBuilder.setPackageFamilyName(packageFamilyName.asText());
        }
        return appDetailsBuilder.build();
    }

    //Store app approval flow details in the app details.
    private void addApprovalFlowDetails(JsonNode jsonResponse, AppDetails.Builder appDetailsBuilder) {
        // Same approval data as addApprovalFlowDetailsToAdditionalAppDetails, but read from the
        // capitalised keys of the details reply.
        Optional.ofNullable(jsonResponse.get("RequiresApproval"))
                .ifPresent(requiresApproval -> appDetailsBuilder.setRequiresApproval(requiresApproval.asBoolean()));
        Optional.ofNullable(jsonResponse.get("ApplicationStatusReason"))
                .ifPresent(appStateReason -> appDetailsBuilder.setAppStatusReason(appStateReason.asText()));
    }

    private void addSupportDetails(UserContext userContext, JsonNode jsonResponse, AppDetails.Builder appDetailsBuilder) {
        if (checkHubUiEnabled().test(userContext)) {
            // Email and phone are read from the Support object; a missing object or field sets
            // null on the builder.
            String supportEmail = Optional.ofNullable(jsonResponse.get("Support"))
                    .map(support -> support.get("Email"))
                    .map(JsonNode::asText).orElse(null);
            String supportPhone = Optional.ofNullable(jsonResponse.get("Support"))
                    .map(support -> support.get("Phone"))
                    .map(JsonNode::asText).orElse(null);
            appDetailsBuilder
                    .setSupportEmail(supportEmail)
                    .setSupportPhone(supportPhone);
        }
    }

    private AppSubType getAppSubTypeFromReponseIfApplicable(JsonNode jsonResponse, AppKey appKey) {
        // A CUSTOMB2B key keeps that subtype even though the details were fetched as PURCHASED;
        // other keys take the subtype from the reply's Type.
        return appKey.getAppSubType() == AppSubType.CUSTOMB2B ? AppSubType.CUSTOMB2B :
                AppSubType.getAppSubType(jsonResponse.get("Type").asText());
    }

    /**
     * This method is responsible to transform web app details from MDM server to Greenbox server app detail object
     */
    private AppDetails mdmWebAppDetailsToGreenboxAppDetails(JsonNode jsonResponse, AppType appType) {
        // Name and description are optional; the subtype is always MDMWEB, and the type comes from
        // the app key, not from the reply.
        AppDetails.Builder builder = new AppDetails.Builder();

        Optional.ofNullable(jsonResponse.get("Name"))
                .ifPresent(nNode -> builder.setName(nNode.asText()));

        Optional.ofNullable(jsonResponse.get("Description"))
                .ifPresent(descNode -> builder.setDescription(descNode.asText()));

        builder.setType(appType);
        builder.setSubType(AppSubType.MDMWEB);

        return builder.build();
    }

  // Maps MDM install states: ConfirmedInstall or Installed becomes ACTIVATED; Unknown or
  // NotInstalled becomes UPDATE or NOT_ACTIVATED depending on groups; Pending, PendingInstall or
  // UnconfirmedInstall becomes PROCESSING; Unenrolled becomes REDIRECT_FOR_ENROLL; anything else
  // becomes NOT_ACTIVATED.
  private InstallStatus getInstallStatus(String mdmInstallStatus, JsonNode jsonResponse) {
    InstallStatus installStatus;
    if ("ConfirmedInstall".equals(mdmInstallStatus)
        || "Installed".equals(mdmInstallStatus)) {
      installStatus = InstallStatus.ACTIVATED;
    } else if ("Unknown".equals(mdmInstallStatus) || "NotInstalled".equals(mdmInstallStatus)) {
      installStatus = getInstallStatusForNotInstalledApp(jsonResponse);
    } else if ("Pending".equals(mdmInstallStatus)
        || "PendingInstall".equals(mdmInstallStatus)
        || "UnconfirmedInstall".equals(mdmInstallStatus)) {
      installStatus = InstallStatus.PROCESSING;
    } else if ("Unenrolled".equals(mdmInstallStatus)) {
      installStatus = InstallStatus.REDIRECT_FOR_ENROLL;
    } else {
      installStatus = InstallStatus.NOT_ACTIVATED;
    }
    return installStatus;
  }

  private AppDetails mdmProfileDetailsToGreenboxAppDetails(JsonNode jsonResponse) {
    // Reuses the profile mapping so profile details and profile lists show the same name, status
    // and escaped description.
    Profile profile = mdmProfileToGreenboxProfile(jsonResponse);
    return new AppDetails.Builder()
        .setName(profile.getName())
        .setIconUrl(profile.getIconUrl())
        .setInstallStatus(profile.getInstallStatus())
        .setType(MdmTypeUtils.getAppType(profile.getSubType()))
        .setSubType(profile.getSubType())
        .setDescription(profile.getDescription())
        .setInstallMessage(profile.getInstallMessage())
        .build();
  }

  // Needs installState, payloadName, icon, installMessageType, description and
  // deviceProfileId.Value, all read without null checks; the description is escaped to HTML before
  // use.
  private Profile mdmProfileToGreenboxProfile(JsonNode jsonResponse) {
    final String awInstallState = jsonResponse.get("installState").asText();
    InstallStatus installStatus;
    installStatus = getInstallStatus(awInstallState, jsonResponse);

    final String name = jsonResponse.get("payloadName").asText();
    final String icon = jsonResponse.get("icon").asText();
    final String installMessage = jsonResponse.get("installMessageType").asText();
    final AppSubType subType = AppSubType.PROFILE;
    final String description = formatDescriptionToHtml(jsonResponse.get("description").asText());

    final String catalogItemId = jsonResponse.get("deviceProfileId").get("Value").asText();

    AppKey appKey = new AppKey(AdapterType.MDM, catalogItemId, MdmTypeUtils.getAppType(subType),
        subType);

    return new Profile.Builder()
        .setName(name)
        .setIconUrl(icon)
        .setInstallStatus(installStatus)
        .setType(MdmTypeUtils.getAppType(subType))
        .setSubType(subType)
        .setDescription(description)
        .setInstallMessage(installMessage)
        .setAppKey(appKey)
        .build();
  }

  private EnrollmentSettings mdmEnrollmentSettingsToGbEnrollmentSettings(ResponseEntity<JsonNode> responseEntity, HttpRequestData requestData) {
    // enrollmentSettings is required; without it the reply counts as invalid.
    JsonNode enrollmentSettingsNode = responseEntity.getBody().get("enrollmentSettings");

    if (enrollmentSettingsNode == null) {
      throw new InvalidEnrollmentSettingsException(responseEntity.getBody(), requestData.getUri(),
          requestData.getHttpMethod());
    }

    JsonNode groupIdNode = enrollmentSettingsNode.get("groupId");
    JsonNode enrollmentModeNode = enrollmentSettingsNode.get("enrollmentMode");
    JsonNode directEnrollmentNode = enrollmentSettingsNode.get("isDirectEnrollment");

    // groupId, enrollmentMode and isDirectEnrollment are all required.
    if (groupIdNode == null || enrollmentModeNode == null || directEnrollmentNode == null) {
      throw new InvalidEnrollmentSettingsException(responseEntity.getBody(), requestData.getUri(),
          requestData.getHttpMethod());
    }

    String mdmEnrollUrl = null;
    // Only direct enrollment needs a URL, and it must pass UrlUtils.isValidUrl; for other modes
    // the URL stays null.
    if (directEnrollmentNode.asBoolean()) {
      JsonNode mdmEnrollUrlNode = enrollmentSettingsNode.get("mdmEnrollUrl");
      if (mdmEnrollUrlNode == null) {
        throw new InvalidEnrollmentSettingsException(responseEntity.getBody(),
            requestData.getUri(), requestData.getHttpMethod());
      }
      mdmEnrollUrl = mdmEnrollUrlNode.asText();
      if (!UrlUtils.isValidUrl(mdmEnrollUrl)) {
        throw new InvalidEnrollmentSettingsException(responseEntity.getBody(),
            requestData.getUri(), requestData.getHttpMethod());
      }
    }

    // enrollmentMode is read as an int, so a non-numeric value reads as 0 through asInt.
    return new EnrollmentSettings(groupIdNode.asText(), enrollmentModeNode.asInt(),
        directEnrollmentNode.asBoolean(), mdmEnrollUrl);
  }

  // Picks the redirect mapper when installUrl is present and the prompt mapper otherwise, then
  // applies the chosen one to the same reply and subtype.
  private Optional<InstallAppDetails> createInstallAppDetailsWithInstallUrl(JsonNode jsonResponse,
      AppSubType appSubType) {
    final JsonNode installUrlNode = jsonResponse.get("installUrl");
    return Optional.ofNullable(installUrlNode)
        .map(
            urlNode ->
                createInstallAppDetWhenInstallURLPresent()
        )
        .orElseGet(
            MdmAdapter::createInstallAppDetWhenInstallURLNotPresent
        )
        .apply(jsonResponse, appSubType);

  }

  private static BiFunction<JsonNode, AppSubType, Optional<InstallAppDetails>>
      createInstallAppDetWhenInstallURLNotPresent() {

    // Without an install URL, only PUBLIC, PURCHASED, INTERNAL and CUSTOMB2B are treated as
    // processing; other subtypes give an empty Optional, which installApplication turns into
    // InstallationException.
    return (installJsonResponse, appSubType) -> {
      InstallAppDetails installAppDetails = null;
      if (PROMPT_INSTALLATION_APP_SUB_TYPES.contains(appSubType)) {
        installAppDetails = new InstallAppDetails(InstallStatus.PROCESSING);
      }
      return Optional.ofNullable(installAppDetails);
    };
  }

  private static BiFunction<JsonNode, AppSubType, Optional<InstallAppDetails>>
      createInstallAppDetWhenInstallURLPresent() {

    return (installJsonResponse, appSubType) -> {
      // The redirect needs both installUrl and installMessage; the details send the user to the
      // URL to activate the app.
      InstallAppDetails installAppDetails = new InstallAppDetails(InstallStatus.REDIRECT_FOR_ACTIVATE);
      installAppDetails.setRedirectUrl(installJsonResponse.get("installUrl").asText());
      installAppDetails.setMessage(installJsonResponse.get("installMessage").asText());
      return Optional.ofNullable(installAppDetails);
    };
  }

  private BiFunction<JsonNode, AppSubType, Optional<InstallAppDetails>> createInstallAppDetForMdmEnrollment() {

    return (
        (installJsonResponse, appSubType) -> {
          // The enrollment redirect needs enrollmentUrl, installMessage and privacyUrl in the
          // reply.
          InstallAppDetails installAppDetails = new InstallAppDetails(InstallStatus.REDIRECT_FOR_ENROLL);
          installAppDetails.setRedirectUrl(installJsonResponse.get("enrollmentUrl").asText());
          installAppDetails.setMessage(installJsonResponse.get("installMessage").asText());
          installAppDetails.setPrivacyUrl(installJsonResponse.get("privacyUrl").asText());
          return Optional.ofNullable(installAppDetails);
        }
    );
  }

  private static boolean isDeviceRegistrationV2(String userAgent) {
    // Decides, from the user agent only, whether registration uses the v2 payload and headers.
    return UserAgentResolver.isGarnet22AndAbove(userAgent);
  }

  private Optional<InstallAppDetails> createInstallAppDetailsFromInstallType(JsonNode jsonResponse) {

    JsonNode failedReasonNode = jsonResponse.get("type");
    // A missing type becomes the empty string, which matches no reason and gives an empty
    // Optional.
    String failedReason = failedReasonNode == null ? "" : failedReasonNode.asText();
    final JsonNode complimentaryAppData = jsonResponse.get("complimentaryAppData");
    InstallAppDetails installAppDetails = null;
    // Each known reason reads its data from complimentaryAppData, which must then be present:
    // COMPLIANCE takes Message, VPP the invite URL and message, EULA the content id and text. A
    // type "EULA" gives ACCEPT_EULA with the id that acceptEula later sends.
    if (FailedReason.COMPLIANCE.getFailedReason().equals(failedReason)) {
      installAppDetails = new InstallAppDetails(InstallStatus.FAILED_COMPLIANCE_CHECK);
      installAppDetails.setMessage(complimentaryAppData.get("Message").asText());

    } else if (FailedReason.VPP.getFailedReason().equals(failedReason)) {
      installAppDetails = new InstallAppDetails(InstallStatus.VPP_ACCEPT);
      installAppDetails.setRedirectUrl(complimentaryAppData.get("VPPInviteUrl").asText());
      installAppDetails.setMessage(complimentaryAppData.get("VPPInviteMessage").asText());

    } else if (FailedReason.EULA.getFailedReason().equals(failedReason)) {
      installAppDetails = new InstallAppDetails(InstallStatus.ACCEPT_EULA);
      installAppDetails.setEulaContentId(complimentaryAppData.get("EulaContentId").asText());
      installAppDetails.setMessage(complimentaryAppData.get("EulaContent").asText());

    }

    return Optional.ofNullable(installAppDetails);
  }

  // A not-installed app listed in an "Updates" group is shown as UPDATE. Example: groups
  // ["Business","Updates"] gives UPDATE, while ["Business"] or no groups gives NOT_ACTIVATED.
  private InstallStatus getInstallStatusForNotInstalledApp(final JsonNode entitlement) {
    final ArrayNode groups = (ArrayNode) entitlement.get("groups");
    if (groups != null) {
      for (Iterator<JsonNode> groupNames = groups.elements(); groupNames.hasNext();) {
        final JsonNode groupName = groupNames.next();
        if ("Updates".equals(groupName.asText())) {
          return InstallStatus.UPDATE;
        }
      }
    }
    return InstallStatus.NOT_ACTIVATED;
  }

  private AdapterDetails.Builder mdmAdapterDetailsToGreenboxAdapterDetails(
      final JsonNode jsonResponse) {
    final JsonNode productName = jsonResponse.get("ProductName");
    final JsonNode productVersion = jsonResponse.get("ProductVersion");
    // ProductName and ProductVersion are required; the exception carries both raw nodes so the log
    // shows which was missing.
    if (productName == null || productVersion == null) {
      LOGGER.error(
          "Error while parsing MDM adapters details. ProductName or ProductVersion is null");
      throw new AdapterDetailsSerializationException(productName, productVersion);
    }
    final AdapterDetails.Builder builder = new AdapterDetails.Builder();
    builder.withProductName(productName.asText());
    builder.withProductVersion(productVersion.asText());
    // The optional Version field becomes the API version.
    Optional.ofNullable(jsonResponse.get("Version"))
        .ifPresent(apiNode -> builder.withApiVersion(apiNode.asText()));
    return builder;
  }

  private HttpHeaders getHttpHeaders(MdmAdapterAttributes mdmAdapterAttributes, Locale locale,
      String dataToBeSigned) {
    List<MediaType> mediaTypes = new ArrayList<>();
    mediaTypes.add(MediaType.APPLICATION_JSON);
    // Default headers: plain JSON for both Content-Type and Accept.
    return getHttpHeaders(mdmAdapterAttributes, locale, dataToBeSigned,
        MediaType.APPLICATION_JSON, mediaTypes);
  }

  private HttpHeaders getHttpHeaders(MdmAdapterAttributes mdmAdapterAttributes, Locale locale,
      String dataToBeSigned, MediaType contentType, List<MediaType> acceptTypes) {
    final HttpHeaders httpHeaders = new HttpHeaders();
    // The signature input is a relative path, usually without query string; callers pass the same
    // filled path they put into the URL, or a fixed prefix of it.
    httpHeaders.set("Authorization", mdmAdapterAttributes.getApiAuthHeaderValue(dataToBeSigned));
    httpHeaders.setAccept(acceptTypes);
    httpHeaders.setContentType(contentType);
    if (Objects.nonNull(locale)) {
      // Send locale of the end user, returned response will be localized
      httpHeaders.set("Accept-Language", locale.toLanguageTag());
    }
    // The tenant code header is sent on every request built here.
    httpHeaders.set("aw-tenant-code", mdmAdapterAttributes.getApiKey());

    return httpHeaders;
  }

  // Same parts as getHttpHeaders, but with Accept and Content-Type both set to
  // application/json;version=2, which registration v2 and the enrollment user switch send.
  private HttpHeaders getHttpHeadersForDeviceRegistrationV2(
      MdmAdapterAttributes mdmAdapterAttributes, Locale locale, String dataToBeSigned) {

    final HttpHeaders httpHeaders = new HttpHeaders();

    httpHeaders.set(
        "Authorization",
        mdmAdapterAttributes.getApiAuthHeaderValue(dataToBeSigned));

    List<MediaType> mediaTypes = new ArrayList<>();
    mediaTypes.add(MediaType.valueOf("application/json;version=2"));
    httpHeaders.setAccept(mediaTypes);
    httpHeaders.setContentType(MediaType.valueOf("application/json;version=2"));

    if (Objects.nonNull(locale)) {
      // Send locale of the end user, returned response will be localized
      httpHeaders.set("Accept-Language", locale.toLanguageTag());
    }
    httpHeaders.set("aw-tenant-code", mdmAdapterAttributes.getApiKey());

    return httpHeaders;
  }

  // Escapes first and converts newlines second, so the line-break markup added by the second step
  // is not itself escaped.
  private String formatDescriptionToHtml(String description) {
    final String escapedHtmlCharsDescription = HtmlUtils.escapeHtmlCharacters(description);
    return HtmlUtils.replaceNewLinesToHtml(escapedHtmlCharsDescription);
  }

  private DeviceRegisterConfirmationDetails populateDeviceRegisterConfirmationDetails(
      JsonNode jsonNode, DevicePlatformDetails devicePlatformDetails) {
    /*
    Retrieving mandatory properties from MDM response
     */
    JsonNode deviceHmacNode = jsonNode.get("deviceHmac");
    JsonNode groupIdNode = jsonNode.get("groupId");
    JsonNode authenticationGroupNode = jsonNode.get("authenticationGroup");
    JsonNode deviceServicesUrlNode = jsonNode.get("deviceServicesUrl");

    // First check: all four fields must exist in the reply.
    if (deviceHmacNode == null
        || groupIdNode == null
        || authenticationGroupNode == null
        || deviceServicesUrlNode == null) {
      throw new DeviceRegisterConfirmationDetailsMissingException(
          devicePlatformDetails.getDeviceUdid(),
          deviceHmacNode,
          groupIdNode,
          authenticationGroupNode,
          deviceServicesUrlNode);
    }

    // asText(null) gives null for an explicit JSON null, so the second check catches null and
    // blank values that passed the presence test.
    String deviceHmac = jsonNode.get("deviceHmac").asText(null);
    String groupId = jsonNode.get("groupId").asText(null);
    String authenticationGroup = jsonNode.get("authenticationGroup").asText(null);
    String deviceServicesUrl = jsonNode.get("deviceServicesUrl").asText(null);

    if (!StringUtils.hasText(deviceHmac)
        || !StringUtils.hasText(groupId)
        || !StringUtils.hasText(authenticationGroup)
        || !StringUtils.hasText(deviceServicesUrl)) {
      throw new DeviceRegisterConfirmationDetailsMissingException(
          devicePlatformDetails.getDeviceUdid(),
          deviceHmac,
          groupId,
          authenticationGroup,
          deviceServicesUrl);
    }

    /*
    Populating DeviceRegisterConfirmationDetails with the mandatory properties
     */
    return new DeviceRegisterConfirmationDetails(
            deviceHmac, groupId, deviceServicesUrl, authenticationGroup, deviceServicesUrl);
  }

  // The with* helpers add a key only when the value has text and return the same map, so they can
  // be chained with Function.andThen.
  private Map<String, Object> withDeviceOemInfo(
      final Map<String, Object> requestJsonMap, final DevicePlatformDetails devicePlatformDetails) {
    if (StringUtils.hasText(devicePlatformDetails.getDeviceOemInfo())) {
      requestJsonMap.put("deviceOemInfo", devicePlatformDetails.getDeviceOemInfo());
    }
    return requestJsonMap;
  }

  private Map<String, Object> withDeviceModelIdentifier(
      final Map<String, Object> requestJsonMap, final DevicePlatformDetails devicePlatformDetails) {
    if (StringUtils.hasText(devicePlatformDetails.getDeviceModelIdentifier())) {
      requestJsonMap.put("deviceModelIdentifier", devicePlatformDetails.getDeviceModelIdentifier());
    }
    return requestJsonMap;
  }

  private Map<String, Object> withGroupId(
      final Map<String, Object> requestJsonMap, final DeviceRegisterDetails deviceRegisterDetails) {
    if (StringUtils.hasText(deviceRegisterDetails.getGroupId())) {
      requestJsonMap.put("groupId", deviceRegisterDetails.getGroupId());
    }
    return requestJsonMap;
  }

  private Map<String, Object> withParentGroupId(
      final Map<String, Object> requestJsonMap, final DeviceRegisterDetails deviceRegisterDetails) {
    if (StringUtils.hasText(deviceRegisterDetails.getParentGroupId())) {
      // The parent group id is sent under domainGroupId.
      requestJsonMap.put("domainGroupId", deviceRegisterDetails.getParentGroupId());
    }
    return requestJsonMap;
  }

  // Returns null when the device is neither container-managed nor MDM-enrolled, so the builder
  // gets a null device info in that case.
  private DeviceInfo getDeviceInfoBasedOnDeviceMgmt(DeviceMgmtDetails deviceMgmtDetails) {
    if (deviceMgmtDetails.isContainerManaged(deviceMgmtDetails.getDeviceMgmtType())) {
      return new DeviceInfo(DeviceStatus.MDM_DEVICE_CONTAINER_ENROLLED);
    }
    if (deviceMgmtDetails.isDeviceMdmEnrolled()) {
      return new DeviceInfo(DeviceStatus.MDM_DEVICE_FULLY_ENROLLED);
    }
    return null;
  }

  private List<AdapterAppDetailsWrapper> processEntitlementAndProfileCalls(
      final AdapterAppDetailsListWrapper.Builder adapterAppDetailsBuilder,
      final List<AdapterAppDetailsWrapper> mdmEntitlements,
      EntitlementsArrayNodeWrapper entitlementsArrayNodeWrapper,
      final UserContext userContext,
      final DeviceMgmtDetails deviceMgmtDetails,
      final MdmAdapterAttributes mdmAdapterAttributes) {
    // ENTITLEMENT wrappers are mapped directly. A PROFILE wrapper with FALLOUT on goes to
    // processProfileCall, which makes its own profile request; any other case returns the list
    // unchanged.
    if (entitlementsArrayNodeWrapper.getType() == EntitlementType.ENTITLEMENT) {
      return processEntitlementCall(
          adapterAppDetailsBuilder,
          entitlementsArrayNodeWrapper,
          mdmEntitlements,
          userContext,
          deviceMgmtDetails);
    } else if (entitlementsArrayNodeWrapper.getType() == EntitlementType.PROFILE
        && checkIsFallout().test(userContext)) {
      return processProfileCall(
          adapterAppDetailsBuilder,
          mdmAdapterAttributes,
          mdmEntitlements,
          userContext,
          deviceMgmtDetails);
    }
    return mdmEntitlements;
  }

  // Collects appId.Value of every entitlement whose type is "Public", ignoring case; each
  // entitlement must carry type and appId.Value.
  private Set<String> getPublicTypeApps(
      final EntitlementsArrayNodeWrapper entitlementsArrayNodeWrapper) {
    final Set<String> publicTypeApps = new HashSet<>();
    entitlementsArrayNodeWrapper
        .getEntitlements()
        .forEach(
            ent -> {
              final String type = ent.get("type").asText();
              if ("Public".equalsIgnoreCase(type)) {
                final String appId = ent.get("appId").get("Value").asText();
                publicTypeApps.add(appId);
              }
            });
    return publicTypeApps;
  }


    /**
     * Checks whether the bundle id belongs to a Workspace One app, either a built-in one
     * or one of the configured custom bundle ids.
     */
    @VisibleForTesting
    boolean isWorkspaceOneNativeApp(final String bundleId) {

        // The built-in set is checked first; the custom set counts only after initialize has
        // filled it.
        return WORKSPACE_ONE_APP_BUNDLE_IDS.contains(bundleId) ||
                (customWorkspaceOneAppBundleIds != null && customWorkspaceOneAppBundleIds.contains(bundleId));
    }


    // Used by checkHasVpnAdapterAppId to accept only VPN dependencies on the tunnel bundle id.
    @VisibleForTesting
    boolean isVMwareTunnelApp(final String bundleId) {

        return VMWARE_TUNNEL_BUNDLE_IDS.contains(bundleId);
    }


    private List<AdapterAppDetailsWrapper> processEntitlementCall(AdapterAppDetailsListWrapper.Builder adapterAppDetailsBuilder,
                                                                  EntitlementsArrayNodeWrapper entitlementsArrayNodeWrapper,
                                                                  List<AdapterAppDetailsWrapper> mdmEntitlements,
                                                                  UserContext userContext, DeviceMgmtDetails deviceMgmtDetails) {
        // Loaded entitlements are mapped one by one, and those with an unknown subtype are logged
        // and skipped. Kept ones are recorded in a map from adapter app id to app id, which is
        // used afterwards to link VPN dependencies.
        if (entitlementsArrayNodeWrapper.areAllEntitlementsLoaded()) {
            final Map<String, String> mdmAppIdsToGbAppIds = new HashMap<>();
            final Set<String> publicTypeApps = getPublicTypeApps(entitlementsArrayNodeWrapper);
            entitlementsArrayNodeWrapper.getEntitlements().forEach(entitlement -> {
                String subType = entitlement.get("type").asText();
                AppSubType appSubType = AppSubType.getAppSubType(subType);
                if (Objects.nonNull(appSubType)) {
                    AdapterAppDetailsWrapper userEntitlement = mdmToGreenbox(entitlement, deviceMgmtDetails, publicTypeApps, userContext);
                    // Items with the WEB subtype are flagged so later steps can treat them as MDM
                    // web apps.
                    if (appSubType == AppSubType.WEB) {
                        userEntitlement.setMdmWebApp(true);
                    }

                    // The Workspace One app is left out when the request comes from a native client other than Hub.
                    String bundleId = userEntitlement.getUserAppDetailsWrapper().getAppAdditionalInfo().getBundleId();
                    if (UserAgentResolver.isNativeApp(userContext.getUserAgent()) && !userContext.isHubApp() &&
                            isWorkspaceOneNativeApp(bundleId)) {
                        LOGGER.debug("Skipping the addition of Workspace One App with bundle id {}", bundleId);
                    } else {
                        mdmEntitlements.add(userEntitlement);
                        mdmAppIdsToGbAppIds.put(userEntitlement.getAppOrdering().getAppKey().getAdapterAppId(), userEntitlement.getAppOrdering().getAppKey().getAppId());
                    }
                } else {
                    String entitlementName = entitlement.get("name").asText();
                    LOGGER.warn("Unsupported application sub type {} for entitlement {}", subType, entitlementName);
                }
            });

            // Set before the empty check, so an empty but fully loaded list still reports all
            // entitlements as loaded.
            adapterAppDetailsBuilder.withAreAllEntitlementsLoaded(true);

            // A loaded but empty result is reported as a configuration error rather than as a
            // normal empty catalog.
            if (mdmEntitlements.isEmpty()) {
                adapterAppDetailsBuilder.withDeviceInfo(new DeviceInfo(DeviceStatus.MDM_DEVICE_CONF_ERROR));
            } else {
                adapterAppDetailsBuilder.withDeviceInfo(getDeviceInfoBasedOnDeviceMgmt(deviceMgmtDetails));

                // Links VPN dependencies: an entitlement whose VPN dependency is the tunnel app,
                // and whose dependency id is also in this list, gets that app's catalog id as
                // vpnAppId. Example: app A needs adapter id "77", and entitlement 77 was kept with
                // app id X, so A gets X.
                mdmEntitlements.stream()
                        .filter(checkHasVpnAdapterAppId())
                        .filter(checkVpnAppPresentInGb(mdmAppIdsToGbAppIds))
                        .forEach(entitlement -> setVpnAppId(entitlement, mdmAppIdsToGbAppIds));
            }
        } else {
            // Not loaded: the status recognised from the error is shown, or MDM_DEVICE_CONF_ERROR
            // when the failure was not recognised.
            adapterAppDetailsBuilder.withAreAllEntitlementsLoaded(false);
            if (entitlementsArrayNodeWrapper.getDeviceStatus() == null) {
                adapterAppDetailsBuilder.withDeviceInfo(new DeviceInfo(DeviceStatus.MDM_DEVICE_CONF_ERROR));
            } else {
                adapterAppDetailsBuilder.withDeviceInfo(new DeviceInfo(entitlementsArrayNodeWrapper.getDeviceStatus()));
            }
        }
        return mdmEntitlements;
    }

    private Predicate<AdapterAppDetailsWrapper> checkHasVpnAdapterAppId() {
        // Both a VPN adapter id and the tunnel bundle id are required before the lookup in the id
        // map is attempted.
        return adapterAppDetailsWrapper -> Objects.nonNull(adapterAppDetailsWrapper.getUserAppDetailsWrapper().getAppAdditionalInfo().getVpnAdapterAppId()) &&
                isVMwareTunnelApp(adapterAppDetailsWrapper.getUserAppDetailsWrapper().getAppAdditionalInfo().getVpnAppBundleId());
    }

    private Predicate<AdapterAppDetailsWrapper> checkVpnAppPresentInGb(Map<String, String> mdmAppIdsToGbAppIds) {
        // Keeps only dependencies whose app is itself in the final list, so vpnAppId never points
        // to an app the user cannot see.
        return adapterAppDetailsWrapper -> mdmAppIdsToGbAppIds.containsKey(adapterAppDetailsWrapper.getUserAppDetailsWrapper().getAppAdditionalInfo().getVpnAdapterAppId());
    }

    private void setVpnAppId(AdapterAppDetailsWrapper adapterAppDetailsWrapper, Map<String, String> mdmAppIdsToGbAppIds) {
        adapterAppDetailsWrapper.getUserAppDetailsWrapper().getAppAdditionalInfo().setVpnAppId(mdmAppIdsToGbAppIds.get(adapterAppDetailsWrapper.getUserAppDetailsWrapper().getAppAdditionalInfo().getVpnAdapterAppId()));
    }

    private List<AdapterAppDetailsWrapper> processProfileCall(AdapterAppDetailsListWrapper.Builder adapterAppDetailsBuilder,
                                                              MdmAdapterAttributes mdmAdapterAttributes,
                                                              List<AdapterAppDetailsWrapper> mdmEntitlements,
                                                              UserContext userContext, DeviceMgmtDetails deviceMgmtDetails) {
        // Makes a new profile request rather than using the wrapper given to
        // processEntitlementAndProfileCalls, and maps only the first profile.
        EntitlementsArrayNodeWrapper profiles = getProfileEntitlements(mdmAdapterAttributes, userContext);
        if (profiles.areAllEntitlementsLoaded()) {
            if (profiles.getEntitlements().size() > 0) {
                AdapterAppDetailsWrapper userEntitlement = mdmProfileToGreenbox(profiles.getEntitlements().get(0), deviceMgmtDetails);
                mdmEntitlements.add(userEntitlement);
            }
            adapterAppDetailsBuilder.withAreAllProfilesLoaded(true);
        } else {
            adapterAppDetailsBuilder.withAreAllProfilesLoaded(false);
        }
        return mdmEntitlements;
    }

    private AppDetails retrieveAppDetails(AdapterAttributes adapterAttributes, UserContext userContext, AppKey appKey) {

        final MdmAdapterAttributes mdmAdapterAttributes = typecastMdmAdapterAttributes(adapterAttributes);
        final String deviceApiRelativeUri;
        // From 8.3 the details path ends at the device type; older servers need the "/appDetails"
        // suffix. Each path is also the signed data.
        if (mdmAdapterAttributes.isMdmVersionEqualOrAboveVersion("8.3")) {
            deviceApiRelativeUri = getAppDetailsUriPart("/API/mam/apps/{deviceId}/{appId}/{appType}/{deviceType}", userContext, appKey);
        } else {
            deviceApiRelativeUri = getAppDetailsUriPart("/API/mam/apps/{deviceId}/{appId}/{appType}/{deviceType}/appDetails", userContext, appKey);
        }
        final String finalUrl = constructFinalUrl(mdmAdapterAttributes.getUrl(), deviceApiRelativeUri);
        final HttpHeaders httpHeaders = getHttpHeaders(mdmAdapterAttributes, userContext.getLocale(), deviceApiRelativeUri);
        final HttpRequestData requestData = new HttpRequestData(finalUrl, HttpMethod.GET, httpHeaders, null);

        final ResponseEntity<JsonNode> responseEntity = restHttpClient.executeRequestSync(requestData, JsonNode.class);
        if (responseEntity.getStatusCode().is2xxSuccessful()) {
            // The details sit under appDetails; a non-2xx reply returns null instead of throwing.
            return mdmAppDetailsToGreenboxAppDetails(responseEntity.getBody().get("appDetails"), appKey, userContext);
        } else {
            return null;
        }
    }

    private AppDetails retrieveProfileDetails(AdapterAttributes adapterAttributes, UserContext userContext, AppKey appKey) {
        final MdmAdapterAttributes mdmAdapterAttributes = typecastMdmAdapterAttributes(adapterAttributes);
        final String deviceApiRelativeUri = getWebAppDetailsUriPart("/api/mdm/profiles/{appId}", appKey);
        final String finalUrl = constructFinalUrl(mdmAdapterAttributes.getUrl(), deviceApiRelativeUri);
        // Default headers are built first, then Accept is replaced with version=2 while
        // Content-Type stays plain JSON.
        final HttpHeaders httpHeaders = getHttpHeaders(mdmAdapterAttributes, userContext.getLocale(), deviceApiRelativeUri);

        List<MediaType> mediaTypes = new ArrayList<>();
        mediaTypes.add(MediaType.valueOf("application/json;version=2"));
        httpHeaders.setAccept(mediaTypes);

        final HttpRequestData requestData = new HttpRequestData(finalUrl, HttpMethod.GET, httpHeaders, null);

        final ResponseEntity<JsonNode> responseEntity = restHttpClient.executeRequestSync(requestData, JsonNode.class);
        if (responseEntity.getStatusCode().is2xxSuccessful()) {

            AppType appType = appKey.getAppType();
            // Web app details come from the General object of the profile reply.
            return mdmWebAppDetailsToGreenboxAppDetails(responseEntity.getBody().get("General"), appType);
        } else {
            return null;
        }
    }

    public MdmDeviceInfo getMdmDeviceInfo(AdapterAttributes adapterAttributes, String deviceUdid, Locale locale) {
        ResponseEntity<JsonNode> responseEntity = getDeviceInformation(adapterAttributes, deviceUdid, locale);
        LOGGER.info("Response : response body - {} , deviceudid {}", responseEntity.getBody(), deviceUdid);

        // Only Id.Value of the device is kept; the path must exist in the body.
        return new MdmDeviceInfo(responseEntity.getBody().get("Id").get("Value").asText());
    }

    // Always uses the search-by-udid URL, whatever the server version, and throws
    // MdmSwitchUserException with the URL, status and body unless a 2xx with a body arrives.
    private ResponseEntity<JsonNode> getDeviceInformation(AdapterAttributes adapterAttributes, String deviceUdid, Locale locale) {
        HttpRequestData requestData = prepareDeviceInfoRequest(adapterAttributes, deviceUdid, locale);
        ResponseEntity<JsonNode> responseEntity = restHttpClient.executeRequestSync(requestData, JsonNode.class);
        if (responseEntity.getStatusCode().is2xxSuccessful()
                && responseEntity.getBody() != null) {
            return responseEntity;
        } else {
            throw new MdmSwitchUserException(getFinalDeviceInfoUrl(typecastMdmAdapterAttributes(adapterAttributes), deviceUdid),
                    responseEntity.getStatusCode(), responseEntity.getBody());
        }
    }

    // Unlike getDeviceInformation, this picks the request by version: query-string search from
    // 8.3, the udid as a path segment before that.
    private HttpRequestData prepareValidDeviceInfoRequest(MdmAdapterAttributes mdmAdapterAttributes, String deviceUdid, Locale locale) {
        if(mdmAdapterAttributes.isMdmVersionEqualOrAboveVersion("8.3")) {
            return prepareDeviceInfoRequest(mdmAdapterAttributes, deviceUdid, locale);
        }
        else {
            return prepareDeviceDetailsForAWLowerThan83(mdmAdapterAttributes, deviceUdid, locale);
        }
    }

    private HttpRequestData prepareDeviceInfoRequest(AdapterAttributes adapterAttributes, String deviceUdid, Locale locale) {
        MdmAdapterAttributes mdmAdapterAttributes = typecastMdmAdapterAttributes(adapterAttributes);
        String finalUrl = getFinalDeviceInfoUrl(mdmAdapterAttributes, deviceUdid);
        // The signature covers "/API/mdm/devices", not the query string that carries the udid.
        HttpHeaders httpHeaders = getHttpHeaders(mdmAdapterAttributes, locale, "/API/mdm/devices");
        return new HttpRequestData(finalUrl, HttpMethod.GET, httpHeaders, null);
    }

    private HttpRequestData prepareDeviceDetailsForAWLowerThan83(MdmAdapterAttributes mdmAdapterAttributes, String deviceUdid, Locale locale) {

        String deviceIdReplacedUri = getDeviceIdReplacedUri("/API/mdm/devices/udid/{deviceId}", deviceUdid);
        HttpHeaders httpHeaders = getHttpHeaders(mdmAdapterAttributes, locale, deviceIdReplacedUri);
        String finalUrl = constructFinalUrl(mdmAdapterAttributes.getUrl(), deviceIdReplacedUri);

         return new HttpRequestData(finalUrl, HttpMethod.GET, httpHeaders, null);
    }

    // Example: udid "U1" gives "/API/mdm/devices?searchby=udid&id=U1", prefixed by the server URL.
    private String getFinalDeviceInfoUrl(MdmAdapterAttributes mdmAdapterAttributes, String deviceUdid) {
        String deviceIdReplacedUri = getDeviceIdReplacedUri("/API/mdm/devices?searchby=udid&id={deviceId}", deviceUdid);

        return constructFinalUrl(mdmAdapterAttributes.getUrl(), deviceIdReplacedUri);
    }


    // Finds the MDM id of a user by name, limited to the group the device belongs to, using a user
    // search and a device lookup.
    public MdmUserInfo getMdmUserInfo(AdapterAttributes adapterAttributes, String userName, Locale locale, String deviceUdid) {

        HttpRequestData requestData = prepareUserInfoRequest(adapterAttributes, userName, locale);
        ResponseEntity<JsonNode> responseEntity = restHttpClient.executeRequestSync(requestData, JsonNode.class);
        LOGGER.debug("Response for user: response body - {} - userName - {}  - deviceudid - {} ", responseEntity.getBody(), userName, deviceUdid);

        // The device lookup runs only after a successful user search; it throws on its own
        // failure.
        if (responseEntity.getStatusCode().is2xxSuccessful() && responseEntity.getBody() != null) {
            ResponseEntity<JsonNode> deviceDetails = getDeviceInformation(adapterAttributes, deviceUdid, locale);
            Optional<MdmUserInfo> userInfo = processResponse(deviceDetails, responseEntity, userName);

            if (userInfo.isPresent()) {
                return userInfo.get();
            }
        }

        // Thrown for a failed user search and also when no user matches the device's group and
        // name.
        throw new MdmSwitchUserException(prepareFinalUrlForUserInfo(typecastMdmAdapterAttributes(adapterAttributes), userName),
                responseEntity.getStatusCode(), responseEntity.getBody());
    }

    private HttpRequestData prepareUserInfoRequest(AdapterAttributes adapterAttributes, String userName, Locale locale) {
        MdmAdapterAttributes mdmAdapterAttributes = typecastMdmAdapterAttributes(adapterAttributes);
        String finalUrl = prepareFinalUrlForUserInfo(mdmAdapterAttributes, userName);
        HttpHeaders httpHeaders = getHttpHeaders(mdmAdapterAttributes, locale, "/api/system/users/search");
        return new HttpRequestData(finalUrl, HttpMethod.GET, httpHeaders, null);
    }

    private String prepareFinalUrlForUserInfo(MdmAdapterAttributes mdmAdapterAttributes, String userName) {
        String usernamedReplacedUri = getUserNameReplacedUri("/api/system/users/search?username={userName}", userName);

        return constructFinalUrl(mdmAdapterAttributes.getUrl(), usernamedReplacedUri);
    }


    private Optional<MdmUserInfo> processResponse(ResponseEntity<JsonNode> deviceDetails, ResponseEntity<JsonNode> userDetails, String userName) {
        MdmUserInfo result = null;
        // The device's LocationGroupId.Name is the group that a user entry's Group must equal
        // exactly.
        String group = deviceDetails.getBody().get("LocationGroupId").get("Name").asText();
        Iterable<JsonNode> iterable = () -> userDetails.getBody().get("Users").iterator();

        // Both group and user name must match exactly, including case. findFirst on the parallel
        // stream still returns the first match in array order.
        Optional<JsonNode> currentUserNode =
                StreamSupport.stream(iterable.spliterator(), true)
                        .filter(userNode -> checkForMatch(group, userNode.get("Group").asText())
                                && checkForMatch(userNode.get("UserName").asText(), userName))
                        .findFirst();

        // A match without a non-empty Id gives an empty result.
        if (currentUserNode.isPresent() && !ObjectUtils.isEmpty(currentUserNode.get().get("Id"))) {
            result = new MdmUserInfo(currentUserNode.get().get("Id").get("Value").asText());
        }

        return Optional.ofNullable(result);
    }

    /**
     * Plain case-sensitive equality; value must be non-null.
     */
    private boolean checkForMatch(String value, String other) {
        // Throws NullPointerException when value is null.
        return value.equals(other);
    }

    // Moves a device from a staging user to the enrollment user with a bodiless PATCH using v2
    // headers, and throws MdmSwitchUserException on any non-2xx reply.
    public void switchStagingUserToEnrollmentUser(AdapterAttributes adapterAttributes, Locale locale,
                                                  String deviceId, String userId) {
        MdmAdapterAttributes mdmAdapterAttributes = typecastMdmAdapterAttributes(adapterAttributes);
        Map<String, String> keyValuePairs = new HashMap<>();
        keyValuePairs.put("deviceId",deviceId);
        keyValuePairs.put("userId",userId);

        // Example: device "5" and user "9" give "/api/mdm/devices/5/enrollmentuser/9", which is
        // also the signed data.
        String keysReplacedUri = getKeysReplacedUri("/api/mdm/devices/{deviceId}/enrollmentuser/{userId}", keyValuePairs);

        String finalUrl = constructFinalUrl(mdmAdapterAttributes.getUrl(), keysReplacedUri);


        HttpHeaders httpHeaders = getHttpHeadersForDeviceRegistrationV2(mdmAdapterAttributes, locale, keysReplacedUri);

        HttpRequestData requestData = new HttpRequestData(finalUrl, HttpMethod.PATCH, httpHeaders, null);
        ResponseEntity<JsonNode> responseEntity = restHttpClient.executeRequestSyncAndGetErrorBody(requestData, JsonNode.class);
        if(responseEntity.getStatusCode().is2xxSuccessful()) {
            LOGGER.info("Change user call made successfully for device id {} and user id {}" , deviceId, userId);
        }
        else {
            LOGGER.error("Change user call failed for device id {} and user id {}." , deviceId, userId);
            throw new MdmSwitchUserException(finalUrl, responseEntity.getStatusCode(), responseEntity.getBody());
        }

    }

    /**
     * Call MDM interface with given MDM deviceUdid and get the details
     * for this MDM deviceUdid
     *
     * @param adapterAttributes - MDM connection and authentication details
     * @param deviceUdid        - udid of the MDM enrolled device
     * @param locale            - locale of the request
     * @return MdmDeviceDetails is the details of deviceUdid
     */
    public Optional<MdmDeviceDetails> getMdmDeviceDetails(AdapterAttributes adapterAttributes, String deviceUdid,
                                                          Locale locale) {
        // Attributes, udid and locale must all be non-null; here a null locale is rejected rather
        // than omitted from the headers.
        Preconditions.checkArgument(Objects.nonNull(adapterAttributes), "MDM Adapter attributes are null.");
        Preconditions.checkArgument(Objects.nonNull(deviceUdid), "MDM deviceUdid is null.");
        Preconditions.checkArgument(Objects.nonNull(locale), "Locale is null.");
        MdmAdapterAttributes mdmAdapterAttributes = typecastMdmAdapterAttributes(adapterAttributes);

        // The request shape follows the server version (see prepareValidDeviceInfoRequest).
        HttpRequestData requestData = prepareValidDeviceInfoRequest(mdmAdapterAttributes, deviceUdid, locale);
        ResponseEntity<JsonNode> responseEntity = restHttpClient.executeRequestSyncAndGetErrorBody(requestData,
                JsonNode.class);

        Optional<MdmDeviceDetails> mdmDeviceDetails;
        if (responseEntity.getStatusCode().is2xxSuccessful()) {
            // Follows LocationGroupId.Id.Value; a body, step or value that is missing gives an
            // empty Optional instead of an error.
            Optional<String> mdmGroupId = Optional.ofNullable(responseEntity.getBody()).map(response ->
                    response.get("LocationGroupId")).map(locationGroupId -> locationGroupId.get("Id"))
                    .map(id -> id.get("Value")).map(JsonNode::asText);

            LOGGER.info("Response for MDM device group id for MDM enrolled device - device udid: {}, status: {}, body: {}",
                    deviceUdid, responseEntity.getStatusCode(), responseEntity.getBody());
            // Non-2xx replies are logged and turned into an empty Optional, so callers cannot tell
            // a failure from a device without a group.
            mdmDeviceDetails = mdmGroupId.map(groupId -> new MdmDeviceDetails(mdmGroupId.get()));
        } else {
            LOGGER.info("Got error while getting MDM device details for MDM enrolled device - device udid: {}, status: {}, body: {}",
                    deviceUdid, responseEntity.getStatusCode(), responseEntity.getBody());
            mdmDeviceDetails = Optional.empty();
        }
        return mdmDeviceDetails;
    }

    // Maps a location group id to its group id through the groups endpoint; a non-2xx reply or a
    // reply without GroupId throws MdmEnrolledDeviceOgException.
    public String getGroupId(AdapterAttributes adapterAttributes, String locationGroupId,
                             Locale locale) {
        Preconditions.checkArgument(Objects.nonNull(adapterAttributes), "MDM Adapter attributes are null.");
        Preconditions.checkArgument(Objects.nonNull(locationGroupId), "MDM deviceUdid is null.");
        Preconditions.checkArgument(Objects.nonNull(locale), "Locale is null.");
        MdmAdapterAttributes mdmAdapterAttributes = typecastMdmAdapterAttributes(adapterAttributes);

        final String lgIdReplacedUri = UrlUtils.replaceUriTemplateParams("/api/system/groups/{locationGroupId}",
                "locationGroupId", locationGroupId);
        final String finalUrl = adapterAttributes.getUrl() + lgIdReplacedUri;
        final HttpHeaders headers = getHttpHeaders(mdmAdapterAttributes, locale, lgIdReplacedUri);

        HttpRequestData requestData = new HttpRequestData(finalUrl, HttpMethod.GET, headers, null);
        ResponseEntity<JsonNode> responseEntity = restHttpClient.executeRequestSync(requestData,
                JsonNode.class);
        if (responseEntity.getStatusCode().is2xxSuccessful()) {
            Optional<String> groupIDOptional = Optional.ofNullable(responseEntity.getBody()).map(response ->
                    response.get("GroupId")).map(JsonNode::asText);
            LOGGER.info("Response for MDM device group id for MDM enrolled device - locationGroupID: {}, status: {}, body: {}",
                    locationGroupId, responseEntity.getStatusCode(), responseEntity.getBody());
            return groupIDOptional
                    .orElseThrow(() -> new MdmEnrolledDeviceOgException(locationGroupId, responseEntity.getStatusCode(),
                            responseEntity.getBody()));
        } else {
            LOGGER.info("MDM adapter returned error status code {} for {} with response body is {}",
                    responseEntity.getStatusCode(), finalUrl, responseEntity.getBody());
            throw new MdmEnrolledDeviceOgException(locationGroupId, responseEntity.getStatusCode(),
                    responseEntity.getBody());
        }
    }

    // Finds the device services URL of the configured organisation group; with no group
    // configured, the uuid is null and the unfiltered site URL endpoint is called.
    public String getMdmDeviceServicesUrl(AdapterAttributes adapterAttributes) {
        MdmAdapterAttributes mdmAdapterAttributes = validateAndGetMdmAdapterAttributes(adapterAttributes);
        String groupUuid = getGroupUuidById(adapterAttributes);
        return getSiteUrlsResponse(mdmAdapterAttributes, groupUuid).getDeviceserviceUrl();
    }

    @Override
    public String getMdmConsoleUrl(AdapterAttributes adapterAttributes, String groupUuid) {
        // A blank uuid is rejected here, so this always asks for a specific group's console URL.
        Preconditions.checkArgument(StringUtils.hasText(groupUuid), "Group Uuid cannot be null.");

        MdmAdapterAttributes mdmAdapterAttributes = validateAndGetMdmAdapterAttributes(adapterAttributes);
        return getSiteUrlsResponse(mdmAdapterAttributes, groupUuid).getConsoleUrl();
    }

    // Verifies a one-time device token with the MDM: a 2xx whose status is "Authorized" gives
    // true, a 2xx with other or missing data gives false, and other statuses throw.
    public boolean isOneTimeAccessTokenValid(AdapterAttributes adapterAttributes, String deviceUdid, String token) {
        Preconditions.checkArgument(Objects.nonNull(adapterAttributes), "MDM Adapter attributes are null.");
        Preconditions.checkArgument(StringUtils.hasText(deviceUdid), "MDM device udid is null or empty.");
        Preconditions.checkArgument(StringUtils.hasText(token), "One time access token is null or empty.");

        MdmAdapterAttributes mdmAdapterAttributes = typecastMdmAdapterAttributes(adapterAttributes);

        final String finalUrl = mdmAdapterAttributes.getUrl()
                + "/api/system/authorizationtokens/action/verify?tokenType=DeviceOta";

        final HttpHeaders httpHeaders = new HttpHeaders();
        // Signed over the verify path without the tokenType query.
        httpHeaders.set("Authorization",
                mdmAdapterAttributes.getApiAuthHeaderValue("/api/system/authorizationtokens/action/verify"));
        httpHeaders.set("aw-tenant-code", mdmAdapterAttributes.getApiKey());
        httpHeaders.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
        httpHeaders.setContentType(MediaType.APPLICATION_JSON);

        HashMap<String, String> requestJsonMap = new HashMap<>();
        // Body example: {"udid":"U1","token":"T1"}.
        requestJsonMap.put("udid", deviceUdid);
        requestJsonMap.put("token", token);

        final HttpRequestData requestData = new HttpRequestData(finalUrl, HttpMethod.POST, httpHeaders,
                JsonUtils.getJsonAsStream(JsonUtils.convertToJson(requestJsonMap)));

        ResponseEntity<JsonNode> responseEntity = restHttpClient.executeRequestSync(requestData, JsonNode.class);

        HttpStatus responseStatus = responseEntity.getStatusCode();
        if (responseStatus.is2xxSuccessful()) {
            boolean isTokenValid = false;
            JsonNode body = responseEntity.getBody();

            if (Objects.isNull(body)) {
                LOGGER.error("Unable to authenticate the device with OTA {} ", deviceUdid);
            } else {
                LOGGER.info(body.toString());
                String status = Optional.ofNullable(body.get("status")).map(JsonNode::asText)
                        .orElse("NotAuthorized");
                isTokenValid = "Authorized".equals(status);
            }
            return isTokenValid;
        }

        // Non-2xx statuses are mapped to exception types by prepareException.
        throw prepareException(responseEntity.getStatusCode().value());
    }

    // 401 means unauthorized, 403 access denied, 404 not found and 400 invalid request; any other
    // code, including 5xx, counts as an invalid server response.
    private LocalizationParamValueException prepareException(int httpStatusCode) {
        if (httpStatusCode == HttpStatus.UNAUTHORIZED.value()) {
            return new UnauthorizedAccessException();
        }
        if (httpStatusCode == HttpStatus.FORBIDDEN.value()) {
            return new AccessDeniedException();
        }
        if (httpStatusCode == HttpStatus.NOT_FOUND.value()) {
            return new ResourceNotFoundException();
        }
        if (httpStatusCode == HttpStatus.BAD_REQUEST.value()) {
            return new InvalidRequestException();
        }
        return new InvalidServerResponseException();
    }

    // Checks that the attributes are present, are MDM attributes and have a non-blank server URL;
    // each failure is IllegalArgumentException.
    private void validateAwConfiguration(AdapterAttributes adapterAttributes) {
        Preconditions.checkArgument(Objects.nonNull(adapterAttributes), "MDM Adapter attributes cannot be null.");
        Preconditions.checkArgument(adapterAttributes instanceof MdmAdapterAttributes,
                "Mdm adapter attributes are not available.");
        MdmAdapterAttributes mdmAdapterAttributes = (MdmAdapterAttributes) adapterAttributes;
        Preconditions.checkArgument(StringUtils.hasText(mdmAdapterAttributes.getUrl()),
                "API Server URL cannot be blank.");
    }

    @Override
    @Nullable
    public String getGroupUuidById(AdapterAttributes adapterAttributes) {
        validateAwConfiguration(adapterAttributes);
        MdmAdapterAttributes mdmAdapterAttributes = typecastMdmAdapterAttributes(adapterAttributes);
        // With no organisation group id configured this returns null without making a request.
        return getGroupAttribute(mdmAdapterAttributes, "Uuid");
    }

    @Nullable
    private String getGroupAttribute(MdmAdapterAttributes mdmAdapterAttributes, String groupAttributeName) {
        // An empty organisation group id means no lookup is possible, so null is returned; callers
        // treat that as "no group".
        if (ObjectUtils.isEmpty(mdmAdapterAttributes.getOrganizationGroupId())) {
            return null;
        }
        HttpRequestData request = prepareGroupSearchRequest(mdmAdapterAttributes);
        ResponseEntity<JsonNode> responseEntity = restHttpClient.executeRequestSync(request, JsonNode.class);
        return processGroupSearchResults(responseEntity, mdmAdapterAttributes.getOrganizationGroupId(),
                request.getUri().toString(), groupAttributeName);
    }

    @Override
    @Nullable
    public String getLocationGroupId(AdapterAttributes adapterAttributes) {
        validateAwConfiguration(adapterAttributes);
        MdmAdapterAttributes mdmAdapterAttributes = typecastMdmAdapterAttributes(adapterAttributes);
        // A null group id is rejected, but an empty one passes and yields null from
        // getGroupAttribute.
        Preconditions.checkArgument(Objects.nonNull(mdmAdapterAttributes.getOrganizationGroupId()),
                "GroupId cannot be null.");
        return getGroupAttribute(mdmAdapterAttributes, "Id");
    }

    private HttpRequestData prepareGroupSearchRequest(MdmAdapterAttributes adapterAttributes) {
        // Example: group id "Corp1" gives "/api/system/groups/search?groupId=Corp1"; the signature
        // covers only the path.
        final String groupIdReplacedUri = UrlUtils.replaceUriTemplateParams("/api/system/groups/search?groupId={groupId}",
                "groupId", adapterAttributes.getOrganizationGroupId());
        final String finalUrl = adapterAttributes.getUrl() + groupIdReplacedUri;

        final HttpHeaders headers = getHttpHeadersForVersion2Apis(adapterAttributes, "/api/system/groups/search");
        return new HttpRequestData(finalUrl, HttpMethod.GET, headers, null);
    }

    private HttpHeaders getHttpHeadersForVersion2Apis(MdmAdapterAttributes mdmAdapterAttributes, String dataToBeSigned) {
        List<MediaType> acceptTypes = new ArrayList<>();
        acceptTypes.add(MediaType.valueOf("application/json;version=2"));
        MediaType contentType = MediaType.valueOf("application/json;version=2");
        // These calls send the default locale from Messages, not a user locale.
        return getHttpHeaders(mdmAdapterAttributes, Messages.DEFAULT_LOCALE, dataToBeSigned, contentType, acceptTypes);
    }


    // A 2xx reply goes on to extraction; anything else is logged and becomes InvalidGroupException
    // for the group id.
    private String processGroupSearchResults(ResponseEntity<JsonNode> responseEntity, String groupId, String requestUrl,
                                             String groupAttributeName) {
        if (responseEntity.getStatusCode().is2xxSuccessful()) {
            LOGGER.info("Response to MDM group search API to find UUID or location group Id of an OG - groupId: {}, response status code: {}, response: {}",
                    groupId, responseEntity.getStatusCode(), responseEntity.getBody());
            return extractLocationGroupIdOrUuidFromResponse(responseEntity, groupId, requestUrl, groupAttributeName);
        }
        LOGGER.error("Could not determine UUID or location group Id of the OG as MDM returned error status code {} for URL {} with response body is {}",
                responseEntity.getStatusCode(), requestUrl, responseEntity.getBody());
        throw new InvalidGroupException(groupId);
    }

    private String extractLocationGroupIdOrUuidFromResponse(ResponseEntity<JsonNode> responseEntity, String groupId,
                                                            String requestUrl, String groupAttributeName) {
        LOGGER.info("OG groups search query response summary: Request url: {}, status code: {}, response body: {}",
                requestUrl, responseEntity.getStatusCode(), responseEntity.getBody());
        // Exactly one organisation group must match, and the requested attribute must be non-blank
        // text; zero or two matches, or an empty value, give InvalidGroupException.
        return Optional.ofNullable(responseEntity.getBody())
                .map(response -> response.get("OrganizationGroups"))
                .filter(organizationGroups -> organizationGroups.size() == 1)
                .map(organizationGroups -> organizationGroups.get(0))
                .map(organizationGroup -> organizationGroup.get(groupAttributeName))
                .map(JsonNode::asText)
                .filter(StringUtils::hasText)
                .orElseThrow(() -> new InvalidGroupException(groupId));
    }

    // The request URI text is passed on only to appear in error logs.
    private MdmSiteUrls getSiteUrlsResponse(MdmAdapterAttributes mdmAdapterAttributes, String groupUuid) {
        HttpRequestData request = prepareRequestForSiteUrlsCall(mdmAdapterAttributes, groupUuid);
        ResponseEntity<JsonNode> responseEntity = restHttpClient.executeRequestSync(request, JsonNode.class);
        return processSiteUrlsQueryResults(responseEntity, mdmAdapterAttributes, request.getUri().toString());
    }

    private HttpRequestData prepareRequestForSiteUrlsCall(MdmAdapterAttributes mdmAdapterAttributes, String groupUuid) {
        String groupUuidReplacedUri = null;
        // A uuid with text selects the group's site URLs; otherwise the endpoint is called without
        // a filter.
        if (StringUtils.hasText(groupUuid)) {
            groupUuidReplacedUri = UrlUtils.replaceUriTemplateParams(
                    "/api/system/systemcode/siteurls?organizationgroupUuid={groupUuid}", "groupUuid", groupUuid);
        } else {
            groupUuidReplacedUri = "/api/system/systemcode/siteurls";
        }

        final String finalUrl = mdmAdapterAttributes.getUrl() + groupUuidReplacedUri;
        List<MediaType> acceptTypes = new ArrayList<>();
        acceptTypes.add(MediaType.valueOf("application/json;version=1"));
        MediaType contentType = MediaType.valueOf("application/json;version=1");
        // The signature covers the base site URL path even when the uuid query is appended.
        final HttpHeaders headers = getHttpHeaders(mdmAdapterAttributes, Messages.DEFAULT_LOCALE,
                "/api/system/systemcode/siteurls", contentType, acceptTypes);
        return new HttpRequestData(finalUrl, HttpMethod.GET, headers, null);
    }

    private MdmSiteUrls processSiteUrlsQueryResults(ResponseEntity<JsonNode> responseEntity,
                                                    MdmAdapterAttributes mdmAdapterAttributes, String requestUrl) {
        String apiServerUrl = mdmAdapterAttributes.getUrl();
        String groupId = mdmAdapterAttributes.getOrganizationGroupId();
        // A 2xx with a body is deserialised into MdmSiteUrls; a body that does not fit becomes
        // SiteUrlsNotFoundException with the cause.
        if (responseEntity.getStatusCode().is2xxSuccessful() && Objects.nonNull(responseEntity.getBody())) {

            LOGGER.info("Response for MDM API to find Site URLs - groupId: {}, apiServerUrl: {}, body: {}, response status code: {}",
                    groupId, apiServerUrl, responseEntity.getBody(), responseEntity.getStatusCode());
            try {
                return JsonUtils.convertFromJson(responseEntity.getBody().toString(), MdmSiteUrls.class);
            } catch (SerializerException ex) {
                LOGGER.error("Could not process Site URLs response due to exception : ", ex);
                throw new SiteUrlsNotFoundException(ex, apiServerUrl, groupId);
            }
        } else {
            // 403 gets its own exception so callers can tell missing API rights apart from missing
            // data.
            if (responseEntity.getStatusCode() == HttpStatus.FORBIDDEN) {
                LOGGER.error("Could not determine site URLs as MDM adapter returned error status code {} for URL {} with response body is {}",
                        responseEntity.getStatusCode(), requestUrl, responseEntity.getBody());
                throw new MdmApiForbiddenException();
            }
            LOGGER.error("Could not determine site URLs as MDM adapter returned error status code {} for URL {} with response body is {}",
                    responseEntity.getStatusCode(), requestUrl, responseEntity.getBody());
            throw new SiteUrlsNotFoundException(apiServerUrl, groupId);
        }
    }

    // Returns null for a null body and otherwise prefers ErrorCode:
    // {"ErrorCode":5011,"errorCode":1} gives 5011, and {"errorCode":1012} gives 1012.
    private JsonNode getErrorCode(JsonNode jsonNode) {
        if (Objects.isNull(jsonNode)) {
            return null;
        }

        if (Objects.nonNull(jsonNode.get("ErrorCode"))) {
            return jsonNode.get("ErrorCode");
        } else {
            return jsonNode.get("errorCode");
        }

    }

    private MdmAdapterAttributes validateAndGetMdmAdapterAttributes(AdapterAttributes adapterAttributes) {
        // Validates before casting so a blank server URL is reported before any request is built.
        validateAwConfiguration(adapterAttributes);
        return typecastMdmAdapterAttributes(adapterAttributes);
    }

    // Runs the entitlement lookup and collects the resulting MDM entitlements.
    private List<AdapterAppDetailsWrapper> getAllEntitlementsForAllOsAndIntegrationTypes(MdmAdapterAttributes mdmAdapterAttributes, UserContext userContext,
                                       AdapterAppDetailsListWrapper.Builder adapterAppDetailsBuilder,
                                       DeviceMgmtDetails deviceMgmtDetails,
                                       BiFunction<MdmAdapterAttributes, UserContext, EntitlementsArrayNodeWrapper> asyncOper) {
        // Runs one fetcher on the calling IO thread, then hands its wrapper to
        // processEntitlementAndProfileCalls, which fills the new list and writes status fields
        // into the shared builder.
        final EntitlementsArrayNodeWrapper entitlementsArrayNodeWrapper =
                asyncOper.apply(mdmAdapterAttributes, userContext);
        List<AdapterAppDetailsWrapper> mdmEntitlements = new ArrayList<>();
        // The return value is ignored because every branch returns the same list it received,
        // already filled.
        processEntitlementAndProfileCalls(adapterAppDetailsBuilder, mdmEntitlements, entitlementsArrayNodeWrapper,
                userContext, deviceMgmtDetails, mdmAdapterAttributes);
        return mdmEntitlements;
    }

    // Failure types from the type field of an unsuccessful install reply;
    // createInstallAppDetailsFromInstallType compares them exactly, so case must match.
    public enum FailedReason {
        COMPLIANCE("Compliance"),
        EULA("EULA"),
        VPP("VPP");

        private final String failedReason;

        FailedReason(String failedReason) {
            this.failedReason = failedReason;
        }

        public String getFailedReason() {
            return failedReason;
        }
    }
}
