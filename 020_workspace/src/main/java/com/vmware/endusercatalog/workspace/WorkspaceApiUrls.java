/*
 * Collects the relative paths of the Workspace REST endpoints this module calls. Several are URI
 * templates with placeholders such as {appId}, {userId}, {deviceId} or {pageSize}, to be filled in
 * when the request is built. Some paths are assembled from SCIM attribute names and the workspace
 * extension URN declared here. All are compile-time constants, so their order in the class does
 * not matter.
 */
package com.vmware.endusercatalog.workspace;

public final class WorkspaceApiUrls {

    /**
     * The private constructor keeps the class from being instantiated.
     */
    private WorkspaceApiUrls() {}

    // WorkspaceConstants
    static final String SCIM_USER_DETAIL_EXT_ATTR = "urn:scim:schemas:extension:workspace:1.0";
    /**
     * These attribute names are joined to the extension URN with a colon, e.g.
     * "urn:scim:schemas:extension:workspace:1.0:internalUserType".
     */
    static final String SCIM_USER_DETAIL_INTERNAL_TYPE_ATTR = "internalUserType";
    static final String SCIM_USER_DETAIL_DIRECTORY_NAME_ATTR = "directoryName";
    static final String SCIM_USER_DETAIL_EXTERNAL_ID_ATTR = "externalId";

    // Workspace API URLs
    static final String ENTITLEMENT_URI_PART = "/SAAS/jersey/manager/api/entitlements/search";
    /**
     * Same path as CATALOG_ITEMS_DETAILS_URI_PART.
     */
    static final String APP_DETAILS_URI = "/SAAS/jersey/manager/api/catalogitems/search";
    static final String INSTALL_APP_URI_PART = "/SAAS/jersey/manager/api/entitlements/catalogitems/{appId}/users/{userId}/activate";
    public static final String CATALOG_ITEMS_DETAILS_URI_PART = "/SAAS/jersey/manager/api/catalogitems/search";
    /**
     * {resource} is a template variable inside the query string, not part of the path.
     */
    static final String OTA_URI_PART = "/SAAS/API/1.0/REST/user/resources/ota?resource={resource}";
    static final String BRANDING_URI = "/SAAS/jersey/manager/api/branding";
    /**
     * String.join with commas puts the query prefix in the first element and one attribute in each
     * later element, giving
     * "/SAAS/jersey/manager/api/scim/Me?attributes=name,title,userName,externalId,emails,roles,phoneNumbers,urn:scim:schemas:extension:workspace:1.0:internalUserType,..."
     * and ending with the enterprise employeeNumber attribute.
     */
    public static final String USER_DETAILS_URI_PART = String.join(",",
            "/SAAS/jersey/manager/api/scim/Me?attributes=name", "title", "userName",
            SCIM_USER_DETAIL_EXTERNAL_ID_ATTR, "emails", "roles", "phoneNumbers",
            SCIM_USER_DETAIL_EXT_ATTR + ":" + SCIM_USER_DETAIL_INTERNAL_TYPE_ATTR,
            SCIM_USER_DETAIL_EXT_ATTR + ":" + "isPasswordChangeFeatureEnabled",
            SCIM_USER_DETAIL_EXT_ATTR + ":" + "userPrincipalName",
            "urn:scim:schemas:extension:enterprise:1.0:employeeNumber");

