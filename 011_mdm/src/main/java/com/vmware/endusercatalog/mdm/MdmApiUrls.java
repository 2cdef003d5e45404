/*
 * Holds request path templates for the device-management, system and app-management APIs as string
 * constants. Braced segments such as {deviceId} are placeholders the caller must fill. A few
 * constants are built by concatenation, so the longer form always starts with its shorter one.
 */
package com.vmware.endusercatalog.mdm;

public final class MdmApiUrls {
	
	/**
	 * Paths begin with either /API or /api; keep each as written, since URL paths are
	 * case-sensitive unless the server ignores case.
	 */
	public static final String WEB_APP_DETAILS_URI_PART_V2 = "/api/mdm/profiles/{appId}";
	public static final String USER_API_URI_PART_V2 = "/API/mdm/devices/udid/{deviceId}/user";
	public static final String DEVICE_ENROLL_STATUS_URI_PART = "/API/mdm/devices/udid/{deviceId}/deviceenrollmentstatus";

	public static final String DIRECT_ENROLLMENT_DEVICE_DETAILS_URI_PART = "/api/mdm/directenrollment/devices/{deviceId}/platform/{deviceType}";
	public static final String DEVICE_ENROLLMENT_SETTINGS_NO_PARAMS_URI_PART = "/api/mdm/catalog/settings";
	/**
	 * Written out in full rather than built from the no-params constant, so a change to the path
	 * must be made in both; the same holds for the group search and site URL pairs.
	 */
	public static final String DEVICE_ENROLLMENT_SETTINGS_URI_PART = "/api/mdm/catalog/settings?deviceType={deviceType}&userName={userName}&groupId={groupId}";
	public static final String DEVICE_UNENROLL_URI = "/api/mdm/devices/udid/unenroll";
	/**
	 * Ends with a slash, so appending GET_CHILD_GROUPS_QUERY_PARAM gives
	 * .../username/{userName}/?groupId={parentGroupId}.
	 */
	public static final String GET_CHILD_GROUPS = "/api/mdm/devices/users/organizationgrouphierarchy/username/{userName}/";
	public static final String  GET_CHILD_GROUPS_QUERY_PARAM ="?groupId={parentGroupId}";
	public static final String PROFILE_ENTITLEMENTS_URI = "/api/mdm/devices/{deviceId}/{deviceType}/profileTypes/{profileType}";
	public static final String INSTALL_PROFILE_URI = "/api/mdm/devices/{deviceId}/{deviceType}/commands/installprofile/profileTypes/{profileType}";
	public static final String DEVICE_INFO_URI = "/API/mdm/devices";
	public static final String SEARCH_PARAMS = "?searchby=udid&id={deviceId}";
	/**
	 * Resolves to /API/mdm/devices?searchby=udid&id={deviceId}.
	 */
	public static final String DEVICE_INFO_URI_WITH_QUERY_PARAMS = DEVICE_INFO_URI + SEARCH_PARAMS;
	public static final String USER_INFO_API_URI = "/api/mdm/devices/user";
	/**
	 * Shares SEARCH_PARAMS, giving /api/mdm/devices/user?searchby=udid&id={deviceId}.
	 */
	public static final String USER_INFO_API_URI_WITH_QUERY_PARAMS = USER_INFO_API_URI + SEARCH_PARAMS;
	
	
	public static final String CHANGE_USER_URI = "/api/mdm/devices/{deviceId}/enrollmentuser/{userId}";

	public static final String DIRECT_ENROLLMENT_TEST_URI = "/api/mdm/groups/directenrollment/devices/settings";
	
	public static final String GENERATE_DIRECT_ENROLLMENT_URL_URI = "/api/mdm/directenrollment/devices/{udid}/token";

	public static final String GET_MDM_DEVICE_DETAILS = "/API/mdm/devices/udid/{deviceId}";

	public static final String WEB_APP_SEARCH_NO_PARAMS_URI = "/api/mdm/profiles/search";
	
	public static final String MDM_API_INFO = "/api/system/info";
	public static final String GROUP_ID_URI_PART = "/api/system/groups/{locationGroupId}";
	public static final String AW_OG_SEARCH_URI = "/api/system/groups/search?groupId={groupId}";
	public static final String AW_OG_SEARCH_NO_PARAMS_URI = "/api/system/groups/search";
	public static final String AW_SITE_URLS_API_URI = "/api/system/systemcode/siteurls?organizationgroupUuid={groupUuid}";
	public static final String AW_SITE_URLS_API_NO_PARAMS_URI = "/api/system/systemcode/siteurls";
	public static final String VALIDATE_OTA_NO_PARAMS_PATH = "/api/system/authorizationtokens/action/verify";
	public static final String USER_INFO_URI = "/api/system/users/search";
	public static final String CONTAINER_DEVICE_REGISTRATION_API_URI_PART= "/api/system/users/registerContainerDevice";
	/**
	 * Yields the verify path with ?tokenType=DeviceOta appended.
	 */
	public static final String VALIDATE_OTA_URI = VALIDATE_OTA_NO_PARAMS_PATH + "?tokenType=DeviceOta";
	public static final String USER_INFO_URI_WITH_QUERY_PARAMS = USER_INFO_URI + "?username={userName}";

	public static final String PURCHASED_APP_SEARCH_NO_PARAMS_URI = "/api/mam/apps/purchased/search";
	public static final String PUBLIC_AND_INTERNAL_AND_PRODUCT_APP_SEARCH_NO_PARAMS_URI = "/api/mam/apps/search";

	public static final String ACCEPT_EULA_TEMPLATE_URI_V2 = "/API/mam/apps/udid/{deviceId}/deviceType/{deviceType}/eulaContentId/{eulaContentId}/acceptEula";
	public static final String ENTITLEMENT_URI_PART_V2 = "/API/mam/apps/udid/{deviceId}/{deviceType}";
	/**
	 * Needs four values, deviceId, appId, appType and deviceType, in that path order.
	 */
	public static final String INSTALL_APP_URI_PART_V2 = "/API/mam/apps/{deviceId}/{appId}/{appType}/{deviceType}/install";
	public static final String APP_DETAILS_URI_PART_V2 = "/API/mam/apps/{deviceId}/{appId}/{appType}/{deviceType}/appDetails";
	public static final String APP_DETAILS_NEW_URI_PART_V2 = "/API/mam/apps/{deviceId}/{appId}/{appType}/{deviceType}";
	public static final String ENROLL_DEVICE_REDIRECT_URL_URI_PART_V2 = "/API/mam/apps/enrollDevice";

	/**
	 * Private constructor keeps this constants holder from being instantiated.
	 */
	private MdmApiUrls() {}

}