    /**
     * Asks the current-user endpoint for the internal user type only:
     * "...scim/Me?attributes=urn:scim:schemas:extension:workspace:1.0:internalUserType".
     */
    public static final String USER_TYPE_URI_PART = "/SAAS/jersey/manager/api/scim/Me?attributes=" + SCIM_USER_DETAIL_EXT_ATTR + ":" + SCIM_USER_DETAIL_INTERNAL_TYPE_ATTR;
    /**
     * The filter tries the same {userId} as externalId for PROVISIONED and JIT users and as id for
     * LOCAL and JIT users, so one value fills all four placeholders.
     */
    static final String ADMIN_USER_DETAILS_URI_PART = "/SAAS/jersey/manager/api/scim/Users?filter=((externalId eq \"{userId}\" and internalUserType eq \"PROVISIONED\") or (id eq \"{userId}\" and internalUserType eq \"LOCAL\") or (externalId eq \"{userId}\" and internalUserType eq \"JIT\") or (id eq \"{userId}\" and internalUserType eq \"JIT\"))&attributes=name,userName,externalId,emails,roles,urn:scim:schemas:extension:workspace:1.0:userPrincipalName";
    public static final String PASSWORD_CHANGE_URI = "/SAAS/jersey/manager/api/scim/PasswordChangeRequests";
    static final String BACKGROUND_PATTERN_URL = "/SAAS/horizon/images/overlay/OVERLAY_diamond-big.png";
    static final String MASTHEAD_PATTERN_URL = "/SAAS/horizon/images/overlay/OVERLAY_diamond-small.png";
    static final String BACKGROUND_HIGHLIGHT_URL = "/SAAS/horizon/images/overlay/OVERLAY_highlight.png";
    static final String APP_VISIBILITY_URI_PART = "/SAAS/API/1.0/REST/user/resources/visibility/{appId}";
    public static final String TENANT_SETTINGS_URI = "/SAAS/jersey/manager/api/tenants/settings";
    static final String MODULES_URI = "/SAAS/jersey/manager/api/modules";
    /**
     * The caller's client IP address is passed as the {clientipaddress} query variable.
     */
    static final String VIEW_BROKER_SSO_URI_PART = "/SAAS/jersey/manager/api/viewpodsartifacts?clientipaddress={clientipaddress}";
    static final String USER_DEVICES_URI_PART = "/SAAS/API/1.0/REST/user/devices";
    static final String THINAPP_DEVICES_URI_PART = "/SAAS/API/1.0/REST/user/devices?catalog_item_type=ThinApp";
    static final String UNLINK_THINAPP_DEVICE_URI_PART = "/SAAS/API/1.0/REST/user/devices/{deviceId}";
    static final String RESET_DESKTOP_URI_PART = "/SAAS/jersey/manager/api/desktop/reset/{appId}";
    static final String SET_APP_PASSWORD_URI_PART = "/SAAS/jersey/manager/api/apppassword/{appId}";
    public static final String APP_LAUNCHURL_URI_PART = "/SAAS/jersey/manager/api/app/launch";
    public static final String APP_LAUNCHURL_V2_URI_PART = "/SAAS/jersey/manager/api/app/launch/resource/{appId}";
    public static final String WS_PASSWORD_POLICY_URI = "/SAAS/jersey/manager/api/tenants/tenant/passwordpolicy";
    static final String CLIENT_IP_INFO_URI = "/SAAS/jersey/manager/api/clientipresolutioninfo";
    /**
     * The query parameter is fixed to true, so acceptances are always requested together with the
     * terms.
     */
    static final String TERMS_OF_USE_URI = "/SAAS/jersey/manager/api/applicabletermsofuse?getTermsAcceptedByUserDevice=true";
    static final String TERMS_OF_USE_ACCEPTANCE_URI = "/SAAS/jersey/manager/api/applicabletermsofuse/useracceptancestatus";
    static final String PASSWORD_VAULT_ROOT_URI_PART = "/pwvault/resources/api";
    static final String PEOPLE_SEARCH_GET_USER_API = "/SAAS/jersey/manager/api/scim/Users/{userId}?customSchemaExtensionTypes=peopleSearchUser";
    static final String PS_USER_ORG_HIERARCHY_API = "/SAAS/jersey/manager/api/scim/UserHierarchy/{userId}";
    static final String PS_USER_DETAILS_WITH_UUID = "/SAAS/jersey/manager/api/scim/Users/.search";
    static final String USER_ANNOUNCEMENT_URI_PART = "/SAAS/jersey/manager/api/usernotification";
    static final String USER_ANNOUNCEMENT_DISMISS_URI_PART = "/SAAS/jersey/manager/api/usernotification/markread";
    /**
     * Ends with "?" so the search query parameters can be appended directly.
     */
    static final String PS_USER_SEARCH_API = "/SAAS/jersey/manager/api/scim/UsersSummary?";
    public static final String OAUTH_TOKEN_PART = "/SAAS/API/1.0/oauth2/token";
    static final String OAUTH_ACCESS_TOKEN_URI = "/SAAS/auth/oauthtoken";
    static final String WORKSPACE_SERVICE_SUITE_TOKEN_PUBLIC_URL = "/SAAS/API/1.0/REST/auth/token?attribute=publicKey";
    static final String WORKSPACE_SERVICE_SUITE_TOKEN_REVOKE_CHECK_URL = "/SAAS/API/1.0/REST/auth/token?attribute=isRevoked";
    public static final String OAUTH_AUTHORIZE_URI = "/SAAS/auth/oauth2/authorize";
    static final String INVALIDATE_OAUTH_URI_PART = "/SAAS/API/1.0/REST/auth/logout";
    /**
     * Expands to
     * "/SAAS/jersey/manager/api/scim/Users/{userId}?attributes=urn:scim:schemas:extension:workspace:1.0:internalUserType,urn:scim:schemas:extension:workspace:1.0:directoryName,externalId".
     */
    static final String WORKSPACE_SCIM_USER_DETAIL_URI = "/SAAS/jersey/manager/api/scim/Users/{userId}?attributes=" + SCIM_USER_DETAIL_EXT_ATTR + ":" +
            SCIM_USER_DETAIL_INTERNAL_TYPE_ATTR + "," + SCIM_USER_DETAIL_EXT_ATTR + ":" + SCIM_USER_DETAIL_DIRECTORY_NAME_ATTR + "," + SCIM_USER_DETAIL_EXTERNAL_ID_ATTR;
    /**
     * Serves both as the query parameter name and as the template variable name in the paged
     * catalog search path below.
     */
    static final String PAGE_SIZE = "pageSize";
    /**
     * Expands to "/SAAS/jersey/manager/api/catalogitems/search?startIndex=0&pageSize={pageSize}",
     * which starts at index 0 and leaves the page size to be filled in.
     */
    public static final String CATALOG_ITEMS_DETAILS_URI_PART_V2 = CATALOG_ITEMS_DETAILS_URI_PART + "?startIndex=0&" + PAGE_SIZE + "={" + PAGE_SIZE + "}";
}
