/*
 * Connects the catalog's ResourceAdapter operations to a workspace server's REST API. Each public
 * method builds HttpHeaders and sends an HttpRequestData through the injected RestHttpClient, then
 * maps the JsonNode reply to domain objects or an exception. The headers carry the caller's
 * X-Forwarded-For value, an "HZN "-prefixed token from workspaceAuthService, and optionally
 * Accept-Language and vendor media types. The longest path is entitlement loading:
 * searchEntitlements follows next-page links and enriches each page through getCatalogItemDetails,
 * then workspaceToGreenbox and createAppEntitlements turn each entitlement into one or more
 * AdapterAppDetailsWrapper items. App ids go out through getThinappAppId and come back through
 * getAdapterAppId, which strips the generated suffix before a URL is built. Many failure paths go
 * through getExceptionForResponse, which turns a 401 into UnauthorizedAccessException and
 * otherwise returns the exception the caller chose.
 */
package com.vmware.endusercatalog.workspace;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.google.common.base.Preconditions;
import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;
import com.google.common.io.BaseEncoding;
import com.vmware.endusercatalog.adapters.AdminTermsNotAcceptedException;
import com.vmware.endusercatalog.adapters.CatalogException;
import com.vmware.endusercatalog.adapters.InstallationException;
import com.vmware.endusercatalog.adapters.InvalidLaunchPasswordException;
import com.vmware.endusercatalog.adapters.InvalidRequestException;
import com.vmware.endusercatalog.adapters.InvalidServerResponseException;
import com.vmware.endusercatalog.adapters.InvalidUserAnnouncementException;
import com.vmware.endusercatalog.adapters.LaunchAccessDeniedException;
import com.vmware.endusercatalog.adapters.LaunchApplicationException;
import com.vmware.endusercatalog.adapters.LaunchPasswordNotFoundException;
import com.vmware.endusercatalog.adapters.RateLimitExceededException;
import com.vmware.endusercatalog.adapters.ResetDesktopException;
import com.vmware.endusercatalog.adapters.ResourceAdapter;
import com.vmware.endusercatalog.adapters.ResourceConflictException;
import com.vmware.endusercatalog.adapters.ResourceNotFoundException;
import com.vmware.endusercatalog.adapters.ServiceMaintenanceException;
import com.vmware.endusercatalog.adapters.SetAppPasswordException;
import com.vmware.endusercatalog.auth.AccessDeniedException;
import com.vmware.endusercatalog.auth.AuthenticationService;
import com.vmware.endusercatalog.auth.UnauthorizedAccessException;
import com.vmware.endusercatalog.client.HttpRequestData;
import com.vmware.endusercatalog.client.RestHttpClient;
import com.vmware.endusercatalog.domain.AdapterAppDetailsListWrapper;
import com.vmware.endusercatalog.domain.AdapterAppDetailsWrapper;
import com.vmware.endusercatalog.domain.AdapterAttributes;
import com.vmware.endusercatalog.domain.AdapterDetails;
import com.vmware.endusercatalog.domain.AdapterType;
import com.vmware.endusercatalog.domain.AppAdditionalInfo;
import com.vmware.endusercatalog.domain.AppDetails;
import com.vmware.endusercatalog.domain.AppEntitlementDetails;
import com.vmware.endusercatalog.domain.AppKey;
import com.vmware.endusercatalog.domain.AppOrdering;
import com.vmware.endusercatalog.domain.AppSubType;
import com.vmware.endusercatalog.domain.AppType;
import com.vmware.endusercatalog.domain.ClientIpResponse;
import com.vmware.endusercatalog.domain.DeploymentMode;
import com.vmware.endusercatalog.domain.EntitlementsArrayNodeWrapper;
import com.vmware.endusercatalog.domain.InstallAppDetails;
import com.vmware.endusercatalog.domain.InstallStatus;
import com.vmware.endusercatalog.domain.OTA;
import com.vmware.endusercatalog.domain.PasswordChangeErrorResponse;
import com.vmware.endusercatalog.domain.PasswordChangeRequestDetails;
import com.vmware.endusercatalog.domain.PasswordChangeResponseWrapper;
import com.vmware.endusercatalog.domain.PasswordPolicyResponse;
import com.vmware.endusercatalog.domain.TenantCustomizations;
import com.vmware.endusercatalog.domain.TermsOfUseResponseWrapper;
import com.vmware.endusercatalog.domain.User;
import com.vmware.endusercatalog.domain.UserAnnouncement;
import com.vmware.endusercatalog.domain.UserAppDetailsWrapper;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.domain.UserList;
import com.vmware.endusercatalog.domain.UserOrgHierarchy;
import com.vmware.endusercatalog.domain.UserSearchCriteria;
import com.vmware.endusercatalog.domain.ViewBrokerSso;
import com.vmware.endusercatalog.domain.brand.BrandNameAndImages;
import com.vmware.endusercatalog.domain.brand.BrandingDetails;
import com.vmware.endusercatalog.domain.brand.DesktopExperience;
import com.vmware.endusercatalog.domain.brand.PortalBranding;
import com.vmware.endusercatalog.domain.brand.SignInScreenBranding;
import com.vmware.endusercatalog.domain.devices.DevicePlatformType;
import com.vmware.endusercatalog.domain.workspace.Modules;
import com.vmware.endusercatalog.domain.workspace.PasswordVaultAppCredentials;
import com.vmware.endusercatalog.domain.workspace.TermsOfUseAcceptanceStatus;
import com.vmware.endusercatalog.domain.workspace.ThinappDeviceActivationState;
import com.vmware.endusercatalog.domain.workspace.ThinappDeviceStatus;
import com.vmware.endusercatalog.domain.workspace.WorkspaceAdapterAttributes;
import com.vmware.endusercatalog.domain.workspace.WorkspaceUserDevice;
import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.security.ClientSecretDecryptor;
import com.vmware.endusercatalog.utils.HtmlUtils;
import com.vmware.endusercatalog.utils.JsonUtils;
import com.vmware.endusercatalog.utils.UrlUtils;
import com.vmware.endusercatalog.workspace.exception.WorkspaceServiceUnAvailableException;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.utils.URIBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.Base64Utils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestClientException;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Registered as the Spring bean named "workspaceAdapter". The thisResourceAdapter field below asks
 * for that same name, so the class can call its own public methods through the container-managed
 * bean instead of through this.
 */
@Service("workspaceAdapter")
public class WorkspaceAdapter implements ResourceAdapter {

  @SuppressFBWarnings(justification = "generated code")
  private static final Logger LOGGER = LoggerFactory.getLogger(WorkspaceAdapter.class);
  /**
   * Keys of each object in the password vault "actions" array. processPVAppCredentialAPIResponse
   * reads them both for the current action and for the one after it.
   */
  private static final String ACTION_NAME = "actionName";
  private static final String ACTION_VALUE = "actionValue";
  private static final String ACTIVATION_STATE = "activationState";
  /**
   * Messages passed to Guava Preconditions.checkArgument. A failed check throws
   * IllegalArgumentException with this text before any HTTP request is built.
   */
  private static final String ADAPTER_ATTRS_IS_NULL = "Adapter attributes is null.";
  private static final String APP_KEY_IS_NULL = "AppKey is null.";
  /**
   * Action name that, followed directly by a WriteUserCredential action, marks the form field
   * whose credential name is wanted.
   */
  private static final String CLICK = "Click";
  private static final String USER_CONTEXT_IS_NULL = "User Context is null.";
  /**
   * SLF4J template with a single placeholder. Failure paths pass the whole ResponseEntity or its
   * body, so status, headers and body all appear in the log line.
   */
  private static final String WORKSPACE_ERROR = "Error response from workspace {}";

  private static final String HAS_CUSTOM_BRANDING = "hasCustomBranding";
  /**
   * The trailing space matters: Authorization values are built as HZN_HEADER + token, so the
   * header reads "HZN <token>".
   */
  private static final String HZN_HEADER = "HZN ";
  private static final String LINKS = "_links";
  private static final String MESSAGE = "message";

  private static final String DEVICE_ID = "deviceId";

  private static final String EXTENDED_ATTRIBUTE_MAP = "extendedAttributeMap";
  private static final String HREF = "href";
  static final String NAME = "name";
  private static final String INTERNAL = "internal";
  private static final String LABELS = "labels";
  /**
   * Jackson's asText() on a JSON null node returns the text "null". Comparing against this literal
   * is how explicit nulls are told apart from real values.
   */
  private static final String NULL_LITERAL = "null";
  private static final String AUTH_INFO = "authInfo";
  private static final String ERRORS = "errors";
  private static final String CATALOG_ITEM_TYPE = "catalogItemType";
  private static final String CATALOG_ITEM_SUB_TYPE = "catalogItemSubType";
  private static final String VIEW_SCHEME = "vmware-view";
  private static final String THINAPP_ENTRIES = "thinAppEntries";
  private static final String DEFAULT_LAUNCH_CLIENT = "defaultLaunchClient";
  private static final String CLIENT_TYPES = "clientTypes";
  private static final String POOL_NAME = "poolName";
  private static final String SUPPORTED_POOL_PROTOCOLS = "supportedPoolProtocols";
  private static final String RESET_ALLOWED = "resetAllowed";
  private static final String CREDENTIAL_CHECK_TYPE = "credentialCheckType";
  private static final String USE_PER_APP_PASSWORD = "usePerAppPassword";
  /**
   * Error code that activateApplication looks for in the "errors" array of a failed activation. It
   * turns that failure into ServiceMaintenanceException instead of InstallationException.
   */
  private static final String READ_ONLY_ERROR_CODE = "read.only.service";
  /**
   * Header names are matched case-insensitively by Spring's HttpHeaders, so the lower-case
   * spelling does not change which header is sent.
   */
  public static final String X_FORWARDED_FOR = "x-forwarded-for";
  private static final String SCHEMAS = "schemas";
  /**
   * SCIM schema URNs. The pair in SCHEMAS_ARRAY is sent as "schemas" in the password change body.
   * SCHEMAS_EXTENSION also names the extension object read from user records.
   */
  private static final String SCHEMAS_CORE = "urn:scim:schemas:core:1.0";
  private static final String SCHEMAS_EXTENSION = "urn:scim:schemas:extension:workspace:1.0";
  private static final String[] SCHEMAS_ARRAY = new String[]{SCHEMAS_CORE, SCHEMAS_EXTENSION};
  /**
   * Jackson type for Map<String, String>. getWindowsAppDownloadLinks nests it as the value type,
   * so each _links entry is read as a map of strings.
   */
  private static final JavaType MAP_TYPE_STRING_STRING = JsonUtils.TYPE_FACTORY
      .constructMapType(Map.class, String.class, String.class);

  /**
   * Key type used with MAP_TYPE_STRING_STRING to build Map<String, Map<String, String>> for the
   * desktop-experience links.
   */
  private static final JavaType TYPE_STRING = JsonUtils.TYPE_FACTORY.constructType(String.class);
  /**
   * Capitalised key of the error list in password change failures. ERRORS ("errors") is the key
   * used by the other endpoints, so the two constants are not interchangeable.
   */
  private static final String ERROR = "Errors";
  private static final String CODE = "code";
  private static final String DESCRIPTION = "description";
  /**
   * catalogItemType value for which the app subtype becomes ANYAPP, unless the reported subtype is
   * the password vault one.
   */
  private static final String ANY_APP_TYPE = "AnyApp";
  /**
   * Body sent even with GET requests. Callers pass it wherever HttpRequestData is given a stream.
   */
  private static final String EMPTY_JSON = "{}";
  private static final String APPLICATION = "application";

  private static final Charset UTF_8_CHARSET = StandardCharsets.UTF_8;

  /**
   * Selects the launch flow. V1 is the SAML launch endpoint used by getViewLaunchUrlWithSAML. V2
   * is the per-resource endpoint used by getLaunchUrlForVirtualApp. The choice also decides the
   * rate-limit message.
   */
  private static final String V1 = "v1";
  private static final String V2 = "v2";

  // region --- Media Type Constants ---

  private static final String GET_CATALOG_ITEMS_DETAILS_CONTENT_TYPE =
      "vnd.vmware.horizon.manager.catalog.search.bulk+json";
  /**
   * Vendor media subtypes hold only the part after "application/". Each is combined as new
   * MediaType(APPLICATION, subtype), sometimes with UTF-8, for an Accept or Content-Type header.
   */
  private static final String GET_CATALOG_ITEMS_DETAILS_ACCEPT_TYPE =
      "vnd.vmware.horizon.manager.catalog.item.list+json";
  private static final String GET_ENTITLEMENTS_CONTENT_TYPE =
      "vnd.vmware.horizon.manager.entitlements.search+json";
  private static final String GET_ENTITLEMENTS_ACCEPT_TYPE =
      "vnd.vmware.horizon.manager.entitlements.entitlement.list+json";
  private static final String GET_ENTITLEMENT_ACCEPT_TYPE =
      "vnd.vmware.horizon.manager.entitlements.entitlement+json";
  private static final String APP_DETAILS_ACCEPT_TYPE =
      "vnd.vmware.horizon.manager.catalog.item.list+json";
  private static final String GET_APP_DETAILS_CONTENT_TYPE =
      "vnd.vmware.horizon.manager.catalog.search.bulk+json";
  private static final String BRANDING_CONTENT_TYPE =
      "vnd.vmware.horizon.manager.branding+json";
  private static final String TENANT_SETTINGS_ACCEPT_TYPE =
      "vnd.vmware.horizon.manager.tenants.tenant.config.list+json";
  private static final String MODULES_ACCEPT_TYPE =
      "vnd.vmware.horizon.manager.modules+json";
  private static final String VIEW_BROKER_SSO_ACCEPT_TYPE =
      "vnd.vmware.horizon.manager.view.samlartifacts+json";
  private static final String RESET_DESKTOP_ACCEPT_TYPE =
      "vnd.vmware.horizon.manager.resetdesktop+json";
  private static final String SET_APP_PASSWORD_CONTENT_TYPE =
      "vnd.vmware.horizon.manager.application.password+json";
  private static final String APP_LAUNCHURL_CONTENT_TYPE =
      "vnd.vmware.horizon.manager.resource.launch.request+json";
  private static final String APP_LAUNCHURL_ACCEPT_TYPE =
      "vnd.vmware.horizon.manager.resource.launch.response+json";
  private static final String APP_LAUNCHURL_V2_ACCEPT_TYPE =
      "vnd.vmware.horizon.manager.resource.info.launch.response+json";
  private static final String APP_LAUNCHURL_V2_CONTENT_TYPE =
      "vnd.vmware.horizon.manager.resource.info.launch.request+json";
  private static final String PASSWORD_POLICY_CONTENT_TYPE =
      "vnd.vmware.horizon.manager.tenants.tenant.passwordpolicy+json";
  private static final String CLIENT_IP_INFO_CONTENT_TYPE =
      "vnd.vmware.horizon.manager.clientipresolutionconfig+json";
  private static final String TERMS_OF_USE_ACCEPT_TYPE =
      "vnd.vmware.horizon.manager.applicabletermsofuse+json";
  private static final String TERMS_OF_USE_ACCEPTANCE_ACCEPT_TYPE =
      "vnd.vmware.horizon.manager.termsofuseuserstatus+json";

  private static final String USER_ANNOUNCEMENT_ACCEPT_TYPE =
      "vnd.vmware.horizon.manager.user.notification+json";

  // endregion
  private static final String GIVEN_NAME = "givenName";
  /**
   * SCIM extension schema URNs. Their values are JSON keys in user records, and the derived
   * constants below append an attribute name after a colon.
   */
  private static final String SCIM_SCHEMA_PEOPLE_SEARCH_USER_DETAILS =
      "urn:scim:schemas:workspace:peoplesearchuserdetails:1.0";
  private static final String SCIM_SCHEMA_USER_SUMMARY_HIERARCHY =
      "urn:scim:schemas:extension:workspace:usersummaryhierarchy:1.0";
  /**
   * Resolves to the hierarchy schema URN followed by ":imageURL".
   */
  private static final String SCIM_SCHEMA_EXTENSION_IMAGE_URL = SCIM_SCHEMA_USER_SUMMARY_HIERARCHY
      + ":imageURL";
  private static final String SCIM_SCHEMA_EXTENSION_BUSINESS_UNIT =
      SCIM_SCHEMA_PEOPLE_SEARCH_USER_DETAILS + ":businessUnit";
  /**
   * Starts with "&", so it can only follow a URI that already has a query string.
   */
  private static final String PEOPLE_SEARCH_CUSTOM_EXTENSION_QUERY_PARAMETER =
      "&customSchemaExtensionTypes=peopleSearchUser";
  /**
   * Custom headers added only by makeWorkspaceRequestWithXffRelay. The first carries the client
   * IP, the second a service token for the root tenant.
   */
  public static final String CUSTOM_RELAY_FORWARDED_FOR = "vnd-vmware-relay-forwarded-for";

  public static final String CUSTOM_SERVICE_AUTHORIZATION = "vnd-vmware-service-authorization";
  /**
   * Appended to WorkspaceApiUrls.USER_DETAILS_URI_PART when people search is enabled. It expands
   * to ",<people-search schema>:businessUnit,<hierarchy
   * schema>:imageURL&customSchemaExtensionTypes=peopleSearchUser". The leading comma continues
   * whatever list ends that URI part.
   */
  public static final String SCIM_SCHEMA_PEOPLE_SEARCH_EXTENSIONS =
      "," + SCIM_SCHEMA_EXTENSION_BUSINESS_UNIT
          + "," + SCIM_SCHEMA_EXTENSION_IMAGE_URL
          + PEOPLE_SEARCH_CUSTOM_EXTENSION_QUERY_PARAMETER;
  public static final String TELEPHONE_NUMBER = "telephoneNumber";
  public static final String ALTERNATE_TELEPHONE_NUMBER = "alternatePhoneNumber";
  public static final String ADDRESS = "address";
  public static final String EMAILS = "emails";
  public static final String TITLE = "title";
  public static final String ID = "id";
  public static final String FAMILY_NAME = "familyName";

  /**
   * JSON fragments that replace the {filter}, {startIndex} and {count} placeholders in
   * replaceTemplateParams. Each starts with a comma because it follows an earlier member.
   */
  public static final String FILTER_PARAM = ",\"filter\": ";
  public static final String START_INDEX_PARAM = ",\"startIndex\": ";
  public static final String COUNT_PARAM = ",\"count\": ";
  /**
   * Replaces {customSchemaType}. It has no leading comma because it is the first member of the
   * request object.
   */
  public static final String CUSTOM_SCHEMA_TYPE_PARAM =
      "\"customSchemaExtensionTypes\" : \"peopleSearchUser\"";

  /**
   * Placeholder names put into the raw request body by replaceTemplateParams. They are resolved
   * through the templateParams map, keyed by the names without braces.
   */
  public static final String FILTER_TEMPLATE_NAME = "{filter}";
  public static final String CUSTOM_SCHEMA_TEMPLATE_NAME = "{customSchemaType}";
  public static final String START_INDEX_TEMPLATE_NAME = "{startIndex}";
  public static final String COUNT_TEMPLATE_NAME = "{count}";
  public static final String CUSTOM_SCHEMA_TYPE = "customSchemaType";

  /**
   * Page size sent only on the first entitlements search URL, 5000 unless configured. Later pages
   * use the server's "next" href as given, so whatever size it carries applies.
   */
  @Value(value = "${euc.entitlements.workspace.pageSize:5000}")
  private int entitlementQueryPageSize;

  /**
   * Self-reference to this bean. isPeopleSearchEnabled calls getTenantCustomizations through it
   * instead of this, so any behaviour the container adds around the bean's public methods applies
   * to that call.
   */
  @Autowired
  @Qualifier(value = "workspaceAdapter")
  private ResourceAdapter thisResourceAdapter;

  /**
   * Two token sources are used. getAccessTokenForUser serves calls made for the user in the
   * context. getAccessToken, given only adapter attributes, serves catalog-detail, tenant-setting
   * and relay lookups.
   */
  @Autowired
  @Qualifier(value = "wsAuthService")
  AuthenticationService workspaceAuthService;

  /**
   * Client for all requests. executeRequestSyncAndGetErrorBody is chosen where a failure's JSON
   * body (error codes or messages) is read afterwards.
   */
  @Autowired
  @Qualifier(value = "workspaceRestHttpClient")
  private RestHttpClient httpClient;

  /**
   * Builds TenantCustomizations from a successful tenant settings response and the tenant id.
   */
  @Autowired
  private TenantCustomizationsUtil tenantCustomizationsUtil;

  /**
   * Supplies the client secret that, with rootTenantUrl, forms the attributes whose service token
   * goes into the relay authorization header.
   */
  @Autowired
  private ClientSecretDecryptor clientSecretDecryptor;

  /**
   * Root tenant URL, empty by default. Used only to build the attributes for the relay service
   * token.
   */
  @Value(value = "${euc.workspace.root.url:}")
  private String rootTenantUrl;

  /**
   * UNKNOWN by default. When it equals SVA, makeWorkspaceRequestWithXffRelay skips the relay
   * headers entirely.
   */
  @Value(value = "${euc.deploy.mode:UNKNOWN}")
  private DeploymentMode deployMode;


  /**
   * Labels compared with the "credentialCheckType" value in populateAdditionalInfo. Only
   * ACTIVE_DIRECTORY_PASSWORD's label is compared, so any other value, including null, counts as
   * per-app password.
   */
  private enum Office365AppCredentialCheckType {
    ACTIVE_DIRECTORY_PASSWORD("ActiveDirectoryPassword"),
    PER_APP_PASSWORD("PerAppPassword");

    private String label;

    Office365AppCredentialCheckType(String label) {
      this.label = label;
    }

    public String getLabel() {
      return this.label;
    }
  }

  /**
   * Loads the user's entitlements and maps each to catalog wrappers. If searchEntitlements could
   * not load every page, no partial list is kept: an empty list is returned with the
   * all-entitlements-loaded flag false.
   */
  @Override
  public AdapterAppDetailsListWrapper getUserEntitlements(AdapterAttributes adapterAttributes,
      UserContext userContext) {
    // Throws IllegalArgumentException when the attributes are not WorkspaceAdapterAttributes,
    // before any request is made.
    WorkspaceAdapterAttributes wsAdapterAttributes =
        typecastWsAdapterAttributes(adapterAttributes);

    List<AdapterAppDetailsWrapper> workspaceEntitlements = new ArrayList<>();
    EntitlementsArrayNodeWrapper entitlements =
        searchEntitlements(wsAdapterAttributes, userContext);
    // False only when searchEntitlements stopped on a non-2xx page that was neither 401 nor 403,
    // or on a RestClientException. The profiles flag is true either way.
    if (entitlements.areAllEntitlementsLoaded()) {
      Map<String, JsonNode> catalogItemDetails = entitlements.getCatalogItemDetails();
      String workspaceServerUrl = adapterAttributes.getUrl();
      // One entitlement can expand into several wrappers (a THINAPP package plus one per .exe
      // entry), which is why the results are added with addAll.
      entitlements.getEntitlements().forEach(entitlement -> {
        List<AdapterAppDetailsWrapper> userEntitlements = workspaceToGreenbox(workspaceServerUrl,
            entitlement, catalogItemDetails);
        workspaceEntitlements.addAll(userEntitlements);
      });

      return new AdapterAppDetailsListWrapper.Builder()
          .withEntitlements(workspaceEntitlements)
          .withAreAllEntitlementsLoaded(true)
          .withAreAllProfilesLoaded(true)
          .build();
    }

    return new AdapterAppDetailsListWrapper.Builder()
        .withEntitlements(workspaceEntitlements)
        .withAreAllEntitlementsLoaded(false)
        .withAreAllProfilesLoaded(true)
        .build();
  }

  /**
   * Activation without a device. The request matches requestThinAppOnDevice except that no
   * deviceId query parameter is added.
   */
  @Override
  public InstallAppDetails installApplication(AdapterAttributes adapterAttributes,
      UserContext userContext, AppKey appKey) {
    return activateApplication(adapterAttributes, userContext, appKey, null);
  }

  @Override
  public InstallAppDetails requestThinAppOnDevice(AdapterAttributes adapterAttributes,
      UserContext context, AppKey appKey, String deviceId) {

    return activateApplication(adapterAttributes, context, appKey, deviceId);
  }

  /**
   * POSTs an empty JSON body to the user's activate endpoint for the catalog item. It returns the
   * new install status and launch URL, and throws a mapped exception otherwise. A non-empty
   * deviceId limits the activation to that device.
   */
  private InstallAppDetails activateApplication(AdapterAttributes adapterAttributes,
      UserContext userContext, AppKey appKey, String deviceId) {

    WorkspaceAdapterAttributes wsAdapterAttributes =
        typecastWsAdapterAttributes(adapterAttributes);
    // getAdapterAppId removes any THINAPP suffix first, so the server sees its own catalog item id
    // and not the id this class generated.
    String appIdReplacedUrl = UrlUtils.replaceUriTemplateParams(
        "/SAAS/jersey/manager/api/entitlements/catalogitems/{appId}/users/{userId}/activate",
        "appId",
        getAdapterAppId(appKey));
    String userIdReplacedUrl = UrlUtils.replaceUriTemplateParams(appIdReplacedUrl,
        "userId",
        userContext.getAuthenticatedUserId());

    // The device id is appended as given, after the path placeholders have been filled.
    if (!StringUtils.isEmpty(deviceId)) {
      userIdReplacedUrl = new StringBuilder(userIdReplacedUrl)
          .append("?deviceId=")
          .append(deviceId).toString();
    }

    String installUrl = wsAdapterAttributes.getUrl() + userIdReplacedUrl;

    HttpHeaders httpHeaders = new HttpHeaders();
    setUserIp(userContext, httpHeaders);

    // User-scoped token, because activation acts for the user in the context.
    httpHeaders.set(HttpHeaders.AUTHORIZATION, HZN_HEADER
        + workspaceAuthService.getAccessTokenForUser(userContext, wsAdapterAttributes));

    if (Objects.nonNull(userContext.getLocale())) {
      httpHeaders.set("Accept-Language", userContext.getLocale().toLanguageTag());
    }

    List<MediaType> mediaTypes = new ArrayList<>();
    mediaTypes.add(new MediaType(APPLICATION, GET_ENTITLEMENT_ACCEPT_TYPE));
    httpHeaders.setAccept(mediaTypes);
    HttpRequestData requestData =
        new HttpRequestData(installUrl, HttpMethod.POST, httpHeaders,
            JsonUtils.getJsonAsStream(EMPTY_JSON));
    // The error-body variant lets the failure branch below read the "errors" array.
    ResponseEntity<JsonNode> responseEntity =
        httpClient.executeRequestSyncAndGetErrorBody(requestData, JsonNode.class);

    if (responseEntity.getStatusCode().is2xxSuccessful()) {
      JsonNode responseBody = responseEntity.getBody();
      // activationState must match an InstallStatus constant name; InstallStatus.valueOf throws
      // IllegalArgumentException otherwise.
      String activationStatus = responseBody.get(ACTIVATION_STATE).asText();
      // The launch URL is the server base URL followed by _links.hw-launch.href. It stays null
      // when the response has no _links or no hw-launch entry.
      String launchUrl = Optional.ofNullable(responseBody.get(LINKS))
          .map(links -> links.get("hw-launch"))
          .map(uriNode -> new StringBuilder(wsAdapterAttributes.getUrl())
              .append(uriNode.get(HREF).asText()).toString())
          .orElse(null);
      InstallAppDetails installAppDetails =
          new InstallAppDetails(InstallStatus.valueOf(activationStatus), launchUrl);
      // The per-device activation map is parsed with getDeviceActivations, the same parser used
      // for entitlements.
      installAppDetails.setThinappDeviceActivations(getDeviceActivations(responseBody));
      return installAppDetails;
    }

    // On failure, any error entry with code read.only.service throws from inside the forEach
    // lambda, before the generic InstallationException below is reached. On a 401 both paths yield
    // UnauthorizedAccessException instead.
    Optional.ofNullable(responseEntity)
        .map(HttpEntity::getBody)
        .map(body -> body.get(ERRORS))
        .ifPresent(errors -> errors.forEach(error -> {
          if (READ_ONLY_ERROR_CODE.equals(error.get(CODE).asText())) {
            throw getExceptionForResponse(responseEntity, userContext,
                new ServiceMaintenanceException(AdapterType.WORKSPACE));

          }
        }));
    throw getExceptionForResponse(responseEntity, userContext,
        new InstallationException(AdapterType.WORKSPACE, appKey.getAppId()));

  }

  /**
   * POSTs a visibility flag for one app. Only a non-2xx status matters; no response body is read.
   */
  @Override
  public void setAppVisible(AdapterAttributes adapterAttributes, UserContext userContext,
      AppKey appKey, boolean visible, String appName) {
    WorkspaceAdapterAttributes wsAdapterAttributes = typecastWsAdapterAttributes(adapterAttributes);
    String appIdReplaceUrl = UrlUtils.replaceUriTemplateParams(
        "/SAAS/API/1.0/REST/user/resources/visibility/{appId}",
        "appId",
        getAdapterAppId(appKey));
    String appVisibilityUrl = wsAdapterAttributes.getUrl() + appIdReplaceUrl;

    HttpHeaders httpHeaders = new HttpHeaders();
    setUserIp(userContext, httpHeaders);
    httpHeaders.set(HttpHeaders.AUTHORIZATION, HZN_HEADER
        + workspaceAuthService.getAccessTokenForUser(userContext, wsAdapterAttributes)
    );
    if (Objects.nonNull(userContext.getLocale())) {
      httpHeaders.set("Accept-Language", userContext.getLocale().toLanguageTag());
    }

    List<MediaType> mediaTypes = new ArrayList<>();
    mediaTypes.add(new MediaType(APPLICATION, GET_ENTITLEMENT_ACCEPT_TYPE));
    httpHeaders.setAccept(mediaTypes);

    // For visible=false and appName "Mail" the query becomes
    // "?visibility=false&resourceName=Mail". A null appName leaves only the visibility parameter.
    String paramString = "?visibility=" + visible;

    if (appName != null) {
      paramString = new StringBuilder(paramString)
          .append("&resourceName=")
          .append(appName).toString();
    }

    // The full URL, including the app name, goes through UrlUtils.encodeQuery before it is sent.
    HttpRequestData requestData =
        new HttpRequestData(UrlUtils.encodeQuery(appVisibilityUrl + paramString),
            HttpMethod.POST, httpHeaders, null);
    ResponseEntity<JsonNode> responseEntity = httpClient.executeRequestSync(requestData,
        JsonNode.class);

    if (!responseEntity.getStatusCode().is2xxSuccessful()) {
      throw getExceptionForResponse(responseEntity, userContext,
          new InstallationException(AdapterType.WORKSPACE, appKey.getAppId()));
    }
  }

  /**
   * Fetches one catalog item through the bulk search endpoint with a service token, not a user
   * token. handleViewLaunchError also calls it to name an app on a 403. It returns null when no
   * returned item matches the requested id.
   */
  public AppDetails getAppDetails(AdapterAttributes adapterAttributes, UserContext userContext,
      AppKey appKey) {
    WorkspaceAdapterAttributes wsAdapterAttributes =
        typecastWsAdapterAttributes(adapterAttributes);
    HttpHeaders httpHeaders = new HttpHeaders();
    setUserIp(userContext, httpHeaders);
    String appDetailsUrl = wsAdapterAttributes.getUrl()
        + "/SAAS/jersey/manager/api/catalogitems/search";
    httpHeaders.set(HttpHeaders.AUTHORIZATION,
        HZN_HEADER + workspaceAuthService.getAccessToken(wsAdapterAttributes));
    if (Objects.nonNull(userContext.getLocale())) {
      httpHeaders.set("Accept-Language", userContext.getLocale().toLanguageTag());
    }

    List<MediaType> mediaTypes = new ArrayList<>();
    mediaTypes.add(new MediaType(APPLICATION, APP_DETAILS_ACCEPT_TYPE));
    httpHeaders.setAccept(mediaTypes);
    httpHeaders.setContentType(new MediaType(APPLICATION,
        GET_APP_DETAILS_CONTENT_TYPE, UTF_8_CHARSET));

    // The body asks for labels and authInfo so wsAppDetailsToGreenBoxAppDetails can fill in
    // categories and subtype. The single id is placed inside the quoted array by string
    // concatenation.
    HttpRequestData requestData =
        new HttpRequestData(appDetailsUrl,
            HttpMethod.POST,
            httpHeaders,
            JsonUtils.getJsonAsStream("{\"includeAttributes\": [\"labels\", \"authInfo\"], "
                + "\"catalogItemIds\": [\""
                + getAdapterAppId(appKey) + "\"]}"));
    ResponseEntity<JsonNode> responseEntity =
        httpClient.executeRequestSync(requestData, JsonNode.class);

    if (responseEntity.getStatusCode().is2xxSuccessful()) {
      JsonNode response = responseEntity.getBody();
      return wsAppDetailsToGreenBoxAppDetails(wsAdapterAttributes.getUrl(), response, appKey);
    }
    throw getExceptionForResponse(responseEntity, userContext,
        new CatalogException(adapterAttributes.getAdapterType()));
  }


  /**
   * Maps the user record from makeUserDetailsCall onto User. Optional attributes are set only when
   * present. An empty User comes back when makeUserDetailsCall returns null, which happens when a
   * token-less filter search finds no Resources entry.
   */
  @Override
  public User getUserData(UserContext userContext, AdapterAttributes adapterAttributes) {
    Preconditions.checkArgument(adapterAttributes != null, ADAPTER_ATTRS_IS_NULL);
    Preconditions.checkArgument(userContext != null, USER_CONTEXT_IS_NULL);
    final JsonNode userResource = makeUserDetailsCall(userContext, adapterAttributes, Boolean.FALSE);
    if (userResource == null) {
      return User.builder().build();
    }

    final String userName = userResource.get("userName").asText();
    User.Builder builder = User.builder().userName(userName);
    Optional.ofNullable(userResource.get(NAME))
        .ifPresent(name -> {
          Optional.ofNullable(name.get(GIVEN_NAME))
              .ifPresent(firstName -> builder.firstName(firstName.asText()));
          Optional.ofNullable(name.get(FAMILY_NAME))
              .ifPresent(lastName -> builder.lastName(lastName.asText()));
        });
    // Only the first email's "value" is used. An empty or missing emails array leaves the email
    // address unset.
    Optional.ofNullable(userResource.get(EMAILS))
        .ifPresent(emails -> Optional.ofNullable(emails.get(0))
            .ifPresent(email -> Optional.ofNullable(email.get("value"))
                .ifPresent(emailValue -> builder.emailAddress(emailValue.asText()))
            ));
    Optional.ofNullable(userResource.get(ID))
        .ifPresent(idNode -> builder.id(idNode.asText()));
    // path() returns a missing node instead of null, and asText(null) then yields null, so an
    // absent title sets null rather than failing.
    builder.title(userResource.path(TITLE).asText(null));
    Optional.ofNullable(userResource.get(SCHEMAS_EXTENSION)).ifPresent(scimExtension -> {
      Optional.ofNullable(scimExtension.get("internalUserType"))
          .ifPresent(accountType -> {
            // A "LOCAL" account type also sets localUser. The raw type text is recorded for every
            // value.
            if ("LOCAL".equals(accountType.asText())) {
              builder.localUser(true);
            }
            builder.internalUserType(accountType.asText());
          });
      Optional.ofNullable(scimExtension.get("isPasswordChangeFeatureEnabled"))
          .ifPresent(chgPwd -> builder.isChangePasswordAllowed(chgPwd.asBoolean()));
      // When the context carries this separate user id, the context's own change-password flag
      // replaces the server's value. This must come after the line above to win, and it only runs
      // when the response has the extension object.
      if (org.springframework.util.StringUtils.hasText(userContext.getOktaUserId())) {
        builder.isChangePasswordAllowed(userContext.isOktaUserChangePasswordAllowed());
      }
      Optional.ofNullable(scimExtension.get("userPrincipalName"))
          .ifPresent(upn -> builder.userPrincipalName(upn.asText()));
    });
    Optional.ofNullable(userResource.get("phoneNumbers"))
        .ifPresent(phoneNumbers -> Optional.ofNullable(phoneNumbers.get(0))
            .ifPresent(phoneNumber -> Optional.ofNullable(phoneNumber.get("value"))
                .ifPresent(phone -> builder.phoneNumber(phone.asText()))));
    Optional.ofNullable(userResource.get("externalId"))
        .ifPresent(externalId -> builder.externalId(externalId.asText()));
    Optional.ofNullable(userResource.get(SCIM_SCHEMA_USER_SUMMARY_HIERARCHY))
        .ifPresent(schema -> Optional.ofNullable(schema.get("imageURL"))
            .ifPresent(imageUrl -> builder.imageURL(imageUrl.asText())));
    // Chained path() calls give null for a missing enterprise extension or a missing
    // employeeNumber, with no null checks needed.
    builder.employeeNumber(userResource.path("urn:scim:schemas:extension:enterprise:1.0")
        .path("employeeNumber").asText(null));
    builder.businessUnit(userResource.path(SCIM_SCHEMA_PEOPLE_SEARCH_USER_DETAILS)
        .path("businessUnit").asText(null));
    Optional.ofNullable(userResource.get("roles"))
        .ifPresent(roles -> {
          // see if this user has an Admin role assigned to them, if so add this to the
          // User model as a boolean
          for (JsonNode role : roles) {
            // Each role's "display" is compared exactly. validateIfAdminUser relies on this flag.
            if ("Administrator".equals(role.get("display").asText())) {
              builder.adminUser(true);
            }
          }
        });
    return builder.build();
  }

  /**
   * GETs tenant settings with a service token. A 2xx reply is passed with tenantId to
   * tenantCustomizationsUtil.createTenantCustomizations. Any other status is logged and gives
   * Optional.empty().
   */
  @Override
  public Optional<TenantCustomizations> getTenantCustomizations(AdapterAttributes adapterAttributes,
      String tenantId, boolean refreshCache) {
    WorkspaceAdapterAttributes wsAdapterAttributes =
        typecastWsAdapterAttributes(adapterAttributes);
    HttpHeaders httpHeaders = new HttpHeaders();
    String settingsUrl = wsAdapterAttributes.getUrl()
        + "/SAAS/jersey/manager/api/tenants/settings";
    httpHeaders.set(HttpHeaders.AUTHORIZATION,
        HZN_HEADER + workspaceAuthService.getAccessToken(wsAdapterAttributes));

    List<MediaType> mediaTypes = new ArrayList<>();
    mediaTypes.add(new MediaType(APPLICATION, TENANT_SETTINGS_ACCEPT_TYPE));
    httpHeaders.setAccept(mediaTypes);

    HttpRequestData requestData =
        new HttpRequestData(settingsUrl, HttpMethod.GET, httpHeaders,
            JsonUtils.getJsonAsStream(EMPTY_JSON));

    ResponseEntity<JsonNode> responseEntity =
        httpClient.executeRequestSync(requestData, JsonNode.class);

    // obtainTenantSettings returns a function of (success test, creator). Here the test is
    // when2xxSuccessful and the creator builds the customizations.
    return obtainTenantSettings(responseEntity, tenantId)
        .apply(this::when2xxSuccessful, tenantCustomizationsUtil::createTenantCustomizations);
  }

  /**
   * GETs the tenant's module list with the user's token. On 2xx it builds Modules from the "items"
   * array. Any other status is logged and gives Optional.empty(), with no exception.
   */
  @Override
  public Optional<Modules> getModules(UserContext userContext, AdapterAttributes adapterAttributes) {
    WorkspaceAdapterAttributes wsAdapterAttributes =
        typecastWsAdapterAttributes(adapterAttributes);
    HttpHeaders httpHeaders = new HttpHeaders();
    setUserIp(userContext, httpHeaders);
    String modulesUrl = wsAdapterAttributes.getUrl()
        + "/SAAS/jersey/manager/api/modules";
    httpHeaders.set(HttpHeaders.AUTHORIZATION,
        HZN_HEADER + workspaceAuthService.getAccessTokenForUser(userContext, wsAdapterAttributes));

    List<MediaType> mediaTypes = new ArrayList<>();
    mediaTypes.add(new MediaType(APPLICATION, MODULES_ACCEPT_TYPE));
    httpHeaders.setAccept(mediaTypes);

    HttpRequestData requestData =
            new HttpRequestData(modulesUrl, HttpMethod.GET, httpHeaders,
                    JsonUtils.getJsonAsStream(EMPTY_JSON));

    ResponseEntity<JsonNode> responseEntity =
            httpClient.executeRequestSync(requestData, JsonNode.class);

    return obtainModulesInfo(responseEntity).apply(this::when2xxSuccessful, this::createModulesInfo);
  }

  @Override
  public Optional<List<WorkspaceUserDevice>> getDevices(AdapterAttributes adapterAttributes,
      UserContext userContext, AppSubType appSubType) {
    // For AppSubType.THINAPP the server is asked to filter devices by catalog_item_type=ThinApp.
    // Every other subtype, including null, gets the unfiltered list.
    String uriPart = "/SAAS/API/1.0/REST/user/devices";
    if (AppSubType.THINAPP == appSubType) {
      uriPart = "/SAAS/API/1.0/REST/user/devices?catalog_item_type=ThinApp";
    }
    WorkspaceAdapterAttributes wsAdapterAttributes =
        typecastWsAdapterAttributes(adapterAttributes);
    String devicesUrl = wsAdapterAttributes.getUrl()
        + uriPart;

    HttpHeaders httpHeaders = new HttpHeaders();
    setUserIp(userContext, httpHeaders);
    httpHeaders.set(HttpHeaders.AUTHORIZATION,
        HZN_HEADER + workspaceAuthService.getAccessTokenForUser(userContext, wsAdapterAttributes));
    if (Objects.nonNull(userContext.getLocale())) {
      httpHeaders.set("Accept-Language", userContext.getLocale().toLanguageTag());
    }
    List<MediaType> mediaTypes = new ArrayList<>();
    mediaTypes.add(MediaType.APPLICATION_JSON);
    httpHeaders.setAccept(mediaTypes);
    httpHeaders.setContentType(MediaType.APPLICATION_JSON);
    HttpRequestData requestData =
        new HttpRequestData(devicesUrl, HttpMethod.GET, httpHeaders,
            JsonUtils.getJsonAsStream(EMPTY_JSON));
    ResponseEntity<JsonNode> responseEntity =
        httpClient.executeRequestSync(requestData, JsonNode.class);
    // Every device needs the fields read below. status must match a ThinappDeviceStatus constant
    // name, or valueOf throws.
    if (responseEntity.getStatusCode().is2xxSuccessful()) {
      LOGGER.info("WORKSPACE devices are retrieved successful with URL {} ", devicesUrl);
      // A reply with no "devices" field still returns Optional.of with an empty list.
      ArrayNode devicesNode =
          (ArrayNode) responseEntity.getBody().get("devices");
      List<WorkspaceUserDevice> devices = new ArrayList<>();
      if (devicesNode != null) {
        devicesNode.forEach(deviceNode -> {
          WorkspaceUserDevice.Builder builder =
              new WorkspaceUserDevice.Builder()
                  .setDeviceId(deviceNode.get("deviceId").asText())
                  .setLastLoginTime(deviceNode.get("lastLoginTime").asLong())
                  .setMachineName(deviceNode.get("machineName").asText())
                  .setOsFamily(deviceNode.get("osFamily").asText())
                  .setOsName(deviceNode.get("osName").asText())
                  .setOsVersion(deviceNode.get("osVersion").asText())
                  .setUserDeviceId(deviceNode.get("userDeviceId").asText())
                  .setStatus(ThinappDeviceStatus.valueOf(deviceNode.get("status").asText()));
          // Skips extendedAttributeMap when it is absent or an explicit JSON null, which asText
          // renders as "null".
          if (Objects.nonNull(deviceNode.get(EXTENDED_ATTRIBUTE_MAP))
              && !NULL_LITERAL.equals(deviceNode.get(EXTENDED_ATTRIBUTE_MAP).asText())) {
            builder.setExtendedAttributeMap(JsonUtils
                .convertJsonNodeToMap(deviceNode.get(EXTENDED_ATTRIBUTE_MAP), String.class,
                    String.class));
          }
          devices.add(new WorkspaceUserDevice(builder));
        });
      }
      return Optional.of(devices);
    }
    // No fallback exception is given, so only a 401 (mapped to UnauthorizedAccessException) is
    // thrown. Other failures end as Optional.empty().
    LocalizationParamValueException ex =
        getExceptionForResponse(responseEntity, userContext, null);
    if (ex != null) {
      throw ex;
    }
    return Optional.empty();
  }

  /**
   * PUTs to the device resource with no body. Any non-2xx status throws InstallationException
   * carrying the device id, or UnauthorizedAccessException on 401.
   */
  @Override
  public void unlinkDevice(AdapterAttributes adapterAttributes,
      UserContext userContext, String deviceId) {
    WorkspaceAdapterAttributes wsAdapterAttributes =
        typecastWsAdapterAttributes(adapterAttributes);
    String deviceIdReplaceUrl = UrlUtils.replaceUriTemplateParams(
        "/SAAS/API/1.0/REST/user/devices/{deviceId}",
        "deviceId",
        deviceId);
    String unlinkDeviceUrl = wsAdapterAttributes.getUrl() + deviceIdReplaceUrl;
    HttpHeaders httpHeaders = new HttpHeaders();
    setUserIp(userContext, httpHeaders);
    httpHeaders.set(HttpHeaders.AUTHORIZATION, HZN_HEADER
        + workspaceAuthService.getAccessTokenForUser(userContext, wsAdapterAttributes));
    HttpRequestData requestData =
        new HttpRequestData(unlinkDeviceUrl, HttpMethod.PUT, httpHeaders, null);
    ResponseEntity<JsonNode> responseEntity =
        httpClient.executeRequestSync(requestData, JsonNode.class);
    if (!responseEntity.getStatusCode().is2xxSuccessful()) {
      throw getExceptionForResponse(responseEntity, userContext,
          new InstallationException(AdapterType.WORKSPACE, deviceId));
    }
  }

  @Override
  public void resetDesktop(AdapterAttributes adapterAttributes,
      UserContext userContext, AppKey appKey) {
    // Only VIEWPOOL and DESKTONEDESKTOP items can be reset. A null key or any other subtype throws
    // ResetDesktopException before any request.
    if (appKey == null || (AppSubType.VIEWPOOL != appKey.getAppSubType()
        && AppSubType.DESKTONEDESKTOP != appKey.getAppSubType())) {
      throw new ResetDesktopException();
    }

    WorkspaceAdapterAttributes wsAdapterAttributes =
        typecastWsAdapterAttributes(adapterAttributes);

    String appIdReplaceUrl = UrlUtils.replaceUriTemplateParams(
        "/SAAS/jersey/manager/api/desktop/reset/{appId}",
        "appId",
        getAdapterAppId(appKey));
    String resetDesktopUrl = wsAdapterAttributes.getUrl() + appIdReplaceUrl;

    HttpHeaders httpHeaders = new HttpHeaders();
    setUserIp(userContext, httpHeaders);
    httpHeaders.set(HttpHeaders.AUTHORIZATION, HZN_HEADER
        + workspaceAuthService.getAccessTokenForUser(userContext, wsAdapterAttributes));
    if (Objects.nonNull(userContext.getLocale())) {
      httpHeaders.set("Accept-Language", userContext.getLocale().toLanguageTag());
    }
    List<MediaType> mediaTypes = new ArrayList<>();
    mediaTypes.add(new MediaType(APPLICATION, RESET_DESKTOP_ACCEPT_TYPE));
    httpHeaders.setAccept(mediaTypes);
    HttpRequestData requestData =
        new HttpRequestData(UrlUtils.encodeQuery(resetDesktopUrl), HttpMethod.GET,
            httpHeaders, null);
    // Sent through the relay helper, which may add client-IP and service-token headers and retry
    // once on 422.
    ResponseEntity<JsonNode> responseEntity = makeWorkspaceRequestWithXffRelay(userContext,
        httpClient::executeRequestSync, requestData, JsonNode.class);
    if (!responseEntity.getStatusCode().is2xxSuccessful()) {
      throw getExceptionForResponse(responseEntity, userContext, new ResetDesktopException());
    }
  }

  @Override
  public void setAppPassword(AdapterAttributes adapterAttributes,
      UserContext userContext, AppKey appKey, String password) {
    // Rejected before any request. The exception carries an empty app id because the key may be
    // null.
    if (appKey == null || StringUtils.isEmpty(password)) {
      throw new SetAppPasswordException(AdapterType.WORKSPACE, "");
    }

    WorkspaceAdapterAttributes wsAdapterAttributes =
        typecastWsAdapterAttributes(adapterAttributes);

    String appIdReplaceUrl = UrlUtils.replaceUriTemplateParams(
        "/SAAS/jersey/manager/api/apppassword/{appId}",
        "appId",
        getAdapterAppId(appKey));
    String setAppPasswordUrl = wsAdapterAttributes.getUrl() + appIdReplaceUrl;

    HttpHeaders httpHeaders = new HttpHeaders();
    setUserIp(userContext, httpHeaders);
    httpHeaders.set(HttpHeaders.AUTHORIZATION, HZN_HEADER
        + workspaceAuthService.getAccessTokenForUser(userContext, wsAdapterAttributes));
    if (Objects.nonNull(userContext.getLocale())) {
      httpHeaders.set("Accept-Language", userContext.getLocale().toLanguageTag());
    }
    List<MediaType> mediaTypes = new ArrayList<>();
    mediaTypes.add(MediaType.APPLICATION_JSON);
    httpHeaders.setAccept(mediaTypes);
    httpHeaders.setContentType(new MediaType(APPLICATION,
        SET_APP_PASSWORD_CONTENT_TYPE, UTF_8_CHARSET));

    // The body is {"password": <password>}, serialised through JsonUtils and sent with the vendor
    // password content type.
    final Map<String, String> reqBody = new HashMap<>();
    reqBody.put("password", password);

    HttpRequestData requestData =
        new HttpRequestData(UrlUtils.encodeQuery(setAppPasswordUrl),
            HttpMethod.PUT, httpHeaders, JsonUtils.getJsonAsStream(JsonUtils.convertToJson(reqBody)));
    ResponseEntity<JsonNode> responseEntity =
        httpClient.executeRequestSync(requestData, JsonNode.class);
    if (!responseEntity.getStatusCode().is2xxSuccessful()) {
      throw getExceptionForResponse(responseEntity, userContext,
          new SetAppPasswordException(AdapterType.WORKSPACE, appKey.getAppId()));
    }
  }

  /**
   * Gets browser, native and access-policy launch URLs for a VIEWAPP or VIEWPOOL item through the
   * V1 launch endpoint. Any other subtype throws LaunchApplicationException. All four arguments
   * must be non-null; the password may be empty.
   */
  @Override
  public Map<String,String> getViewLaunchUrlWithSAML(AdapterAttributes adapterAttributes,
      UserContext userContext, AppKey appKey, String userPassword) {

    Preconditions.checkArgument(userContext != null, USER_CONTEXT_IS_NULL);
    Preconditions.checkArgument(userPassword != null, "Password is null.");
    Preconditions.checkArgument(appKey != null, APP_KEY_IS_NULL);
    Preconditions.checkArgument(adapterAttributes != null, "AdapterAttributes is null");

    if (!checkViewApp.test(appKey)) {
      throw new LaunchApplicationException(appKey.getAppName());
    }

    ResponseEntity<JsonNode> responseEntity = getViewLaunchUrlWithSAMLRequest(
        adapterAttributes, userContext, appKey, userPassword, V1);
    if (responseEntity.getStatusCode().is2xxSuccessful()) {
            JsonNode responseBody = responseEntity.getBody();
            // accessURLs arrives as a JSON string, so its text is parsed again into a map. For
            // accessURLs {"BROWSER":"x","NATIVE":"","OTHER":"y"} the result is {BROWSER=x}: empty
            // values and other keys are dropped.
            String accessURLs = responseBody.get("accessURLs").asText();
            Map<String, String> workspaceResponse =
                JsonUtils.convertToMap(accessURLs.getBytes(UTF_8_CHARSET), String.class, String.class);
            Map<String, String> returnResponse = new HashMap<String, String> ();
            // The three decorators run in order on the same pair of maps. Each copies its key only
            // when the value is non-empty.
            decorateWithLaunchUrls("BROWSER")
                .andThen(decorateWithLaunchUrls("NATIVE"))
                .andThen(decorateWithLaunchUrls("ACCESS_POLICY"))
                .accept(workspaceResponse, returnResponse);
            return returnResponse;
    } else {
      throw handleViewLaunchError(adapterAttributes, responseEntity, userContext, appKey, V1);
    }
  }

  /**
   * V2 launch for XenApp, View and Desktone subtypes. The raw 2xx ResponseEntity is returned for
   * the caller to read. Other subtypes throw before any request.
   */
  public ResponseEntity<JsonNode> getLaunchUrlForVirtualApp(AdapterAttributes adapterAttributes,
                                          UserContext userContext, AppKey appKey, String userPassword) {

    if (!checkLaunchUrlSupportedApps.test(appKey)) {
      throw new LaunchApplicationException(appKey.getAppName());
    }
    ResponseEntity<JsonNode> responseEntity =  getViewLaunchUrlWithSAMLRequest(adapterAttributes,  userContext,
                                                 appKey, userPassword, V2);
    if (responseEntity.getStatusCode().is2xxSuccessful()) {
      return responseEntity;
    } else {
      throw handleViewLaunchError(adapterAttributes, responseEntity, userContext, appKey, V2);
    }
  }

  /**
   * Builds a step that copies one key from the parsed server map into the result when its value is
   * neither null nor empty. Steps are chained with andThen.
   */
  private BiConsumer<Map<String, String>, Map<String, String>> decorateWithLaunchUrls(String key) {
    return (workspaceResponse, launchUrlResponse) -> {
      String value = workspaceResponse.get(key);
      if (!StringUtils.isEmpty(value)) {
        launchUrlResponse.put(key, value);
      }
    };
  }

  /**
   * Builds and sends the launch request for either version. Any other version returns null without
   * a request. V1 POSTs resourceUUID and an optional password to app/launch. V2 targets the
   * per-resource URL: it sends a GET with no body when the password is empty and otherwise POSTs
   * it.
   */
  private ResponseEntity<JsonNode> getViewLaunchUrlWithSAMLRequest(AdapterAttributes adapterAttributes,
                                          UserContext userContext, AppKey appKey, String userPassword, String version) {
    if (!(V1.equals(version) || V2.equals(version))) {
      return null;
    }
    WorkspaceAdapterAttributes wsAdapterAttributes =
        typecastWsAdapterAttributes(adapterAttributes);

    String appLaunchUrl = null;
    HttpHeaders httpHeaders = new HttpHeaders();
    setUserIp(userContext, httpHeaders);

    httpHeaders.set(HttpHeaders.AUTHORIZATION, HZN_HEADER
        + workspaceAuthService.getAccessTokenForUser(userContext, wsAdapterAttributes));
    if (Objects.nonNull(userContext.getLocale())) {
      httpHeaders.set("Accept-Language", userContext.getLocale().toLanguageTag());
    }
    // The caller's User-Agent is forwarded with the launch request.
    httpHeaders.set(HttpHeaders.USER_AGENT, userContext.getUserAgent());

    List<MediaType> mediaTypes = new ArrayList<>();
    HttpMethod httpMethod = HttpMethod.POST;
    ByteArrayOutputStream reqContent = null;
    final Map<String, String> reqBody = new HashMap<>();

    if (V1.equals(version)) {
      appLaunchUrl = wsAdapterAttributes.getUrl()
          + "/SAAS/jersey/manager/api/app/launch";

      mediaTypes.add(new MediaType(APPLICATION, APP_LAUNCHURL_ACCEPT_TYPE));
      httpHeaders.setAccept(mediaTypes);

      httpHeaders.setContentType(new MediaType(APPLICATION,
          APP_LAUNCHURL_CONTENT_TYPE));

      reqBody.put("resourceUUID", getAdapterAppId(appKey));
      // hasText treats a whitespace-only password as absent here. The V2 branch tests only
      // isEmpty, so the same password would still be POSTed there.
      if (org.springframework.util.StringUtils.hasText(userPassword)) {
        reqBody.put("userPassword", userPassword);
      }
      reqContent = JsonUtils.getJsonAsStream(JsonUtils.convertToJson(reqBody));

    } else if (V2.equals(version)) {
      appLaunchUrl = wsAdapterAttributes.getUrl()
          + UrlUtils.replaceUriTemplateParams(
          "/SAAS/jersey/manager/api/app/launch/resource/{appId}",
          "appId",
          getAdapterAppId(appKey));
      mediaTypes.add(new MediaType(APPLICATION, APP_LAUNCHURL_V2_ACCEPT_TYPE));
      httpHeaders.setAccept(mediaTypes);
      httpHeaders.setContentType(
          new MediaType(APPLICATION, APP_LAUNCHURL_V2_CONTENT_TYPE));

      if (StringUtils.isEmpty(userPassword)) {
        httpMethod = HttpMethod.GET;
      } else {
        reqBody.put("userPassword", userPassword);
        reqContent = JsonUtils.getJsonAsStream(JsonUtils.convertToJson(reqBody));
      }
    }
            // The error-body variant keeps the failure body for handleViewLaunchError, which reads
            // its "errors" array.
            HttpRequestData requestData =
                new HttpRequestData(appLaunchUrl, httpMethod, httpHeaders, reqContent);
            return makeWorkspaceRequestWithXffRelay(userContext, httpClient::executeRequestSyncAndGetErrorBody,
                requestData, JsonNode.class);
  }

  /**
   * Returns, rather than throws, the exception for a failed launch: 401 gives
   * LaunchPasswordNotFoundException, 429 a rate-limit exception worded by version, 403
   * LaunchAccessDeniedException. One case throws directly: an "error.invalidCredentials" code
   * throws InvalidLaunchPasswordException. Everything else gives LaunchApplicationException.
   */
  private LocalizationParamValueException handleViewLaunchError(AdapterAttributes adapterAttributes,
      ResponseEntity<JsonNode> responseEntity, UserContext userContext, AppKey appKey, String version) {
    final int status = responseEntity.getStatusCode().value();
    if (status == HttpStatus.UNAUTHORIZED.value()) {
      return new LaunchPasswordNotFoundException();
    }

    if (status == HttpStatus.TOO_MANY_REQUESTS.value()) {
      return handleRateLimitException(version);
    }
    if (status == HttpStatus.FORBIDDEN.value()) {
      // With no app name in the key, a 403 triggers an extra getAppDetails request to name the
      // app. If that finds nothing, the app id is used. getAppDetails may itself throw.
      return Optional.ofNullable(appKey.getAppName()).map(LaunchAccessDeniedException::new)
          .orElseGet(() -> {
            AppDetails appDetails =
                getAppDetails(adapterAttributes, userContext, appKey);
            if (appDetails != null) {
              return new LaunchAccessDeniedException(appDetails.getName());
            }
            return new LaunchAccessDeniedException(appKey.getAppId());
          });
    }
    // This check throws from inside the lambda instead of returning, so the first
    // invalid-credentials error ends the method.
    Optional.ofNullable(responseEntity)
        .ifPresent(optionalRespEntity -> Optional.ofNullable(optionalRespEntity.getBody())
            .ifPresent(optionalRespBody -> Optional.ofNullable(optionalRespBody.get(ERRORS))
                .ifPresent(optionalErrors -> optionalErrors.forEach(error -> {
                  String code = error.get(CODE).asText();
                  if ("error.invalidCredentials".equals(code)) {
                    throw new InvalidLaunchPasswordException();
                  }
                }))));
    return getExceptionForResponse(responseEntity, userContext,
        new LaunchApplicationException(appKey.getAppName()));
    }


  /**
   * V1 covers SAML web apps and V2 virtual apps. Any version other than V1 gets the virtual-app
   * wording.
   */
  private LocalizationParamValueException handleRateLimitException(String version) {
    if (V1.equals(version)) {
      return new RateLimitExceededException("Web apps(SAML apps)");
    } else {
      return new RateLimitExceededException("Virtual apps(Citrix or View Apps)");
    }
  }
  /**
   * Subtype groups that decide which launch flows accept a key. checkLaunchUrlSupportedApps is
   * true when any of the three groups matches.
   */
  private final Predicate<AppKey> checkViewApp =
      appKey -> (appKey.getAppSubType() == AppSubType.VIEWAPP
          || appKey.getAppSubType() == AppSubType.VIEWPOOL);

  private final Predicate<AppKey> checkXenApp =
      appKey -> (appKey.getAppSubType() == AppSubType.XENAPP
          || appKey.getAppSubType() == AppSubType.XENAPPDELIVERYGROUP);

  private final Predicate<AppKey> checkDesktoneApp =
      appKey -> (appKey.getAppSubType() == AppSubType.DESKTONEAPPLICATION
          || appKey.getAppSubType() == AppSubType.DESKTONEDESKTOP);

  private final Predicate<AppKey> checkLaunchUrlSupportedApps =
      appKey -> checkXenApp.test(appKey) || checkViewApp.test(appKey) || checkDesktoneApp.test(appKey);

  /**
   * Deferred decision for tenant settings: the returned function tests the captured response and
   * either builds customizations for tenantId or logs and yields empty.
   */
  private BiFunction<
      Predicate<ResponseEntity<JsonNode>>,
      BiFunction<ResponseEntity<JsonNode>, String, Optional<TenantCustomizations>>,
      Optional<TenantCustomizations>> obtainTenantSettings(
      ResponseEntity<JsonNode> responseEntity, String tenantId
  ) {
    return (when2xxSuccessful, createTenantSettings) ->
        when2xxSuccessful.test(responseEntity) ? createTenantSettings.apply(responseEntity, tenantId)
            : when2xxFailed(responseEntity);
  }

  /**
   * Logs the failed response and returns Optional.empty(), so tenant-settings failures never throw
   * from here.
   */
  private Optional<TenantCustomizations> when2xxFailed(ResponseEntity<JsonNode> responseEntity) {
    LOGGER.error(WORKSPACE_ERROR, responseEntity);
    return Optional.empty();
  }

  /**
   * Shared success test passed as a method reference to the obtain* helpers.
   */
  private boolean when2xxSuccessful(ResponseEntity<JsonNode> responseEntity) {
    return responseEntity.getStatusCode().is2xxSuccessful();
  }

  /**
   * Same deferred pattern as obtainTenantSettings, for the modules response.
   */
  private BiFunction<Predicate<ResponseEntity<JsonNode>>, Function<ResponseEntity<JsonNode>,
      Optional<Modules>>, Optional<Modules>> obtainModulesInfo(ResponseEntity<JsonNode> responseEntity) {
    return (when2xxSuccessful, createModulesInfo) -> when2xxSuccessful.test(responseEntity) ?
            createModulesInfo.apply(responseEntity) : whenModules2xxFailed(responseEntity);
  }

  private Optional<Modules> whenModules2xxFailed(ResponseEntity<JsonNode> responseEntity) {
    LOGGER.error(WORKSPACE_ERROR, responseEntity);
    return Optional.empty();
  }

  /**
   * Reads "items" as an array of {name, enabled}. Only names that equal a Modules.Module getName()
   * are recorded; unknown names are ignored and unlisted modules are left unset. For items
   * [{name:"x",enabled:true}], if x is a known module's name, that module is marked enabled.
   */
  private Optional<Modules> createModulesInfo(ResponseEntity<JsonNode> responseEntity) {
    ArrayNode modules = (ArrayNode) responseEntity.getBody().get("items");
    Map<String, Boolean> enabledVals = new HashMap<>();
    modules.forEach(module -> {
      enabledVals.put(module.get(NAME).asText(), module.get("enabled").asBoolean());
    });
    Modules moduleInfo = new Modules();
    for (Modules.Module m : Modules.Module.values()) {
      Boolean val = enabledVals.get(m.getName());
      if (Objects.nonNull(val)) {
        moduleInfo.addModuleEnablementForModule(m, val.booleanValue());
      }
    }
    return Optional.of(moduleInfo);
  }

  /**
   * GETs an OTA resource for the given URL using the context's own access token, and wraps the
   * body string in OTA. An empty token is only logged; the request is still sent.
   */
  @Override
  public OTA obtainOta(AdapterAttributes adapterAttributes, UserContext userContext, String url) {

    if (StringUtils.isEmpty(userContext.getAccessToken())) {
      LOGGER.error("Received empty suite token for user {}, device {} - {}",
          userContext.getAuthenticatedUserName(),
          userContext.getDeviceType(),
          userContext.getDeviceUdid());
    }

    WorkspaceAdapterAttributes wsAdapterAttributes =
        typecastWsAdapterAttributes(adapterAttributes);
    HttpHeaders httpHeaders = new HttpHeaders();
    setUserIp(userContext, httpHeaders);

    String otaUrlTemplate =
        wsAdapterAttributes.getUrl() + "/SAAS/API/1.0/REST/user/resources/ota?resource={resource}";

    // The resource URL is placed into the {resource} query placeholder of the template.
    String otaUrl = UrlUtils.replaceUriTemplateParams(otaUrlTemplate, "resource",
        url);

    httpHeaders.set(HttpHeaders.AUTHORIZATION, HZN_HEADER
        + userContext.getAccessToken());

    HttpRequestData requestData =
        new HttpRequestData(otaUrl, HttpMethod.GET, httpHeaders,
            JsonUtils.getJsonAsStream(EMPTY_JSON));
    ResponseEntity<String> responseEntity =
        httpClient.executeRequestSync(requestData, String.class);
    if (responseEntity.getStatusCode().is2xxSuccessful()) {
      String response = responseEntity.getBody();
      return new OTA(response);
    }

    throw getExceptionForResponse(responseEntity, userContext,
        new CatalogException(adapterAttributes.getAdapterType()));
  }

  /**
   * Submits a SCIM password change. The body is {"schemas":[core, extension], "<extension urn>":
   * {"newPassword", "challenges"}}. A 2xx reply gives a wrapper with the status only. A failure
   * with an "Errors" list gives a wrapper with those errors. Any other reply throws
   * InvalidServerResponseException.
   */
  @Override
  public PasswordChangeResponseWrapper changePassword(AdapterAttributes adapterAttributes,
      UserContext userContext, PasswordChangeRequestDetails passwordChangeRequestDetails) {
    Preconditions.checkArgument(adapterAttributes != null, ADAPTER_ATTRS_IS_NULL);
    Preconditions.checkArgument(userContext != null, USER_CONTEXT_IS_NULL);
    Preconditions.checkArgument(passwordChangeRequestDetails != null,
        "Password change request body is null.");
    WorkspaceAdapterAttributes wsAdapterAttributes =
        typecastWsAdapterAttributes(adapterAttributes);
    HttpHeaders httpHeaders = new HttpHeaders();

    // Prepare the request data

    Map<String, Object> requestJsonMap = new HashMap<>();

    requestJsonMap.put(SCHEMAS, SCHEMAS_ARRAY);

    Map<String, Object> passwordChangeRequestMap = new HashMap<>();

    passwordChangeRequestMap
        .put("newPassword", passwordChangeRequestDetails.getNewPassword());
    passwordChangeRequestMap
        .put("challenges", passwordChangeRequestDetails.getChallenges());

    requestJsonMap.put(SCHEMAS_EXTENSION, passwordChangeRequestMap);

    // Prepare request headers
    setUserIp(userContext, httpHeaders);
    httpHeaders.set(HttpHeaders.AUTHORIZATION, HZN_HEADER
        + workspaceAuthService.getAccessTokenForUser(userContext, wsAdapterAttributes));
    if (Objects.nonNull(userContext.getLocale())) {
      httpHeaders.set("Accept-Language", userContext.getLocale().toLanguageTag());
    }

    httpHeaders.setContentType(MediaType.APPLICATION_JSON);

    HttpRequestData requestData =
        new HttpRequestData(wsAdapterAttributes.getUrl()
            + "/SAAS/jersey/manager/api/scim/PasswordChangeRequests", HttpMethod.POST, httpHeaders,
            JsonUtils.getJsonAsStream(JsonUtils.convertToJson(requestJsonMap)));
    // The error-body variant is needed because failures are answered by reading the "Errors" list.
    ResponseEntity<JsonNode> responseEntity =
        httpClient.executeRequestSyncAndGetErrorBody(requestData, JsonNode.class);

    // Read and process request
    PasswordChangeResponseWrapper passwordChangeResponseWrapper = null;

    if (responseEntity.getStatusCode().is2xxSuccessful()) {
      passwordChangeResponseWrapper =
          new PasswordChangeResponseWrapper(responseEntity.getStatusCode());

      return passwordChangeResponseWrapper;
    } else if (responseEntity.hasBody() && responseEntity.getBody().has(ERROR)) {

      List<PasswordChangeErrorResponse> details = new ArrayList<>();
      Optional.ofNullable(responseEntity.getBody())
          .ifPresent(optionalRespBody -> Optional.ofNullable(optionalRespBody.get(ERROR))
              .ifPresent(optionalErrors -> optionalErrors.forEach(error -> {
                // Only codes "400" and "500" are accepted; any other code throws
                // InvalidServerResponseException from inside the lambda. Each accepted error is
                // reported with code "400" and the server's description. For example {code:"500",
                // description:"too short"} becomes code 400 with "too short".
                String code = error.get(CODE).asText();
                if (!"500".equals(code) && !"400".equals(code)) {
                  throw new InvalidServerResponseException();
                }
                String description = error.get(DESCRIPTION).asText();
                details.add(new PasswordChangeErrorResponse(new PasswordChangeErrorResponse.Builder()
                    .withCode(String.valueOf(HttpStatus.BAD_REQUEST.value()))
                    .withDescription(description)));
              })));
      passwordChangeResponseWrapper =
          new PasswordChangeResponseWrapper(responseEntity.getStatusCode(), details);
      return passwordChangeResponseWrapper;
    } else {
      throw new InvalidServerResponseException();
    }
  }

  /**
   * Checks the account type through a user-type details call. For a LOCAL user it fetches the
   * tenant password policy. A non-LOCAL type or a failed policy request throws
   * InvalidServerResponseException. With no extension object or no internalUserType, an empty
   * policy is returned.
   */
  @Override
  public PasswordPolicyResponse getPasswordPolicies(AdapterAttributes adapterAttributes,
      UserContext userContext) {

    Preconditions.checkArgument(adapterAttributes != null, ADAPTER_ATTRS_IS_NULL);
    Preconditions.checkArgument(userContext != null, USER_CONTEXT_IS_NULL);
    final JsonNode userTypeResponse = makeUserDetailsCall(userContext, adapterAttributes, Boolean.TRUE);
    PasswordPolicyResponse.Builder builder = PasswordPolicyResponse.builder();
    if (userTypeResponse == null) {
      return builder.build();
    }

    Optional.ofNullable(userTypeResponse.get(SCHEMAS_EXTENSION))
        .ifPresent(scimExtension -> Optional.ofNullable(scimExtension.get("internalUserType"))
            .ifPresent(accountType -> {
              // only a local user has a password policy to fetch
              if ("LOCAL".equals(accountType.asText())) {
                WorkspaceAdapterAttributes wsAdapterAttributes =
                    typecastWsAdapterAttributes(adapterAttributes);

                HttpHeaders httpHeaders = new HttpHeaders();
                List<MediaType> mediaTypes = new ArrayList<>();
                mediaTypes.add(new MediaType(APPLICATION, PASSWORD_POLICY_CONTENT_TYPE));

                setUserIp(userContext, httpHeaders);
                httpHeaders.set(HttpHeaders.AUTHORIZATION, HZN_HEADER
                    + workspaceAuthService.getAccessTokenForUser(userContext, wsAdapterAttributes));
                httpHeaders.setAccept(mediaTypes);

                HttpRequestData requestData = new HttpRequestData(
                    wsAdapterAttributes.getUrl() + "/SAAS/jersey/manager/api/tenants/tenant/passwordpolicy",
                    HttpMethod.GET, httpHeaders, null);

                ResponseEntity<JsonNode> responseEntity =
                    httpClient.executeRequestSync(requestData, JsonNode.class);

                if (responseEntity.getStatusCode().is2xxSuccessful()) {
                  // process response
                  JsonNode response = responseEntity.getBody();

                  // Count fields are read with asInt. The three long fields become null when the
                  // server sends JSON null, so callers can tell "not set" from zero.
                  builder.minLen(response.get("minLen").asInt())
                      .minLower(response.get("minLower").asInt())
                      .minUpper(response.get("minUpper").asInt())
                      .minDigit(response.get("minDigit").asInt())
                      .minSpecial(response.get("minSpecial").asInt())
                      .history(response.get("history").asInt())
                      .tempPasswordTtl(response.get("tempPasswordTtl").asInt())
                      .maxConsecutiveIdenticalCharacters(
                          response.get("maxConsecutiveIdenticalCharacters").asInt())
                      .passwordTtlInHours(
                          response.get("passwordTtlInHours").isNull() ? null :
                              Long.valueOf(response.get("passwordTtlInHours").asLong()))
                      .notificationThreshold(
                          response.get("notificationThreshold").isNull() ? null :
                              Long.valueOf(response.get("notificationThreshold").asLong()))
                      .notificationInterval(
                          response.get("notificationInterval").isNull() ? null :
                              Long.valueOf(response.get("notificationInterval").asLong()));
                } else {
                  throw new InvalidServerResponseException();
                }
              } else {
                throw new InvalidServerResponseException();
              }
            }));
    return builder.build();
  }

  /**
   * GETs the tenant branding without an Authorization header and maps it with
   * wsBrandingToGreenBoxBranding. A non-2xx reply is logged and gives Optional.empty().
   */
  @Override
  public Optional<BrandingDetails> getBrandingDetails(AdapterAttributes adapterAttributes) {
    WorkspaceAdapterAttributes wsAdapterAttributes =
        typecastWsAdapterAttributes(adapterAttributes);
    HttpHeaders httpHeaders = new HttpHeaders();
    String brandingUrl = wsAdapterAttributes.getUrl()
        + "/SAAS/jersey/manager/api/branding";

    List<MediaType> mediaTypes = new ArrayList<>();
    httpHeaders.setAccept(mediaTypes);
    httpHeaders.setContentType(new MediaType(APPLICATION, BRANDING_CONTENT_TYPE, UTF_8_CHARSET));

    HttpRequestData requestData =
        new HttpRequestData(brandingUrl,
            HttpMethod.GET,
            httpHeaders,
            JsonUtils.getJsonAsStream(EMPTY_JSON));
    ResponseEntity<JsonNode> responseEntity =
        httpClient.executeRequestSync(requestData, JsonNode.class);
    if (responseEntity.getStatusCode().is2xxSuccessful()) {
      JsonNode response = responseEntity.getBody();
      return Optional.of(wsBrandingToGreenBoxBranding(wsAdapterAttributes.getUrl(), response));
    }
    LOGGER.error(WORKSPACE_ERROR, responseEntity);
    return Optional.empty();
  }

  /**
   * GETs SAML artifacts for the given client IP and turns each item into a ViewBrokerSso holding
   * the pod GUID and an SSO URL from getSsoUrlFromJsonItem. A failure is logged several ways and
   * throws CatalogException, or UnauthorizedAccessException on 401.
   */
  public List<ViewBrokerSso> getViewBrokerSsos(AdapterAttributes adapterAttributes,
      UserContext userContext, String clientIpAddress) {

    // Uses the plain adapterAttributes URL. The typecast happens only when the token is requested
    // below.
    String requestUrl = adapterAttributes.getUrl()
        + UrlUtils.replaceUriTemplateParams(
        "/SAAS/jersey/manager/api/viewpodsartifacts?clientipaddress={clientipaddress}",
        "clientipaddress", clientIpAddress);

    HttpHeaders httpHeaders = new HttpHeaders();
    setUserIp(userContext, httpHeaders);
    httpHeaders.set(HttpHeaders.AUTHORIZATION, HZN_HEADER
        + workspaceAuthService.getAccessTokenForUser(userContext,
        typecastWsAdapterAttributes(adapterAttributes)));

    httpHeaders.setAccept(Collections.singletonList(new MediaType(APPLICATION,
        VIEW_BROKER_SSO_ACCEPT_TYPE)));

    HttpRequestData requestData =
        new HttpRequestData(requestUrl, HttpMethod.GET, httpHeaders, JsonUtils
            .getJsonAsStream(EMPTY_JSON));

    LOGGER.info("Requesting WORKSPACE View Broker Ssos with URL {}", requestUrl);
    ResponseEntity<JsonNode> responseEntity = httpClient.executeRequestSync(requestData,
        JsonNode.class);
    if (responseEntity.getStatusCode().is2xxSuccessful()) {
      LOGGER.info("WORKSPACE view-broker-ssos API returned successfully.");
      List<ViewBrokerSso> results = new ArrayList<>();
      responseEntity.getBody().get("items").forEach(item -> {
        String viewPodGuid = item.get("viewPodGuid").asText();
        String ssoUrl = getSsoUrlFromJsonItem(item);
        results.add(new ViewBrokerSso(new ViewBrokerSso.Builder()
            .setViewPodGUID(viewPodGuid)
            .setSsoUrl(ssoUrl)
        ));
      });
      return results;
    }
    LOGGER.error(WORKSPACE_ERROR, responseEntity);
    LOGGER.error("responseEntity.getStatusCode()={}", responseEntity.getStatusCode());
    JsonNode responseBodyJson = responseEntity.getBody();
    LOGGER.error("responseBodyJson={}", responseBodyJson);
    if (responseBodyJson != null) {
      LOGGER.error(WORKSPACE_ERROR, responseBodyJson);
    }
    throw getExceptionForResponse(responseEntity, userContext,
        new CatalogException(AdapterType.WORKSPACE));
  }

  /**
   * GETs the password vault root resource from the vault service URL. It sends no Authorization
   * header, only IP, locale and User-Agent. It returns the 2xx response or null, never an
   * exception, and both vault methods below treat null as "nothing to do".
   */
  @Override
  public ResponseEntity<JsonNode> getPasswordVaultRootApi(AdapterAttributes adapterAttributes,
                                               UserContext userContext) {

    Preconditions.checkArgument(adapterAttributes != null, ADAPTER_ATTRS_IS_NULL);
    Preconditions.checkArgument(userContext != null, USER_CONTEXT_IS_NULL);

    WorkspaceAdapterAttributes wsAdapterAttributes = typecastWsAdapterAttributes(adapterAttributes);
    String requestUrl = wsAdapterAttributes.getPvServiceUrl()
        + "/pwvault/resources/api";

    HttpHeaders httpHeaders = new HttpHeaders();
    setUserIp(userContext, httpHeaders);
    if (Objects.nonNull(userContext.getLocale())) {
      httpHeaders.set("Accept-Language", userContext.getLocale().toLanguageTag());
    }
    httpHeaders.set(HttpHeaders.USER_AGENT, userContext.getUserAgent());

    HttpRequestData requestData = new HttpRequestData(requestUrl, HttpMethod.GET, httpHeaders,
       JsonUtils.getJsonAsStream(EMPTY_JSON));

    LOGGER.info("Requesting Password Vault Resource API with URL {}", requestUrl);
    ResponseEntity<JsonNode> responseEntity = httpClient
        .executeRequestSyncAndGetErrorBody(requestData, JsonNode.class);

    if (responseEntity.getStatusCode().is2xxSuccessful()) {
      LOGGER.info("Password Vault API returned successfully.");
      return responseEntity;
    }
    return null;
  }

  /**
   * Reads the vault website link from the root resource, then GETs the app's entry at <pv
   * url>/pwvault/resources/api/<link>/<app id>. A 2xx reply is parsed by
   * processPVAppCredentialAPIResponse. Other statuses are logged and give Optional.empty(). A null
   * root response ends early with Optional.empty().
   */
  @Override
  public Optional<PasswordVaultAppCredentials> getPasswordVaultAppCredentials(AdapterAttributes adapterAttributes,
                                               UserContext userContext, AppKey appKey) {
    Preconditions.checkArgument(adapterAttributes != null, ADAPTER_ATTRS_IS_NULL);
    Preconditions.checkArgument(userContext != null, USER_CONTEXT_IS_NULL);
    Preconditions.checkArgument(appKey != null, APP_KEY_IS_NULL);

    ResponseEntity<JsonNode> pvRootResp = getPasswordVaultRootApi(adapterAttributes, userContext);

    if (pvRootResp == null) {
      return Optional.empty();
    }
    JsonNode response = pvRootResp.getBody();

    // get the link from _links.hw-pwvault-website
    String hwpwvaultwebsiteLink  = response.get(LINKS)
        .get("hw-pwvault-website").get(HREF).asText();

    // use this link and the appId to get details about the Password Vault App
    WorkspaceAdapterAttributes wsAdapterAttributes = typecastWsAdapterAttributes(adapterAttributes);
    String requestUrl = wsAdapterAttributes.getPvServiceUrl()
        + "/pwvault/resources/api" + "/"
        + hwpwvaultwebsiteLink + "/" + getAdapterAppId(appKey);

    HttpHeaders httpHeaders = new HttpHeaders();
    setUserIp(userContext, httpHeaders);
    httpHeaders.set(HttpHeaders.AUTHORIZATION, workspaceAuthService.getAccessTokenForUser(
        userContext, typecastWsAdapterAttributes(adapterAttributes)));
    if (Objects.nonNull(userContext.getLocale())) {
      httpHeaders.set("Accept-Language", userContext.getLocale().toLanguageTag());
    }
    httpHeaders.set(HttpHeaders.USER_AGENT, userContext.getUserAgent());

    HttpRequestData requestData = new HttpRequestData(requestUrl, HttpMethod.GET, httpHeaders,
        JsonUtils.getJsonAsStream(EMPTY_JSON));

    ResponseEntity<JsonNode> responseEntity = httpClient
        .executeRequestSyncAndGetErrorBody(requestData, JsonNode.class);

    // Same deferred success/failure pattern as tenant settings and modules, for vault credentials.
    return obtainPasswordVaultAppCredentialDetails(responseEntity).apply(this::when2xxSuccessful,
        this::processPVAppCredentialAPIResponse);
  }


  /**
   * Writes credentials for an ANYAPP / PASSWORDVAULT app to the same per-app vault URL that the
   * read method uses. If the root call fails it returns quietly without a request. A non-2xx write
   * throws SetAppPasswordException, or UnauthorizedAccessException on 401.
   */
  @Override
  public void setPasswordVaultAppCredentials(AdapterAttributes adapterAttributes,
                                             UserContext userContext, AppKey appKey,
                                             PasswordVaultAppCredentials pvAppCredentials) {
    Preconditions.checkArgument(adapterAttributes != null, ADAPTER_ATTRS_IS_NULL);
    Preconditions.checkArgument(userContext != null, USER_CONTEXT_IS_NULL);
    Preconditions.checkArgument(appKey != null, APP_KEY_IS_NULL);
    Preconditions.checkArgument(appKey.getAppType() == AppType.ANYAPP,
        "Not an Any App");
    Preconditions.checkArgument(appKey.getAppSubType() == AppSubType.PASSWORDVAULT,
        "Not a Password Vault App");

    ResponseEntity<JsonNode> pvRootResp = getPasswordVaultRootApi(adapterAttributes, userContext);

    if (pvRootResp == null) {
      return;
    }
    JsonNode response = pvRootResp.getBody();

    HttpHeaders httpHeaders = new HttpHeaders();

    // get the link from _links.hw-pwvault-website
    String hwpwvaultwebsiteLink  = response.get(LINKS)
        .get("hw-pwvault-website").get(HREF).asText();

    // Prepare the request headers
    setUserIp(userContext, httpHeaders);
    httpHeaders.set(HttpHeaders.AUTHORIZATION, workspaceAuthService.getAccessTokenForUser(
        userContext, typecastWsAdapterAttributes(adapterAttributes)));
    if (Objects.nonNull(userContext.getLocale())) {
      httpHeaders.set("Accept-Language", userContext.getLocale().toLanguageTag());
    }

    WorkspaceAdapterAttributes wsAdapterAttributes = typecastWsAdapterAttributes(adapterAttributes);

    String requestUrl = wsAdapterAttributes.getPvServiceUrl()
        + "/pwvault/resources/api" + "/"
        + hwpwvaultwebsiteLink
        + "/" + getAdapterAppId(appKey);

    httpHeaders.set(HttpHeaders.USER_AGENT, userContext.getUserAgent());
    httpHeaders.setContentType(MediaType.APPLICATION_JSON);

    // Builds the body as name/value pairs. With names Email and Password it holds both pairs
    // joined by a comma, and with a single name only that pair. With neither name it is "{}". The
    // comma is added only when both names are non-empty.
    StringBuilder reqPayload = new StringBuilder("{");
    if (!StringUtils.isEmpty(pvAppCredentials.getUserNameCredentialName())) {
      // String.valueOf turns a null user name or password into the text "null" before it is
      // serialised.
      reqPayload.append(JsonUtils.convertToJson(pvAppCredentials.getUserNameCredentialName()))
          .append(": ")
          .append(JsonUtils.convertToJson(String.valueOf(pvAppCredentials.getUserName())));
    }

    if (!StringUtils.isEmpty(pvAppCredentials.getUserNameCredentialName()) &&
        !StringUtils.isEmpty(pvAppCredentials.getPasswordCredentialName())) {
      reqPayload.append(',');
    }

    if (!StringUtils.isEmpty(pvAppCredentials.getPasswordCredentialName())) {
      reqPayload.append(JsonUtils.convertToJson(pvAppCredentials.getPasswordCredentialName()))
          .append(": ")
          .append(JsonUtils.convertToJson(String.valueOf(pvAppCredentials.getPassword())));
    }
    reqPayload.append('}');

    HttpRequestData requestData =
        new HttpRequestData(requestUrl, HttpMethod.PUT, httpHeaders,
            JsonUtils.getJsonAsStream(reqPayload.toString()));
    ResponseEntity<JsonNode> responseEntity =
        httpClient.executeRequestSync(requestData, JsonNode.class);
    if (!responseEntity.getStatusCode().is2xxSuccessful()) {
      throw getExceptionForResponse(responseEntity, userContext,
          new SetAppPasswordException(AdapterType.WORKSPACE, appKey.getAppId()));
    }

  }

  /**
   * GETs one user by id, including the people-search extension, with the user's token and no
   * adapter typecast. Attributes that are present fill the User. A non-2xx status goes through
   * prepareException.
   */
  @Override
  public User getUser(UserContext userContext, AdapterAttributes adapterAttributes, String userId) {
    HttpHeaders httpHeaders = new HttpHeaders();
    List<MediaType> mediaTypes = new ArrayList<>();
    mediaTypes.add(MediaType.APPLICATION_JSON);
    httpHeaders.setAccept(mediaTypes);
    httpHeaders.set(HttpHeaders.AUTHORIZATION, HZN_HEADER
        + workspaceAuthService.getAccessTokenForUser(userContext, adapterAttributes));
    String userDetailsUrl = adapterAttributes.getUrl() + UrlUtils
        .replaceUriTemplateParams(
            "/SAAS/jersey/manager/api/scim/Users/{userId}?customSchemaExtensionTypes=peopleSearchUser",
            "userId",
            userId);
    HttpRequestData requestData =
        new HttpRequestData(UrlUtils.encodeQuery(userDetailsUrl),
            HttpMethod.GET, httpHeaders,
            null);
    ResponseEntity<JsonNode> responseEntity =
        httpClient.executeRequestSync(requestData, JsonNode.class);

    if (responseEntity.getStatusCode().is2xxSuccessful()) {
      final JsonNode userNode = responseEntity.getBody();
      User.Builder builder = User.builder();
      Optional.ofNullable(userNode.get(ID))
          .ifPresent(idNode -> builder.id(idNode.asText()));
      Optional.ofNullable(userNode.get(TITLE))
          .ifPresent(title -> builder.title(title.asText()));
      Optional.ofNullable(userNode.get("country"))
          .ifPresent(country -> builder.country(country.asText()));
      Optional.ofNullable(userNode.get("postalCode"))
          .ifPresent(postalCode -> builder.postalCode(postalCode.asText()));
      Optional.ofNullable(userNode.get("locality"))
          .ifPresent(locality -> builder.locality(locality.asText()));
      Optional.ofNullable(userNode.get("region"))
          .ifPresent(region -> builder.region(region.asText()));
      Optional.ofNullable(userNode.get(NAME)).ifPresent(nameNode -> {
        Optional.ofNullable(nameNode.get(GIVEN_NAME))
            .ifPresent(givenName -> builder.firstName(givenName.asText()));
        Optional.ofNullable(nameNode.get(FAMILY_NAME))
            .ifPresent(familyName -> builder.lastName(familyName.asText()));
      });
      // The size check keeps an empty emails array from reaching get(0).
      Optional.ofNullable(userNode.get(EMAILS)).ifPresent(emails -> {
        if (emails.size() > 0) {
          Optional.ofNullable(emails.get(0)).ifPresent(email ->
              Optional.ofNullable(email.get("value"))
                  .ifPresent(emailValue -> builder.emailAddress(emailValue.asText()))
          );
        }
      });
      // Contact and organisation fields come from the people-search extension object; each one is
      // optional.
      Optional.ofNullable(userNode.get(SCIM_SCHEMA_PEOPLE_SEARCH_USER_DETAILS))
          .ifPresent(peopleSearchUserDetails -> {
            Optional
                .ofNullable(peopleSearchUserDetails.get("address"))
                .ifPresent(address -> builder.address(address.asText()));
            Optional
                .ofNullable(peopleSearchUserDetails.get("telephoneNumber"))
                .ifPresent(phoneNumber -> builder.phoneNumber(phoneNumber.asText()));
            Optional
                .ofNullable(peopleSearchUserDetails.get("alternatePhoneNumber"))
                .ifPresent(alternatePhoneNumber -> builder.alternatePhoneNumber(
                    alternatePhoneNumber.asText()));
            Optional
                .ofNullable(peopleSearchUserDetails.get("slack"))
                .ifPresent(slack -> builder.slack(slack.asText()));
            Optional
                .ofNullable(peopleSearchUserDetails.get("skypeForBusiness"))
                .ifPresent(skypeForBusiness -> builder.skypeForBusiness(skypeForBusiness.asText()));
            Optional
                .ofNullable(peopleSearchUserDetails.get("socialCast"))
                .ifPresent(socialCast -> builder.socialCast(socialCast.asText()));
            Optional
                .ofNullable(peopleSearchUserDetails.get("linkedInProfileUrl"))
                .ifPresent(
                    linkedInProfileUrl -> builder.linkedInProfileUrl(linkedInProfileUrl.asText()));
            Optional
                .ofNullable(peopleSearchUserDetails.get("physicalDeliveryOfficeName"))
                .ifPresent(physicalDeliveryOfficeName -> builder.physicalDeliveryOfficeName(
                    physicalDeliveryOfficeName.asText()));
            Optional
                .ofNullable(peopleSearchUserDetails.get("mobile"))
                .ifPresent(mobile -> builder.mobile(mobile.asText()));

            Optional
                .ofNullable(peopleSearchUserDetails.get("businessUnit"))
                .ifPresent(businessUnit -> builder.businessUnit(businessUnit.asText()));
            Optional
                .ofNullable(peopleSearchUserDetails.get("managerDN"))
                .ifPresent(managerDN -> builder.managerDN(managerDN.asText()));
            Optional
                .ofNullable(peopleSearchUserDetails.get("skills"))
                .ifPresent(skills -> builder.skills(skills.asText()));
          });
      Optional.ofNullable(userNode.get(SCIM_SCHEMA_USER_SUMMARY_HIERARCHY))
          .ifPresent(usersummaryhierarchy ->
              Optional.ofNullable(usersummaryhierarchy.get("imageURL"))
                  .ifPresent(imageUrl -> builder.imageURL(imageUrl.asText()))
          );
      // Cost centre and employee number come from the SCIM enterprise extension when it is
      // present.
      Optional.ofNullable(userNode.get("urn:scim:schemas:extension:enterprise:1.0"))
          .ifPresent(enterprise -> {
            Optional.ofNullable(enterprise.get("costCenter"))
                .ifPresent(costCenter -> builder.costCenter(costCenter.asText()));
            Optional.ofNullable(enterprise.get("employeeNumber"))
                .ifPresent(
                    employeeNumber -> builder.employeeNumber(employeeNumber.asText()));
          });
      // distinguishedName is read from the workspace extension object named by SCHEMAS_EXTENSION.
      Optional.ofNullable(userNode.get(SCHEMAS_EXTENSION))
          .ifPresent(peopleSearchUserName ->
              Optional.ofNullable(peopleSearchUserName.get("distinguishedName"))
                  .ifPresent(distinguishedName ->
                      builder.distinguishedName(distinguishedName.asText())
                  )
          );
      return builder.build();
    }
    int httpStatusCode = responseEntity.getStatusCode().value();

    throw prepareException(userContext, httpStatusCode);
  }


  /**
   * Maps 401 and 403 to exceptions carrying the tenant and device from the context. Other statuses
   * go to the context-free overload: 404 gives ResourceNotFoundException, 400
   * InvalidRequestException, 500 InvalidServerResponseException.
   */
  private LocalizationParamValueException prepareException(UserContext userContext,
      int httpStatusCode) {
    if (httpStatusCode == HttpStatus.UNAUTHORIZED.value()) {
      return new UnauthorizedAccessException(
          AdapterType.WORKSPACE,
          userContext.getTenantCode(),
          userContext.getDeviceUdid(),
          userContext.getDeviceType());
    } else if (httpStatusCode == HttpStatus.FORBIDDEN.value()) {
      return new AccessDeniedException(
          AdapterType.WORKSPACE,
          userContext.getTenantCode(),
          userContext.getDeviceUdid(),
          userContext.getDeviceType());
    }
    return prepareException(httpStatusCode);
  }

  /**
   * Status-to-exception table without context. Any status it does not list, including 5xx, falls
   * through to InvalidServerResponseException.
   */
  private LocalizationParamValueException prepareException(int httpStatusCode) {
    if (httpStatusCode == HttpStatus.NOT_FOUND.value()) {
      return new ResourceNotFoundException();
    } else if (httpStatusCode == HttpStatus.BAD_REQUEST.value()) {
      return new InvalidRequestException();
    } else if (httpStatusCode == HttpStatus.CONFLICT.value()) {
      return new ResourceConflictException();
    } else if (httpStatusCode == HttpStatus.UNAUTHORIZED.value()) {
      return new UnauthorizedAccessException();
    } else if (httpStatusCode == HttpStatus.FORBIDDEN.value()) {
      return new AccessDeniedException();
    }
    return new InvalidServerResponseException();
  }

  /**
   * Deferred success/failure choice for the vault credential response, following the same pattern
   * as obtainTenantSettings.
   */
  private BiFunction<Predicate<ResponseEntity<JsonNode>>, Function<ResponseEntity<JsonNode>,
      Optional<PasswordVaultAppCredentials>>, Optional<PasswordVaultAppCredentials>>
      obtainPasswordVaultAppCredentialDetails(ResponseEntity<JsonNode> responseEntity) {
    return (when2xxSuccessful, processPVAppCredentialAPIResponse) -> when2xxSuccessful.test(responseEntity)
        ? processPVAppCredentialAPIResponse.apply(responseEntity)
        : whenPasswordVaultAppCredential2xxFailed(responseEntity);
  }

  /**
   * Logs and returns Optional.empty(), so vault read failures do not throw.
   */
  private Optional<PasswordVaultAppCredentials> whenPasswordVaultAppCredential2xxFailed(
      ResponseEntity<JsonNode> responseEntity) {
    LOGGER.error(WORKSPACE_ERROR, responseEntity);
    return Optional.empty();
  }

  /* This method returns the details of password vault credentials api as Optional<PasswordVaultAppCredentials>.
   * The  PasswordVaultAppCredentials is a domain object holding 4 fields corresponding to
   * userNameName, userName, passWordName and password. Basically the values associated with these fields
   * are derived from the "credentials" and "actions" json objects retrieved from Password Vault API
   * Following is a sample password vault credential details api response :
   *  {
   *         	"credentials": {
   *            		"Email": "user2",
   *           	"Password": "123"
   *         	},
   *        	"actions": [
   *            		{
   *                		"actionName": "Navigate",
   *                		"actionValue": "https://www.googlemail.com"
   *            		},
   *            		{
   *                		"actionName": "WaitForReady",
   *                		"actionValue": "2000"
   *            		},
   *            		{
   *                		"actionName": "GetContents",
   *                		"actionValue": "<html>...</html>"
   *            		},
   *            		{
   *                		"actionName": "Click",
   *                		"actionValue": "<input class=\"ebtn\" placeholder=\"Email\" type=\"text\" autocomplete=\"off\" id=\"Email\" name=\"Email\" tabindex=\"1\">"
   *            		},
   *            		{
   *                		"actionName": "WriteUserCredential",
   *                		"actionValue": "Email"
   *            		},
   *            		{
   *               		 "actionName": "Click",
   *                		"actionValue": "<input class=\"ebtn\" placeholder=\"Password\" type=\"password\" autocomplete=\"off\" id=\"Passwd\" type=\"password\" name=\"Passwd\" tabindex=\"2\">"
   *            		},
   *            		{
   *                		"actionName": "WriteUserCredential",
   *                		"actionValue": "Password"
   *            		},
   *            		{
   *                		"actionName": "Click",
   *                		"actionValue": "<input class=\"rc-button rc-button-submit\" id=\"signIn\" name=\"signIn\" value=\"Sign In\" tabindex=\"13\" type=\"submit\">"
   *            		},
   *            		{
   *                		"actionName": "FillFormAndSubmit"
   *            		}
   *        	]
   *    }
   */
  private Optional<PasswordVaultAppCredentials> processPVAppCredentialAPIResponse(
          ResponseEntity<JsonNode> responseEntity) {
    // Scans the actions in order and stops once both field names are found. A Click whose value
    // contains type="text" and is directly followed by WriteUserCredential gives the user-name
    // field, and type="password" gives the password field. The counter i tracks the current
    // position so actionsNode.get(i + 1) reads the following action. In the sample above,
    // positions 3/4 give "Email" and 5/6 give "Password".
    JsonNode response = responseEntity.getBody();
    JsonNode actionsNode = response.get("actions");
    String userNameField = null;
    String passwordField = null;
    if (actionsNode.isArray()) {
      Iterator<JsonNode> elems = actionsNode.elements();
      int i = 0;
      while (elems.hasNext() && (StringUtils.isEmpty(userNameField)  || StringUtils
          .isEmpty(passwordField))) {
        JsonNode currNode = elems.next();
        String actionName = currNode.get(ACTION_NAME).asText();
        String actionVal = currNode.get(ACTION_VALUE).asText();
        // The text check comes first, so a Click value containing both type markers would set the
        // user-name field.
        if (StringUtils.isEmpty(userNameField) && CLICK.equals(actionName)
            && actionVal.contains("type=\"text\"")) {
          JsonNode nextNode = actionsNode.get(i + 1);
          String nextNodeActionName = nextNode.get(ACTION_NAME).asText();
          if ("WriteUserCredential".equals(nextNodeActionName)) {
            String nextNodeActionVal = nextNode.get(ACTION_VALUE).asText();
            userNameField = nextNodeActionVal;
          }
        } else if (StringUtils.isEmpty(passwordField) && CLICK.equals(actionName)
            && actionVal.contains("type=\"password\"")) {
          JsonNode nextNode = actionsNode.get(i + 1);
          String nextNodeActionName = nextNode.get(ACTION_NAME).asText();
          if ("WriteUserCredential".equals(nextNodeActionName)) {
            String nextNodeActionVal = nextNode.get(ACTION_VALUE).asText();
            passwordField = nextNodeActionVal;
          }
        }
        i++;
      }
    }
    JsonNode credentialsNode = response.get("credentials");
    // Credentials are built only when the "credentials" object exists and at least one field name
    // was found. A name missing from credentials leaves its value null. With the sample this gives
    // Email→"user2" and Password→"123".
    if (credentialsNode != null && (!StringUtils.isEmpty(userNameField) ||
            !StringUtils.isEmpty(passwordField))) {
      String userName = null;
      if (!StringUtils.isEmpty(userNameField)) {
        if (credentialsNode.get(userNameField) != null) {
          userName = credentialsNode.get(userNameField).asText();
        }
      }
      String password = null;
      if (!StringUtils.isEmpty(passwordField)) {
        if (credentialsNode.get(passwordField) != null) {
          password = credentialsNode.get(passwordField).asText();
        }
      }
      PasswordVaultAppCredentials details = new PasswordVaultAppCredentials(
          userNameField, userName, passwordField, password);

      return Optional.of(details);
    }
    return Optional.empty();
  }

  /**
   * GETs the server's client-IP resolution details through the relay helper. It copies the XFF
   * list, load-balancer count, ignore list and resolved IP into ClientIpResponse. Any non-2xx
   * status throws InvalidServerResponseException.
   */
  public ClientIpResponse getClientIpInfo(AdapterAttributes adapterAttributes,
      UserContext userContext) {
    Preconditions.checkArgument(adapterAttributes != null, ADAPTER_ATTRS_IS_NULL);
    Preconditions.checkArgument(userContext != null, USER_CONTEXT_IS_NULL);
    WorkspaceAdapterAttributes wsAdapterAttributes = typecastWsAdapterAttributes(adapterAttributes);
    HttpHeaders httpHeaders = new HttpHeaders();
    setUserIp(userContext, httpHeaders);

    httpHeaders.set(HttpHeaders.AUTHORIZATION, HZN_HEADER
        + workspaceAuthService.getAccessTokenForUser(userContext, wsAdapterAttributes));

    if (Objects.nonNull(userContext.getLocale())) {
      httpHeaders.set("Accept-Language", userContext.getLocale().toLanguageTag());
    }

    List<MediaType> mediaTypes = new ArrayList<>();
    mediaTypes.add(new MediaType(APPLICATION, CLIENT_IP_INFO_CONTENT_TYPE));
    httpHeaders.setAccept(mediaTypes);

    HttpRequestData requestData = new HttpRequestData(
        wsAdapterAttributes.getUrl() + "/SAAS/jersey/manager/api/clientipresolutioninfo",
        HttpMethod.GET, httpHeaders,
        JsonUtils.getJsonAsStream(EMPTY_JSON));

    ResponseEntity<JsonNode> responseEntity = makeWorkspaceRequestWithXffRelay(userContext,
        httpClient::executeRequestSync, requestData, JsonNode.class);

    if (responseEntity.getStatusCode().is2xxSuccessful()) {

      // process response
      JsonNode response = responseEntity.getBody();

      JsonNode xffHeaderList = response.get("xffHeaderIpList");
      List<String> headerList = new ArrayList<String>();
      // Each entry of xffHeaderIpList is kept as text, in the order received.
      for (JsonNode header : xffHeaderList) {
        headerList.add(header.asText());
      }

      Integer numberOfLoadBalancers = response
          .get("numberOfLoadBalancers").asInt();
      String configuredIpToIgnoreList = response
          .get("configuredIpToIgnoreList").asText();
      String clientIpDetermined = response
          .get("clientIpDetermined").asText();

      return new ClientIpResponse.Builder()
          .withXffHeaderList(headerList)
          .withClientIpDetermined(clientIpDetermined)
          .withNumberOfLoadBalancers(numberOfLoadBalancers)
          .withConfiguredIpToIgnoreList(configuredIpToIgnoreList)
          .build();
    }

    throw new InvalidServerResponseException();
  }

  /**
   * GETs the applicable terms of use with the context's own token. On 2xx the "content" field is
   * Base64-decoded as UTF-8 and then URL-decoded. A failure with an "errors" list returns the
   * error messages as content instead of throwing. Anything else throws
   * InvalidServerResponseException.
   */
  @Override
  public TermsOfUseResponseWrapper getTermsOfUse(AdapterAttributes adapterAttributes,
      UserContext userContext) {
    WorkspaceAdapterAttributes wsAdapterAttributes =
        typecastWsAdapterAttributes(adapterAttributes);
    HttpHeaders httpHeaders = prepareHttpHeaders(userContext);

    List<MediaType> mediaTypes = new ArrayList<>();
    mediaTypes.add(new MediaType(APPLICATION, TERMS_OF_USE_ACCEPT_TYPE));
    httpHeaders.setAccept(mediaTypes);

    HttpRequestData requestData = new HttpRequestData(
        wsAdapterAttributes.getUrl()
            + "/SAAS/jersey/manager/api/applicabletermsofuse"
            + "?getTermsAcceptedByUserDevice=true",
        HttpMethod.GET, httpHeaders,
        JsonUtils.getJsonAsStream(EMPTY_JSON));

    ResponseEntity<JsonNode> responseEntity =
        httpClient.executeRequestSyncAndGetErrorBody(requestData, JsonNode.class);
    if (responseEntity.getStatusCode().is2xxSuccessful()) {
      return
          new TermsOfUseResponseWrapper.Builder()
              .withContent(UrlUtils.urlDecode(
                  new String(Base64Utils
                      .decodeFromString(responseEntity.getBody().get("content").asText()),
                      UTF_8_CHARSET))).build();

    } else if (responseEntity.hasBody() && responseEntity.getBody().has(ERRORS)) {
      TermsOfUseResponseWrapper.Builder builder =
          new TermsOfUseResponseWrapper.Builder();
      // withContent is called once per error in array order, so the content the builder ends up
      // with depends on how it handles repeated calls.
      Optional.ofNullable(responseEntity.getBody())
          .ifPresent(optionalRespBody -> Optional.ofNullable(optionalRespBody.get(ERRORS))
              .ifPresent(optionalErrors -> optionalErrors.forEach(error ->
                  builder.withContent(error.get("message").asText()))));
      return builder.build();
    }
    throw new InvalidServerResponseException();
  }

  /**
   * Fetches the user's terms-of-use acceptance. prepareRequest builds the GET and processResults
   * maps the reply or throws by status.
   */
  @Override
  public TermsOfUseAcceptanceStatus getTermsOfUseAcceptanceStatus(
      AdapterAttributes adapterAttributes, UserContext userContext) {
    WorkspaceAdapterAttributes wsAdapterAttributes =
        typecastWsAdapterAttributes(adapterAttributes);
    HttpRequestData requestData = prepareRequest(wsAdapterAttributes, userContext);

    ResponseEntity<JsonNode> responseEntity =
        httpClient.executeRequestSyncAndGetErrorBody(requestData, JsonNode.class);
    return processResults(responseEntity, userContext);
  }

  /**
   * Uses the context-token headers from prepareHttpHeaders and asks for the acceptance-status
   * media type.
   */
  private HttpRequestData prepareRequest(WorkspaceAdapterAttributes wsAdapterAttributes,
      UserContext userContext) {
    final HttpHeaders httpHeaders = prepareHttpHeaders(userContext);
    final List<MediaType> mediaTypes = new ArrayList<>();
    mediaTypes.add(new MediaType(APPLICATION, TERMS_OF_USE_ACCEPTANCE_ACCEPT_TYPE));
    httpHeaders.setAccept(mediaTypes);
    return new HttpRequestData(
        wsAdapterAttributes.getUrl()
            + "/SAAS/jersey/manager/api/applicabletermsofuse/useracceptancestatus",
        HttpMethod.GET, httpHeaders,
        JsonUtils.getJsonAsStream(EMPTY_JSON));
  }

  /**
   * Maps userId, deviceId, accepted and devicePlatform. A platform not in WS_PLATFORM_TO_PLATFORM
   * gives a null devicePlatform. A non-2xx status goes through prepareException.
   */
  private TermsOfUseAcceptanceStatus processResults(ResponseEntity<JsonNode> responseEntity,
      UserContext userContext) {
    if (responseEntity.getStatusCode().is2xxSuccessful()) {
      JsonNode response = responseEntity.getBody();
      return TermsOfUseAcceptanceStatus.builder()
          .userId(response.get("userId").asInt())
          .deviceId(response.get("deviceId").asText())
          .accepted(response.get("accepted").asBoolean())
          .devicePlatform(
              WS_PLATFORM_TO_PLATFORM.get(response.get("devicePlatform").asText()))
          .build();
    }
    final int httpStatusCode = responseEntity.getStatusCode().value();
    throw prepareException(userContext, httpStatusCode);
  }

  /**
   * Shared headers for calls that use the context's own token. Authorization is left out when that
   * token is null. User-Agent is always set, even to a null value.
   */
  private HttpHeaders prepareHttpHeaders(UserContext userContext) {
    final HttpHeaders httpHeaders = new HttpHeaders();
    setUserIp(userContext, httpHeaders);
    if (Objects.nonNull(userContext.getAccessToken())) {
      httpHeaders.set(HttpHeaders.AUTHORIZATION, HZN_HEADER + userContext.getAccessToken());
    }
    if (Objects.nonNull(userContext.getLocale())) {
      httpHeaders.set("Accept-Language", userContext.getLocale().toLanguageTag());
    }
    httpHeaders.set(HttpHeaders.USER_AGENT, userContext.getUserAgent());
    return httpHeaders;
  }

  /**
   * Returns the tenant's user announcement, but only for administrators. validateIfAdminUser makes
   * a full user-details request first and throws AccessDeniedException for anyone else.
   */
  @Override
  public UserAnnouncement getUserAnnouncement(AdapterAttributes adapterAttributes,
      UserContext userContext) {
    validateIfAdminUser(userContext, adapterAttributes);
    HttpHeaders httpHeaders = new HttpHeaders();
    WorkspaceAdapterAttributes wsAdapterAttributes = typecastWsAdapterAttributes(adapterAttributes);
    httpHeaders.set(HttpHeaders.AUTHORIZATION,
        HZN_HEADER + workspaceAuthService.getAccessToken(wsAdapterAttributes));
    setUserIp(userContext, httpHeaders);
    httpHeaders.set(HttpHeaders.USER_AGENT, userContext.getUserAgent());
    if (Objects.nonNull(userContext.getLocale())) {
      httpHeaders.set("Accept-Language", userContext.getLocale().toLanguageTag());
    }

    List<MediaType> mediaTypes = new ArrayList<>();
    mediaTypes.add(new MediaType(APPLICATION, USER_ANNOUNCEMENT_ACCEPT_TYPE));
    httpHeaders.setAccept(mediaTypes);

    HttpRequestData requestData = new HttpRequestData(
        wsAdapterAttributes.getUrl()
            + "/SAAS/jersey/manager/api/usernotification",
        HttpMethod.GET, httpHeaders,
        JsonUtils.getJsonAsStream(EMPTY_JSON));

    ResponseEntity<JsonNode> responseEntity =
        httpClient.executeRequestSyncAndGetErrorBody(requestData, JsonNode.class);
    if (responseEntity.getStatusCode().is2xxSuccessful()) {
      String message = responseEntity.getBody().get(MESSAGE).asText();
      // A 2xx reply whose message is empty or JSON null still fails. Since the status is not 401,
      // the helper returns InvalidUserAnnouncementException here.
      if (!StringUtils.isEmpty(message) && !"null".equals(message)) {
        return
            new UserAnnouncement.Builder()
                .withMessage(message)
                .build();
      }
      throw getExceptionForResponse(responseEntity, userContext,
          new InvalidUserAnnouncementException());
    }
    // A non-2xx status throws InvalidUserAnnouncementException directly, without the 401 mapping
    // used above.
    throw new InvalidUserAnnouncementException();
  }

  /**
   * PUTs the mark-read request with the user's token. Any non-2xx status throws
   * InvalidServerResponseException.
   */
  @Override
  public void dismissUserAnnouncement(AdapterAttributes adapterAttributes,
      UserContext userContext) {
    WorkspaceAdapterAttributes wsAdapterAttributes =
        typecastWsAdapterAttributes(adapterAttributes);
    HttpHeaders httpHeaders = new HttpHeaders();

    if (Objects.nonNull(userContext.getLocale())) {
      httpHeaders.set("Accept-Language", userContext.getLocale().toLanguageTag());
    }
    httpHeaders.set(HttpHeaders.USER_AGENT, userContext.getUserAgent());

    httpHeaders.set(HttpHeaders.AUTHORIZATION,
        HZN_HEADER + workspaceAuthService.getAccessTokenForUser(userContext, wsAdapterAttributes));
    setUserIp(userContext, httpHeaders);

    HttpRequestData requestData = new HttpRequestData(
        wsAdapterAttributes.getUrl()
            + "/SAAS/jersey/manager/api/usernotification/markread",
        HttpMethod.PUT, httpHeaders,
        JsonUtils.getJsonAsStream(EMPTY_JSON));

    ResponseEntity<JsonNode> responseEntity =
        httpClient.executeRequestSyncAndGetErrorBody(requestData, JsonNode.class);

    if (responseEntity.getStatusCode().is2xxSuccessful()) {
      return;

    }
    throw new InvalidServerResponseException();
  }

  private String getSsoUrlFromJsonItem(JsonNode item) {
    try {
      URI uri = new URIBuilder().setScheme(VIEW_SCHEME)
          .setHost(item.get("clientAccessHostName").asText())
          .setPort(item.get("portNumber").asInt())
          .setPath("/")
          .addParameter("SAMLart", item.get("samlArtifact").asText())
          .build();
      return uri.toString();
    } catch (URISyntaxException e) {
      LOGGER.error("Error creating SSO URL from item: {}", item);
      throw new CatalogException(e, AdapterType.WORKSPACE);
    }
  }

  /**
   * Maps the branding JSON into BrandingDetails. loginPage, userPortal and mobile.launcher are
   * required, along with their _links entries. The desktopExperience block is optional, and so are
   * toolbarTransparency and iconPrimaryColor.
   */
  private BrandingDetails wsBrandingToGreenBoxBranding(String workspaceUrl, JsonNode jsonResponse) {
    final JsonNode loginPageBranding = jsonResponse.get("loginPage");
    final JsonNode portalBrandingResponse = jsonResponse.get("userPortal");
    boolean showHighlightOverlay = portalBrandingResponse.get("showHighlightOverlay").asBoolean();
    boolean showPattern = portalBrandingResponse.get("showPattern").asBoolean();
    String backgroundHighlightUrl = null;
    // Overlay images are fixed files under the server's overlay path, and each URL is set only
    // when its show flag is true; otherwise the value stays null.
    if (showHighlightOverlay) {
      backgroundHighlightUrl = new StringBuilder(workspaceUrl).append
          ("/SAAS/horizon/images/overlay/OVERLAY_highlight.png").toString();
    }

    String backgroundPatternUrl = null;
    if (showPattern) {
      backgroundPatternUrl = new StringBuilder(workspaceUrl).append
          ("/SAAS/horizon/images/overlay/OVERLAY_diamond-big.png").toString();
    }

    boolean showLoginHighlightOverlay = loginPageBranding.get("showHighlightOverlay").asBoolean();
    boolean showLoginMastHeadPattern = loginPageBranding.get("showMastHeadPattern").asBoolean();
    boolean showLoginBackgroundPattern = loginPageBranding.get("showBackgroundPattern").asBoolean();

    String loginBackgroundHighlightUrl = null;
    if (showLoginHighlightOverlay) {
      loginBackgroundHighlightUrl = new StringBuilder(workspaceUrl).append
          ("/SAAS/horizon/images/overlay/OVERLAY_highlight.png").toString();
    }

    String loginBackgroundPatternUrl = null;
    if (showLoginBackgroundPattern) {
      loginBackgroundPatternUrl = new StringBuilder(workspaceUrl).append
          ("/SAAS/horizon/images/overlay/OVERLAY_diamond-big.png").toString();
    }

    String loginMastheadPatternUrl = null;
    if (showLoginMastHeadPattern) {
      loginMastheadPatternUrl = new StringBuilder(workspaceUrl).append
          ("/SAAS/horizon/images/overlay/OVERLAY_diamond-small.png").toString();
    }

    BrandingDetails.Builder branding = new BrandingDetails.Builder();

    final JsonNode desktopExperienceBranding = jsonResponse.get("desktopExperience");
    // The desktop block is built only when every field the builder reads is present. A partial
    // block is logged and left out rather than failing the whole branding call.
    if (areDesktopExperienceFieldsPresent(desktopExperienceBranding)) {
      DesktopExperience desktopExperience = new DesktopExperience.Builder()
          .withStartScreenLogoCaption(desktopExperienceBranding.get("startScreenLogoCaption").asText())
          .withWelcomeScreenBackgroundColor(desktopExperienceBranding.get
              ("welcomeScreenBackgroundColor").asText())
          .withWelcomeScreenFontColor(desktopExperienceBranding.get("welcomeScreenFontColor")
              .asText())
          .withWelcomeScreenButtonFontColor(desktopExperienceBranding.get("welcomeScreenButtonFontColor")
              .asText())
          .withUseLightIcons(desktopExperienceBranding.get("useLightIcons").asBoolean())
          .withWelcomeScreenUserWelcomeMessage(desktopExperienceBranding.get
              ("welcomeScreenUserWelcomeMessage").asText())
          .withWelcomeScreenButtonColor(desktopExperienceBranding.get("welcomeScreenButtonColor")
              .asText())
          .withWelcomeScreenBackgroundTransparency(desktopExperienceBranding.get
              ("welcomeScreenBackgroundTransparency").asInt())
          .withWelcomeScreenFontTransparency(desktopExperienceBranding.get
              ("welcomeScreenFontTransparency").asInt())
          .withStartScreenBackgroundColor(desktopExperienceBranding.get
              ("startScreenBackgroundColor").asText())
          .withStartScreenFontColor(desktopExperienceBranding.get("startScreenFontColor").asText())
          .withStartScreenBackgroundTransparency(desktopExperienceBranding.get
              ("startScreenBackgroundTransparency").asInt())
          .withStartScreenFontTransparency(desktopExperienceBranding.get
              ("startScreenFontTransparency").asInt())
          .withWindowsAppDownloadLinks(getWindowsAppDownloadLinks(desktopExperienceBranding))
          .withCustomized(desktopExperienceBranding.get(HAS_CUSTOM_BRANDING).asBoolean()).build();
      branding = branding.withDesktopExperience(desktopExperience);
    } else {
      LOGGER.error("Invalid arguments found for DesktopExperience : {}", desktopExperienceBranding);
    }

    final JsonNode mobileBranding = jsonResponse.get("mobile");
    SignInScreenBranding signInScreenBranding = new SignInScreenBranding.Builder()
        .withBackgroundColor(loginPageBranding.get("backgroundColor").asText())
        .withMastheadBackgroundColor(loginPageBranding.get("mastHeadColor").asText())
        .withLogoUrl(loginPageBranding.get(LINKS)
            .get("hw-branding-login-logo-download").get(HREF).asText())
        .withBackgroundImageUrl(loginPageBranding.get(LINKS)
            .get("hw-branding-background-image-download").get(HREF).asText())
        .withBackgroundHighlightUrl(loginBackgroundHighlightUrl)
        .withBackgroundPatternUrl(loginBackgroundPatternUrl)
        .withMastheadPatternUrl(loginMastheadPatternUrl)
        .withCompanyName(portalBrandingResponse.get("companyName").asText())
        .build();
    BrandNameAndImages brandNameAndImages = new BrandNameAndImages.Builder()
        .withLogoUrl(portalBrandingResponse.get(LINKS)
            .get("hw-branding-logo-download").get(HREF).asText())
        .withFavIconUrl(
            portalBrandingResponse.get(LINKS).get("hw-branding-favicon-download")
                .get(HREF).asText())
        .withCompanyName(portalBrandingResponse.get("companyName").asText())
        .withBrandName(portalBrandingResponse.get("productName").asText())
        .withOnboardScreensBtnForegroundColor(loginPageBranding.get("btnForegroundColor").asText())
        .withBrandNameCustomized(isBrandNameCustomized(portalBrandingResponse))
        .withOnboardScreensBtnBackgroundColor(loginPageBranding.get("btnBackgroundColor").asText())
        .build();
    PortalBranding.Builder portalBrandingBuilder = new PortalBranding.Builder()
        .withBackgroundColor(portalBrandingResponse.get("backgroundColor").asText())
        .withForegroundColor(portalBrandingResponse.get("fontColor").asText())
        .withMastheadBackgroundColor(mobileBranding.get("launcher").get("titleBarColor").asText())
        .withMastheadForegroundColor(mobileBranding.get("launcher").get("titleBarTextColor").asText())
        .withLetteringEffect(portalBrandingResponse.get("textEffectName").asText())
        .withAppIconBackgroundColor(portalBrandingResponse.get("appIconBackgroundColor").asText())
        .withAppIconBackgroundTransparency(portalBrandingResponse.get
            ("appIconBackgroundTransparency").asInt())
        .withBackgroundHighlightUrl(backgroundHighlightUrl)
        .withBackgroundPatternUrl(backgroundPatternUrl)
        .withBackgroundImageUrl(
            portalBrandingResponse.get(LINKS)
                .get("hw-branding-background-image-download").get(HREF).asText());

    // Optional portal fields are applied only when present, so older responses without them still
    // map.
    Optional.ofNullable(portalBrandingResponse.get("toolbarTransparency"))
        .ifPresent(toolbarTransparencyNode ->
            portalBrandingBuilder.withToolbarTransparency(toolbarTransparencyNode.asInt()));
    Optional.ofNullable(portalBrandingResponse.get("iconPrimaryColor"))
        .ifPresent(appIconPrimaryColorNode ->
            portalBrandingBuilder.withAppIconPrimaryColor(appIconPrimaryColorNode.asText()));

    branding = branding
        .withBrandNameAndImages(brandNameAndImages)
        .withSignInScreenBranding(signInScreenBranding)
        .withPortalBranding(portalBrandingBuilder.build())
        .withCustomized(portalBrandingResponse.get(HAS_CUSTOM_BRANDING).asBoolean());
    return branding.build();
  }

  /**
   * A missing brandNameCustomized field counts as false.
   */
  private boolean isBrandNameCustomized(JsonNode portalBrandingResponse) {
    final JsonNode jsonNode = portalBrandingResponse.get("brandNameCustomized");
    return Objects.nonNull(jsonNode) && jsonNode.asBoolean();
  }

  /**
   * Checks every key that the DesktopExperience builder reads with get(), including _links for
   * getWindowsAppDownloadLinks.
   */
  private boolean areDesktopExperienceFieldsPresent(JsonNode desktopExperienceBranding) {
    return Objects.nonNull(desktopExperienceBranding) &&
      Objects.nonNull(desktopExperienceBranding.get("startScreenLogoCaption")) &&
      Objects.nonNull(desktopExperienceBranding.get("welcomeScreenBackgroundColor")) &&
      Objects.nonNull(desktopExperienceBranding.get("welcomeScreenFontColor")) &&
      Objects.nonNull(desktopExperienceBranding.get("welcomeScreenUserWelcomeMessage")) &&
      Objects.nonNull(desktopExperienceBranding.get("welcomeScreenButtonColor")) &&
      Objects.nonNull(desktopExperienceBranding.get("welcomeScreenButtonFontColor")) &&
      Objects.nonNull(desktopExperienceBranding.get("welcomeScreenBackgroundTransparency")) &&
      Objects.nonNull(desktopExperienceBranding.get("welcomeScreenFontTransparency")) &&
      Objects.nonNull(desktopExperienceBranding.get("startScreenBackgroundColor")) &&
      Objects.nonNull(desktopExperienceBranding.get("startScreenFontColor")) &&
      Objects.nonNull(desktopExperienceBranding.get("startScreenBackgroundTransparency")) &&
      Objects.nonNull(desktopExperienceBranding.get("startScreenFontTransparency")) &&
      Objects.nonNull(desktopExperienceBranding.get(HAS_CUSTOM_BRANDING)) &&
      Objects.nonNull(desktopExperienceBranding.get("useLightIcons")) &&
      Objects.nonNull(desktopExperienceBranding.get(LINKS));
  }

  /**
   * Flattens _links from {name: {href: ...}} to {name: href}. For {"win": {"href": "/w"}} the
   * result is {win=/w}. An entry without href maps to null.
   */
  private Map<String, String> getWindowsAppDownloadLinks(JsonNode desktopExperienceBranding) {
    Map<String, String> windowsAppDownloadLinks = new HashMap<String, String>();
    ObjectMapper mapper = new ObjectMapper();
    Map<String, Map<String, String>> linksMap = mapper.convertValue(
        desktopExperienceBranding.get(LINKS), JsonUtils.TYPE_FACTORY
            .constructMapType(Map.class, TYPE_STRING, MAP_TYPE_STRING_STRING));
    linksMap.forEach((key, map) -> windowsAppDownloadLinks.put(key, map.get(HREF)));
    return windowsAppDownloadLinks;
  }

  /**
   * Picks the search result whose uuid equals the stripped adapter app id and maps it to
   * AppDetails. It returns null when no result matches. The screenshot list is always empty, and a
   * JSON-null description becomes "".
   */
  private AppDetails wsAppDetailsToGreenBoxAppDetails(String workspaceUrl, JsonNode jsonResponse,
      AppKey appKey) {
    JsonNode items = jsonResponse.get("items");

    // find the catalog item matching the requested app id
    for (JsonNode catalogitem : items) {
      String uuid = catalogitem.get("uuid").asText();
      if (getAdapterAppId(appKey).equals(uuid)) {
        String name = catalogitem.get(NAME).asText();
        String description = "";
        if (!catalogitem.get("description").isNull()) {
          description = formatDescriptionToHtml(catalogitem.get("description").asText());
        }
        ArrayList<String> screenshotUrls = new ArrayList<String>();
        String iconPath = catalogitem.get(LINKS).get("hw-icon").get(HREF).asText();
        String iconUrl = formatIconUrl(iconPath, workspaceUrl);

        // useAirwatchBrowser is true only when "internal" is present and true.
        boolean useAirwatchBrowser =
            catalogitem.get(INTERNAL) != null && catalogitem.get(INTERNAL).asBoolean();

        // translate labels to categories;
        JsonNode categoriesArray = catalogitem.get(LABELS);
        List<String> categories = new ArrayList<>();
        for (JsonNode category : categoriesArray) {
          categories.add(category.get(NAME).asText());
        }

        JsonNode appSubType = catalogitem.get(AUTH_INFO).get("subType");
        String catalogItemType = catalogitem.get(CATALOG_ITEM_TYPE).asText();
        AppSubType subType;
        // An AnyApp item becomes ANYAPP unless its authInfo subType equals
        // AppSubType.PASSWORDVAULT.getName(). Every other case goes through getAppSubType.
        if (ANY_APP_TYPE.equals(catalogItemType) && !AppSubType.PASSWORDVAULT.getName().equals
            (appSubType.asText())) {
          subType = AppSubType.ANYAPP;
        } else {
          subType = getAppSubType(appSubType, catalogItemType);
        }

        return new AppDetails.Builder()
            .setName(name)
            .setSubType(subType)
            .setDescription(description)
            .setScreenshots(screenshotUrls)
            .setIconUrl(iconUrl)
            .setAirwatchBrowser(useAirwatchBrowser)
            .setVersion(catalogitem.get("packageVersion").asText())
            .setCategories(categories).build();
      }
    }
    return null;
  }


  /**
   * Collects every entitlement page for the authenticated user and the catalog details for each
   * page's items. The wrapper is flagged complete only when a page has no "next" link. A 401 or
   * 403 throws through handleAuthException. Any other failure or a RestClientException discards
   * what was gathered and returns an empty, incomplete wrapper.
   */
  @SuppressWarnings("PMD.AvoidDeeplyNestedIfStmts")
  private EntitlementsArrayNodeWrapper searchEntitlements(
      WorkspaceAdapterAttributes wsAdapterAttributes, UserContext userContext) {
    HttpHeaders httpHeaders = new HttpHeaders();
    setUserIp(userContext, httpHeaders);
    httpHeaders.set(HttpHeaders.AUTHORIZATION,
        HZN_HEADER + workspaceAuthService.getAccessTokenForUser(userContext, wsAdapterAttributes));
    if (Objects.nonNull(userContext.getLocale())) {
      httpHeaders.set("Accept-Language", userContext.getLocale().toLanguageTag());
    }

    List<MediaType> mediaTypes = new ArrayList<>();
    mediaTypes.add(new MediaType(APPLICATION, GET_ENTITLEMENTS_ACCEPT_TYPE));
    httpHeaders.setAccept(mediaTypes);
    httpHeaders.setContentType(new MediaType(APPLICATION,
        GET_ENTITLEMENTS_CONTENT_TYPE, UTF_8_CHARSET));

    // Query workspace for user entitlements
    StringBuilder entitlementUrl = new StringBuilder(wsAdapterAttributes.getUrl())
        .append("/SAAS/jersey/manager/api/entitlements/search")
        .append("?userId=")
        .append(userContext.getAuthenticatedUserId())
        .append("&startIndex=0")
        .append("&pageSize=").append(entitlementQueryPageSize);
    // These accumulators span all pages: the entitlement array grows page by page and details are
    // keyed by catalog item uuid.
    ArrayNode entitlements = new ObjectMapper().createArrayNode();
    Map<String, JsonNode> catalogItemDetails = new HashMap<String, JsonNode>();
    List<String> includeAttributes = Arrays.asList(LABELS, AUTH_INFO);
    String newEntitlementUrl;

    EntitlementsSearchCriteria searchCriteria = new EntitlementsSearchCriteria();
    List<String> catalogTypes = new ArrayList<>();
    // Catalog types sent as the search criteria. Items of types not listed here are not asked for.
    catalogTypes.add("SAAS");
    catalogTypes.add("WEBAPPLINK");
    catalogTypes.add("VIEW");
    catalogTypes.add("VIEWAPP");
    catalogTypes.add("DESKTONEDESKTOP");
    catalogTypes.add("DESKTONEAPPLICATION");
    catalogTypes.add("XENAPP");
    catalogTypes.add("XENAPPDELIVERYGROUP");
    catalogTypes.add("ANYAPP");
    catalogTypes.add("THINAPP");
    searchCriteria.setCatalogTypes(catalogTypes);
    /* Follow the next page link of each response until all entitlements are fetched */
    try {
      do {
        HttpRequestData requestData =
            new HttpRequestData(entitlementUrl.toString(), HttpMethod.POST, httpHeaders,
                JsonUtils.getJsonAsStream(JsonUtils.convertToJson(searchCriteria)));

        LOGGER.info("Requesting WORKSPACE entitlements with URL {} ", entitlementUrl);
        ResponseEntity<JsonNode> responseEntity = httpClient
            .executeRequestSync(requestData, JsonNode.class);
        if (responseEntity.getStatusCode().is2xxSuccessful()) {
          // One catalog-details request is made per entitlement page, with that page's item ids.
          List<String> catalogItemIds = new ArrayList<>();
          LOGGER.info("WORKSPACE entitlements are retrieved successful with URL {} ", entitlementUrl);
          ArrayNode currentPageEntitlements =
              (ArrayNode) responseEntity.getBody().get("items");
          currentPageEntitlements
              .forEach(entitlement -> catalogItemIds
                  .add(entitlement.get("catalogItemId").asText()));
          entitlements.addAll(currentPageEntitlements);

          ArrayNode details =
              getCatalogItemDetails(wsAdapterAttributes, userContext, catalogItemIds,
                  includeAttributes);
          // Details that getCatalogItemDetails could not fetch are simply missing from the map.
          // workspaceToGreenbox then skips labels, version and auth info for those items.
          if (details != null) {
            details.forEach(detail ->
                catalogItemDetails.put(detail.get("uuid").asText(), detail));
          }
          JsonNode linksNode = responseEntity.getBody().get(LINKS);
          // A missing _links object, or one without "next", marks the last page.
          if (linksNode == null || !linksNode.has("next")) {
            EntitlementsArrayNodeWrapper ents = new EntitlementsArrayNodeWrapper(entitlements, true);
            ents.setCatalogItemDetails(catalogItemDetails);
            return ents;
          }
          // The next href is relative to the server and carries its own query, so it replaces the
          // whole path and query of the previous URL.
          newEntitlementUrl = linksNode.get("next").get(HREF).asText();

          entitlementUrl = new StringBuilder(wsAdapterAttributes.getUrl())
              .append(newEntitlementUrl);
        } else {
          LOGGER.info(WORKSPACE_ERROR, responseEntity);
          // Throws on 401 and 403. Any other status returns here and the break abandons the
          // search.
          handleAuthException(responseEntity, userContext);
          break;
        }
      } while (true);
    } catch (RestClientException unmappedHttpCodeErrors) {
      LOGGER.error("Error response from WS", unmappedHttpCodeErrors);
    }
    return new EntitlementsArrayNodeWrapper(new ObjectMapper().createArrayNode(), false);
  }

  /**
   * POSTs the catalog-item search for the given ids with a service token. A 2xx reply returns its
   * "items" array. A 401 throws UnauthorizedAccessException. Other failures and
   * RestClientException give an empty array, so entitlement loading continues without details.
   */
  private ArrayNode getCatalogItemDetails(WorkspaceAdapterAttributes wsAdapterAttributes,
      UserContext userContext, List<String> catalogItemIds,
      List<String> includeAttributes) {
    HttpHeaders httpHeaders = new HttpHeaders();
    setUserIp(userContext, httpHeaders);
    httpHeaders.set(HttpHeaders.AUTHORIZATION,
        HZN_HEADER + workspaceAuthService.getAccessToken(wsAdapterAttributes));
    if (Objects.nonNull(userContext.getLocale())) {
      httpHeaders.set("Accept-Language", userContext.getLocale().toLanguageTag());
    }

    List<MediaType> mediaTypes = new ArrayList<>();
    mediaTypes.add(new MediaType(APPLICATION, GET_CATALOG_ITEMS_DETAILS_ACCEPT_TYPE));
    httpHeaders.setAccept(mediaTypes);
    httpHeaders.setContentType(new MediaType(APPLICATION,
        GET_CATALOG_ITEMS_DETAILS_CONTENT_TYPE, UTF_8_CHARSET));

    String catalogItemsDetailsUrl =
        wsAdapterAttributes.getUrl() + "/SAAS/jersey/manager/api/catalogitems/search";

    // Send in several catalog items at a time
    CatalogItemsDetailSearchData searchCriteria =
        new CatalogItemsDetailSearchData(catalogItemIds, includeAttributes);
    HttpRequestData requestData = new HttpRequestData(catalogItemsDetailsUrl, HttpMethod.POST,
        httpHeaders, JsonUtils.getJsonAsStream(JsonUtils.convertToJson(searchCriteria)));

    try {
      ResponseEntity<JsonNode> responseEntity =
          httpClient.executeRequestSync(requestData, JsonNode.class);

      if (responseEntity.getStatusCode().is2xxSuccessful()) {
        return (ArrayNode) responseEntity.getBody().get("items");
      } else {
        LOGGER.debug(WORKSPACE_ERROR, responseEntity);
        LocalizationParamValueException ex =
            getExceptionForResponse(responseEntity, userContext, null);
        if (ex != null) {
          throw ex;
        }
      }
    } catch (RestClientException unmappedHttpCodeErrors) {
      LOGGER.debug(WORKSPACE_ERROR, unmappedHttpCodeErrors.getMessage());
    }
    return new ObjectMapper().createArrayNode();
  }

  /**
   * Maps one entitlement to AppKey, AppOrdering, additional info and install status. Catalog
   * details for its item id add categories, version and auth info when available. The result is
   * expanded by createAppEntitlements, so it can hold several wrappers.
   */
  private List<AdapterAppDetailsWrapper> workspaceToGreenbox(String workspaceUrl,
      JsonNode entitlement, Map<String, JsonNode> catalogItemsDetails) {
    String iconPath =
        entitlement.get(LINKS).get("hw-icon").get(HREF).asText();
    JsonNode hwLaunchNode = entitlement.get(LINKS).get("hw-launch");
    // An entitlement without hw-launch gets an empty launch path, and no launch URL is set below.
    String launchPath = hwLaunchNode == null ? "" : hwLaunchNode.get(HREF).asText();
    boolean useAirwatchBrowser =
        entitlement.get(INTERNAL) != null && entitlement.get(INTERNAL).asBoolean();
    String name = entitlement.get(NAME).asText();
    String iconUrl = formatIconUrl(iconPath, workspaceUrl);

    String catalogItemId = entitlement.get("catalogItemId").asText();
    String catalogItemType = entitlement.get(CATALOG_ITEM_TYPE).asText();
    JsonNode appSubType = entitlement.get(CATALOG_ITEM_SUB_TYPE);
    AppSubType subType;
    // The same subtype rule as in wsAppDetailsToGreenBoxAppDetails, except that the subtype comes
    // from catalogItemSubType on the entitlement.
    if (ANY_APP_TYPE.equals(catalogItemType) && !AppSubType.PASSWORDVAULT.getName().equals
        (appSubType.asText())) {
      subType = AppSubType.ANYAPP;
    } else {
      subType = getAppSubType(appSubType, catalogItemType);
    }
    // The app type comes from WorkspaceCatalogItemType.getAppType(catalogItemType). The key's id
    // here is the server's catalog item id, not yet suffixed.
    AppOrdering appOrdering =
        new AppOrdering(
            new AppKey(AdapterType.WORKSPACE,
                catalogItemId,
                WorkspaceCatalogItemType.getAppType(catalogItemType), subType),
            name);
    AppAdditionalInfo appAdditionalInfo = new AppAdditionalInfo();
    if (iconUrl != null) {
      appAdditionalInfo.setIconUrl(iconUrl);
    }
    if (launchPath != null && !launchPath.isEmpty()) {
      appAdditionalInfo.setLaunchUrl(new StringBuilder(workspaceUrl).append(launchPath).toString());
    }
    JsonNode descriptionNode = entitlement.get(DESCRIPTION);
    // The description is set only when it is present, not JSON null and not empty. It is
    // HTML-escaped and wrapped by formatDescriptionToHtml.
    if (descriptionNode != null && !descriptionNode.isNull()
        && !"".equals(descriptionNode.asText())) {
      appAdditionalInfo.setDescription(
          formatDescriptionToHtml(descriptionNode.asText())
      );
    }
    populateApprovalInfo(entitlement, appAdditionalInfo);
    populateDeviceActivations(entitlement, appAdditionalInfo);
    appAdditionalInfo.setAirwatchBrowser(useAirwatchBrowser);
    // Enrichment needs a details entry for this exact catalog item id; without one, categories,
    // version and optional info stay unset.
    if (catalogItemsDetails != null && catalogItemsDetails.get(catalogItemId) != null) {
      JsonNode catalogItemDetails = catalogItemsDetails.get(catalogItemId);

      if (catalogItemDetails.get(LABELS) != null) {
        ArrayNode labels = (ArrayNode) catalogItemDetails.get(LABELS);
        labels.forEach(label -> appAdditionalInfo.addCategory(label.get(NAME).asText()));
      }
      Optional.ofNullable(catalogItemDetails.get("packageVersion"))
          .ifPresent(version -> appAdditionalInfo.setVersion(version.asText()));

      populateAdditionalInfo(appAdditionalInfo, catalogItemDetails, appOrdering.getAppKey());
    }
    // activationState must match an InstallStatus constant name; InstallStatus.valueOf throws
    // otherwise.
    AppEntitlementDetails entitlementDetails =
        new AppEntitlementDetails(
            InstallStatus.valueOf(entitlement.get(ACTIVATION_STATE).asText()));
    UserAppDetailsWrapper userAppDetailsWrapper =
        new UserAppDetailsWrapper(appAdditionalInfo, entitlementDetails);

    AdapterAppDetailsWrapper adapterAppDetailsWrapper =
        new AdapterAppDetailsWrapper(appOrdering, userAppDetailsWrapper);

    // thinapp packages are expanded into their entries
    return createAppEntitlements(adapterAppDetailsWrapper);
  }

  /**
   * An empty subtype node, or one reading "null", falls back to catalogItemType. For subType
   * "null" and type "SAAS" this resolves AppSubType.getAppSubType("SAAS").
   */
  private AppSubType getAppSubType(JsonNode subTypeNode, String catalogItemType) {
    String catalogItemSubType = null;
    if (subTypeNode != null && !StringUtils.isEmpty(subTypeNode.asText())
        && !"null".equals(subTypeNode.asText())) {
      String subType = subTypeNode.asText();
      if (!StringUtils.isEmpty(subType)) {
        catalogItemSubType = subType;
      }
    }
    // Set subType - 1st priority is catalogItemSubType and next priority is catalogItemType
    if (!StringUtils.isEmpty(catalogItemSubType)) {
      return AppSubType.getAppSubType(catalogItemSubType);
    }
    return AppSubType.getAppSubType(catalogItemType);
  }

  /**
   * The approval flag and message are set only when present, so absent fields keep
   * AppAdditionalInfo's defaults.
   */
  private void populateApprovalInfo(JsonNode entitlement, AppAdditionalInfo appAdditionalInfo) {
    if (entitlement.get("approvalRequired") != null) {
      appAdditionalInfo.setApprovalRequired(
          entitlement.get("approvalRequired").asBoolean());
    }
    Optional.ofNullable(entitlement.get("approvalMessage"))
        .ifPresent(approvalMessage ->
            appAdditionalInfo.setApprovalMessage(approvalMessage.asText()));
  }

  /**
   * Copies a fixed set of keys from the item's authInfo into optional app info and may add
   * usePerAppPassword. A JSON-null authInfo leaves optional info untouched. A non-null authInfo
   * always replaces optional info, even with an empty map.
   */
  private void populateAdditionalInfo(AppAdditionalInfo appAdditionalInfo, JsonNode catalogItemDetails,
      AppKey appKey) {
    if (!catalogItemDetails.get(AUTH_INFO).isNull()) {
      Map<String, Object> optionalAppInfo = JsonUtils.convertJsonNodeToMap(
          catalogItemDetails.get(AUTH_INFO), String.class, Object.class);

      Map<String, Object> neededOptionalAppInfo = new HashMap<String, Object>();
      if (optionalAppInfo != null) {
        if (optionalAppInfo.get(THINAPP_ENTRIES) != null) {
          neededOptionalAppInfo.put(THINAPP_ENTRIES, optionalAppInfo.get(THINAPP_ENTRIES));
        }
        if (optionalAppInfo.get(DEFAULT_LAUNCH_CLIENT) != null) {
          neededOptionalAppInfo.put(DEFAULT_LAUNCH_CLIENT, optionalAppInfo.get(DEFAULT_LAUNCH_CLIENT));
        }
        if (optionalAppInfo.get(CLIENT_TYPES) != null) {
          neededOptionalAppInfo.put(CLIENT_TYPES, optionalAppInfo.get(CLIENT_TYPES));
        }
        if (optionalAppInfo.get(SUPPORTED_POOL_PROTOCOLS) != null) {
          neededOptionalAppInfo.put(SUPPORTED_POOL_PROTOCOLS, optionalAppInfo
              .get(SUPPORTED_POOL_PROTOCOLS));
        }
        if (optionalAppInfo.get(RESET_ALLOWED) != null) {
          neededOptionalAppInfo.put(RESET_ALLOWED, optionalAppInfo.get(RESET_ALLOWED));
        }
        if (optionalAppInfo.get(POOL_NAME) != null) {
          neededOptionalAppInfo.put(POOL_NAME, optionalAppInfo.get(POOL_NAME));
        }

        // decide whether to use ActiveDirectoryPassword or PerAppPassword
        // from the "credentialCheckType" value
        if (AppSubType.WSFED12 == appKey.getAppSubType() || AppSubType.SAML20 == appKey
            .getAppSubType() && optionalAppInfo.get("allowApiAccess") != null
            && ((Boolean) optionalAppInfo.get("allowApiAccess")).booleanValue()) {
          String credentialCheckType = (String) optionalAppInfo.get(CREDENTIAL_CHECK_TYPE);
          if (Office365AppCredentialCheckType.ACTIVE_DIRECTORY_PASSWORD.getLabel()
              .equals(credentialCheckType)) {
            neededOptionalAppInfo.put(USE_PER_APP_PASSWORD, Boolean.FALSE);
          } else {
            neededOptionalAppInfo.put(USE_PER_APP_PASSWORD, Boolean.TRUE);
          }
        }
      }
      appAdditionalInfo.setOptionalAppInfo(neededOptionalAppInfo);
    }
  }

  /**
   * perDeviceActivationRequired is read unconditionally, and device activations are parsed
   * alongside it.
   */
  private void populateDeviceActivations(
      JsonNode entitlement, AppAdditionalInfo appAdditionalInfo) {
    appAdditionalInfo.setPerDeviceActivationRequired(
        entitlement.get("perDeviceActivationRequired").asBoolean());
    appAdditionalInfo.setThinappDeviceActivations(getDeviceActivations(entitlement));
  }

  /**
   * Turns the "deviceActivations" object into a map keyed by its field names, each value holding
   * requestId, userDeviceId, activationState and message. A missing object gives an empty map.
   */
  private Map<String, ThinappDeviceActivationState> getDeviceActivations(JsonNode entitlement) {
    if (entitlement.get("deviceActivations") == null) {
      return new HashMap<>();
    }
    Map<String, ThinappDeviceActivationState> deviceActs = new HashMap<String, ThinappDeviceActivationState>();
    Iterator<Map.Entry<String, JsonNode>> fields = entitlement.get("deviceActivations")
        .fields();
    while (fields.hasNext()) {
      Map.Entry<String, JsonNode> entry = fields.next();
      JsonNode val = entry.getValue();

      ThinappDeviceActivationState.Builder builder = new ThinappDeviceActivationState.Builder()
          .setRequestId(val.get("requestId").asText())
          .setUserDeviceId(val.get("userDeviceId").asText())
          .setActivationState(val.get(ACTIVATION_STATE).asText())
          .setMessage(val.get(MESSAGE).asText());
      deviceActs.put(entry.getKey(), new ThinappDeviceActivationState(builder));
    }
    return deviceActs;
  }

  /**
   * A non-THINAPP wrapper is returned alone. A THINAPP package becomes a package wrapper with id
   * <appId>-<hash(name)>, plus one wrapper per .exe entry with id <appId>-<hash(entry)>PkgEntry.
   * Entries are added first and the package last. The package's optional info is then replaced by
   * {thinAppIds: [...]}.
   */
  private List<AdapterAppDetailsWrapper> createAppEntitlements(AdapterAppDetailsWrapper
      adapterAppDetailsWrapper) {
    List<AdapterAppDetailsWrapper> adapterList = new ArrayList<AdapterAppDetailsWrapper>();
    AppKey appKey = adapterAppDetailsWrapper.getAppOrdering().getAppKey();
    if (AppSubType.THINAPP == appKey.getAppSubType()) {
      String adapterAppId = appKey.getAdapterAppId();
      String appName = adapterAppDetailsWrapper.getAppOrdering().getAppName();
      // The package wrapper reuses the original UserAppDetailsWrapper, so the optional-info
      // replacement below also changes the info object built in workspaceToGreenbox.
      AppOrdering appOrdering =
          new AppOrdering(new AppKey(AdapterType.WORKSPACE,
              getThinappAppId(adapterAppId, appName, false),
              appKey.getAppType(), appKey.getAppSubType(), appName), appName);
      // create a thinapp package for a thinapp
      AdapterAppDetailsWrapper thinAppPkgAdapterAppDetailsWrapper =
          new AdapterAppDetailsWrapper(appOrdering,
              adapterAppDetailsWrapper.getUserAppDetailsWrapper());
      thinAppPkgAdapterAppDetailsWrapper.setThinAppPackage(true);
      thinAppPkgAdapterAppDetailsWrapper.setThinApp(false);
      AppAdditionalInfo appAdditionalInfo = thinAppPkgAdapterAppDetailsWrapper
          .getUserAppDetailsWrapper().getAppAdditionalInfo();
      // check if thinapp entries exist for this thinapp package.
      Map<String, Object> optionalAppInfo = appAdditionalInfo.getOptionalAppInfo();
      List<String> thinAppIds = new ArrayList<String>();
      if(optionalAppInfo != null && optionalAppInfo.get(THINAPP_ENTRIES) != null) {
        AppEntitlementDetails entitlementDetails = thinAppPkgAdapterAppDetailsWrapper
            .getUserAppDetailsWrapper().getEntitlementDetails();
        AppKey thinAppPkgKey = appOrdering.getAppKey();
        // THINAPP_ENTRIES is read from the package's optional info here, before that map is replaced
        // below. Swapping the order would lose the entries.
        List<?> thinAppObjsList = List.class.cast(optionalAppInfo.get(THINAPP_ENTRIES));
        thinAppObjsList.forEach(thinAppObj -> {
          Map<?, ?> thinApp = Map.class.cast(thinAppObj);
          String appFileName = (String) thinApp.get("appFile");
          // Entries with an empty appFile or one not ending in ".exe" are skipped and get no id.
          if (!StringUtils.isEmpty(appFileName) && appFileName.endsWith(".exe"))  {
            appFileName = UrlUtils.urlEncode(appFileName);
            String thinAppName = (String) thinApp.get("name");

            AppAdditionalInfo thinappAdditionalInfo = new AppAdditionalInfo();
            thinappAdditionalInfo.setAppCategories(appAdditionalInfo.getAppCategories());
            thinappAdditionalInfo.setInstallMessage(appAdditionalInfo.getInstallMessage());
            thinappAdditionalInfo.setPrice(appAdditionalInfo.getPrice());
            thinappAdditionalInfo.setSize(appAdditionalInfo.getSize());
            thinappAdditionalInfo.setVersion(appAdditionalInfo.getVersion());
            if (appAdditionalInfo.getLaunchUrl() != null) {
              // Entry launch URLs extend the package launch URL: launch "<url>" and file "a.exe"
              // give "<url>?af=a.exe&", with the file name URL-encoded first.
              thinappAdditionalInfo.setLaunchUrl(appAdditionalInfo.getLaunchUrl() +
                  "?af=" + appFileName + "&");
            }

            // each thinapp should have a unique id
            AppOrdering thinAppAppOrdering =
                new AppOrdering(new AppKey(AdapterType.WORKSPACE,
                    getThinappAppId(adapterAppId, thinAppName, true), 
                    thinAppPkgKey.getAppType(),
                    thinAppPkgKey.getAppSubType(), thinAppName), thinAppName);

            thinAppIds.add(thinAppAppOrdering.getAppKey().getAppId());
            // The entry icon keeps the package icon URL up to its last '/' and appends iconId. For
            // "<base>/icons/1" and iconId 7 this gives "<base>/icons/7"; a missing iconId appends
            // the text "null".
            String iconUrl = appAdditionalInfo.getIconUrl().substring(0,
                appAdditionalInfo.getIconUrl().lastIndexOf('/') + 1) + thinApp.get("iconId");
            thinappAdditionalInfo.setIconUrl(iconUrl);
            // Entries point back to their package by name and by the package's generated app id.
            Map<String, Object> thinAppOptionalAppInfo = new HashMap<String, Object>();
            thinAppOptionalAppInfo.put("packageName", appName);
            thinAppOptionalAppInfo.put("packageAppId", thinAppPkgKey.getAppId());
            thinAppOptionalAppInfo.put("appFileName", appFileName);
            thinappAdditionalInfo.setOptionalAppInfo(thinAppOptionalAppInfo);
            UserAppDetailsWrapper userAppDetailsWrapper = 
                new UserAppDetailsWrapper(thinappAdditionalInfo, entitlementDetails);
            AdapterAppDetailsWrapper thinAppDetailsWrapper = 
                new AdapterAppDetailsWrapper(thinAppAppOrdering, 
                    userAppDetailsWrapper);
            thinAppDetailsWrapper.setThinAppPackage(false);
            thinAppDetailsWrapper.setThinApp(true);
            adapterList.add(thinAppDetailsWrapper);
          }
        });
      } 
      // update the thinapp package with optional app info
      Map<String, Object> thinAppPkgOptionalAppInfo = new HashMap<String, Object>();
      thinAppPkgOptionalAppInfo.put("thinAppIds", thinAppIds);
      appAdditionalInfo.setOptionalAppInfo(thinAppPkgOptionalAppInfo);
      adapterList.add(thinAppPkgAdapterAppDetailsWrapper);
    } else {
      adapterList.add(adapterAppDetailsWrapper);
    }
    return adapterList;
  }

  /**
   * Only the API server URL is reported; no request is made.
   */
  @Override
  public AdapterDetails getAdapterDetails(String tenantId, UserContext userContext,
      AdapterAttributes adapterAttributes) {
    WorkspaceAdapterAttributes workspaceAdapterAttributes =
        typecastWsAdapterAttributes(adapterAttributes);
    AdapterDetails.Builder workspaceAdapterDetailsBuilder = new AdapterDetails.Builder();
    workspaceAdapterDetailsBuilder.withApiServerUrl(workspaceAdapterAttributes.getUrl());
    return workspaceAdapterDetailsBuilder.build();
  }

  /**
   * CRC32C of the UTF-8 name gives 4 bytes, and Guava's padded base32hex turns them into 7
   * characters plus one "=". The alphabet is 0-9 and A-V, so the hash never contains '-'. An empty
   * name gives "".
   */
  private String getEncodedAppNameHash(String appName) {
    String appNameHash = "";
    if (!StringUtils.isEmpty(appName)) {
      // create a hash of the App Name to uniquely identify this app
      Hasher hasher = Hashing.crc32c().newHasher();
      hasher.putBytes(appName.getBytes(UTF_8_CHARSET));
      appNameHash = BaseEncoding.base32Hex().encode(hasher.hash().asBytes());
    }
    return appNameHash;
  }

  /**
   * For id "abc" and name "Foo" the package id is "abc-<8-char hash>" and an entry id is the same
   * with "PkgEntry" appended. An empty name logs a warning and returns "", so different unnamed
   * items share an empty id.
   */
  private String getThinappAppId(String adapterAppId, String appName, boolean thinappEntry) {
    if (StringUtils.isEmpty(appName)) {
      LOGGER.warn("Skip generating thinappId. appName is empty for {}", adapterAppId);
      return "";
    }
    StringBuilder sb = new StringBuilder(adapterAppId).append('-').append(getEncodedAppNameHash(appName));
    if (thinappEntry) {
      sb.append("PkgEntry");
    }
    return sb.toString();
  }

  /**
   * Undoes getThinappAppId for THINAPP keys by cutting at the last '-'. "abc-HASH" and
   * "abc-HASHPkgEntry" both give "abc". Other subtypes return the id unchanged, and a null key or
   * empty id gives "".
   */
  private String getAdapterAppId(AppKey appKey) {
    if (appKey == null) {
      return "";
    }
    String currentAppId = appKey.getAdapterAppId();
    if (StringUtils.isEmpty(currentAppId)) {
      return "";
    }
    if (AppSubType.THINAPP != appKey.getAppSubType()) {
      return currentAppId;
    }
    int lastIndex = currentAppId.lastIndexOf('-');
    // if last index is present, this is a thinappId generated with appNameHash
    String adapterAppId = currentAppId;
    // lastIndex must be above 0; a leading '-' or no '-' keeps the whole id.
    if (lastIndex > 0) {
      adapterAppId = currentAppId.substring(0, lastIndex);
    }
    return adapterAppId;
  }

  /**
   * Public and static so other classes can narrow AdapterAttributes the same way. A wrong type
   * fails with IllegalArgumentException instead of ClassCastException.
   */
  public static WorkspaceAdapterAttributes typecastWsAdapterAttributes(
      AdapterAttributes adapterAttributes) {
    Preconditions.checkArgument(adapterAttributes instanceof WorkspaceAdapterAttributes,
        "illegal typecast of adapter attributes");
    return (WorkspaceAdapterAttributes) adapterAttributes;
  }

  /**
   * Costs a full getUserData request, and any failure of that request propagates. Only the
   * adminUser flag set from the "Administrator" role lets the caller continue.
   */
  private void validateIfAdminUser(UserContext userContext, AdapterAttributes adapterAttributes) {
    final User currentUser = getUserData(userContext, adapterAttributes);
    if (!currentUser.isAdminUser()) {
      throw new AccessDeniedException(
          AdapterType.WORKSPACE,
          userContext.getTenantCode(),
          userContext.getDeviceUdid(),
          userContext.getDeviceType());
    }
  }

  /**
   * Escaping runs before wrapping, so the paragraph markup added by the wrapper is not escaped.
   */
  private String formatDescriptionToHtml(String description) {
    final String escapedHtmlCharsDescription = HtmlUtils.escapeHtmlCharacters(description);
    return HtmlUtils.wrapTextInParagraphMarkup(escapedHtmlCharsDescription);
  }

  /**
   * Logs the response and picks the exception to throw. A 401 always becomes
   * UnauthorizedAccessException with the context's tenant and device. Every other status returns
   * exceptionToThrow unchanged, which may be null when the caller passed null.
   */
  private LocalizationParamValueException getExceptionForResponse(ResponseEntity<?> responseEntity,
      UserContext userContext, LocalizationParamValueException exceptionToThrow) {
    LOGGER.error(WORKSPACE_ERROR, responseEntity);
    int httpStatusCode = responseEntity.getStatusCode().value();
    if (httpStatusCode != HttpStatus.UNAUTHORIZED.value()) {
      return exceptionToThrow;
    }
    return new UnauthorizedAccessException(AdapterType.WORKSPACE,
        userContext.getTenantCode(),
        userContext.getDeviceUdid(), userContext.getDeviceType());
  }

  /**
   * Throws for 401 and 403 only. Any other status just returns after logging, and the caller
   * decides what follows.
   */
  private void handleAuthException(ResponseEntity<?> responseEntity, UserContext userContext) {
    LOGGER.error(WORKSPACE_ERROR, responseEntity);
    int httpStatusCode = responseEntity.getStatusCode().value();
    if (httpStatusCode == HttpStatus.UNAUTHORIZED.value()) {
      throw new UnauthorizedAccessException(AdapterType.WORKSPACE,
          userContext.getTenantCode(),
          userContext.getDeviceUdid(), userContext.getDeviceType());
    } else if (httpStatusCode == HttpStatus.FORBIDDEN.value()) {
      throw new AccessDeniedException(AdapterType.WORKSPACE,
          userContext.getTenantCode(),
          userContext.getDeviceUdid(), userContext.getDeviceType());
    }
  }

  /**
   * Absolute icon paths are kept as is and relative ones are prefixed with the server URL. A path
   * that UrlUtils cannot parse becomes CatalogException.
   */
  private static String formatIconUrl(String iconPath, String workspaceUrl) {
    try {
      if (UrlUtils.isAbsoluteUrl(iconPath)) {
        return iconPath;
      }
      return new StringBuilder(workspaceUrl).append(iconPath).toString();
    } catch (URISyntaxException e) {
      throw new CatalogException(e, AdapterType.WORKSPACE);
    }
  }

  /**
   * add, not set, is used, so a value already present would be kept alongside this one. Nothing is
   * added when the context has no forwarded address.
   */
  private void setUserIp(UserContext userContext, HttpHeaders httpHeaders) {
    Optional.ofNullable(userContext.getXForwardedFor())
        .ifPresent(userIp -> {
          LOGGER.debug("Setting XFF header::{}", userIp);
          httpHeaders.add(X_FORWARDED_FOR, userIp);
        });
  }

  /**
   * Reads the people-search flag from tenant customizations through the bean reference, with
   * refreshCache false. A failed settings request counts as disabled.
   */
  private boolean isPeopleSearchEnabled(WorkspaceAdapterAttributes wsAdapterAttributes,
      String tenantId) {

    boolean refreshCache = false;
    return thisResourceAdapter.getTenantCustomizations(wsAdapterAttributes, tenantId, refreshCache)
        .map(TenantCustomizations::isPeopleSearchEnabled).orElse(Boolean.FALSE);
  }

  /**
   * A user-type call asks only for internalUserType. Otherwise the shared details path is used,
   * extended with people-search attributes when the tenant enables that feature.
   */
  private String getUserDetailsUriPart(WorkspaceAdapterAttributes wsAdapterAttributes,
      UserContext userContext, Boolean userTypeCall) {
    if (userTypeCall) {
      return "/SAAS/jersey/manager/api/scim/Me?attributes=urn:scim:schemas:extension:workspace:1.0:internalUserType";
    }

    if (isPeopleSearchEnabled(wsAdapterAttributes, userContext.getTenantCode())) {
      return WorkspaceApiUrls.USER_DETAILS_URI_PART
          + SCIM_SCHEMA_PEOPLE_SEARCH_EXTENSIONS;
    }
    return WorkspaceApiUrls.USER_DETAILS_URI_PART;
  }

  /**
   * Fetches the user record with the context's token. Without one, it switches to a SCIM filter
   * search by the authenticated user id using a service token, and returns the first entry of
   * "Resources". userTypeCall is ignored on that path.
   */
  private JsonNode makeUserDetailsCall(UserContext userContext,
      AdapterAttributes adapterAttributes, Boolean userTypeCall) {

    WorkspaceAdapterAttributes wsAdapterAttributes =
        typecastWsAdapterAttributes(adapterAttributes);
    HttpHeaders httpHeaders = new HttpHeaders();
    setUserIp(userContext, httpHeaders);

    String accessToken = userContext.getAccessToken();
    String uriPart = getUserDetailsUriPart(wsAdapterAttributes, userContext, userTypeCall);
    if (StringUtils.isEmpty(accessToken)) {
      uriPart = "/SAAS/jersey/manager/api/scim/Users?filter=((externalId eq \"{userId}\" and internalUserType eq \"PROVISIONED\") or (id eq \"{userId}\" and internalUserType eq \"LOCAL\") or (externalId eq \"{userId}\" and internalUserType eq \"JIT\") or (id eq \"{userId}\" and internalUserType eq \"JIT\"))&attributes=name,userName,externalId,emails,roles,urn:scim:schemas:extension:workspace:1.0:userPrincipalName";
      accessToken = workspaceAuthService.getAccessToken(wsAdapterAttributes);
    }
    // Every {userId} placeholder is filled, including the four in the filter search path.
    String userIdReplacedUrl = UrlUtils.replaceUriTemplateParams(uriPart,
        "userId",
        userContext.getAuthenticatedUserId());
    String userDetailsUrl = wsAdapterAttributes.getUrl()
        + userIdReplacedUrl;
    httpHeaders.set(HttpHeaders.AUTHORIZATION,
        HZN_HEADER + accessToken);

    if (Objects.nonNull(userContext.getLocale())) {
      httpHeaders.set("Accept-Language", userContext.getLocale().toLanguageTag());
    }
    List<MediaType> mediaTypes = new ArrayList<>();
    mediaTypes.add(MediaType.APPLICATION_JSON);
    httpHeaders.setAccept(mediaTypes);
    httpHeaders.setContentType(MediaType.APPLICATION_JSON);
    HttpRequestData requestData =
        new HttpRequestData(UrlUtils.encodeQuery(userDetailsUrl), HttpMethod.GET, httpHeaders,
            null);

    ResponseEntity<JsonNode> responseEntity =
        httpClient.executeRequestSync(requestData, JsonNode.class);

    if (responseEntity.getStatusCode().is2xxSuccessful()) {
      JsonNode response = responseEntity.getBody();
      // Compared with the same literal that was set above, so only the filter search path unwraps
      // "Resources". An empty result array gives null.
      if ("/SAAS/jersey/manager/api/scim/Users?filter=((externalId eq \"{userId}\" and internalUserType eq \"PROVISIONED\") or (id eq \"{userId}\" and internalUserType eq \"LOCAL\") or (externalId eq \"{userId}\" and internalUserType eq \"JIT\") or (id eq \"{userId}\" and internalUserType eq \"JIT\"))&attributes=name,userName,externalId,emails,roles,urn:scim:schemas:extension:workspace:1.0:userPrincipalName"
          .equals(uriPart)) {
        return response.get("Resources").get(0);
      }
      return response;
    }
    int httpStatusCode = responseEntity.getStatusCode().value();
    // 503 maps to WorkspaceServiceUnAvailableException and 403 to AdminTermsNotAcceptedException,
    // both carrying the body. 401 becomes UnauthorizedAccessException, and the rest
    // CatalogException.
    if (httpStatusCode == HttpStatus.SERVICE_UNAVAILABLE.value()) {
      throw getExceptionForResponse(responseEntity, userContext,
          new WorkspaceServiceUnAvailableException(responseEntity.getBody()));
    } else if (httpStatusCode == HttpStatus.FORBIDDEN.value()) {
      throw getExceptionForResponse(responseEntity, userContext,
          new AdminTermsNotAcceptedException(responseEntity.getBody()));
    }
    throw getExceptionForResponse(responseEntity, userContext,
        new CatalogException(adapterAttributes.getAdapterType()));
  }

  /**
   * Sends the request through the given client function. When not in SVA mode and the context has
   * a forwarded address, it first adds the relay client-IP header and a root-tenant service token.
   * A 422 reply then triggers one retry with a freshly fetched token; there is no further retry.
   */
  private <T> ResponseEntity<T> makeWorkspaceRequestWithXffRelay(UserContext userContext,
      BiFunction<HttpRequestData, Class<T>, ResponseEntity<T>> httpRequestFunction,
                               HttpRequestData requestData, Class<T> responseType) {

    Optional<String> optionalUserIp = Optional.ofNullable(userContext.getXForwardedFor());
    if (DeploymentMode.SVA != deployMode && optionalUserIp.isPresent()) {
      // The headers taken from requestData are modified here, and both the first call and the
      // retry are made with that same requestData.
      HttpHeaders httpHeaders = requestData.getHeaders();
      WorkspaceAdapterAttributes globalWsAdapterAttributes = new WorkspaceAdapterAttributes(rootTenantUrl,
          this.clientSecretDecryptor.getDecryptedClientSecret());

      LOGGER.info("Setting custom Relay-Forwarded-For header::{}", optionalUserIp.get());
      httpHeaders.add(CUSTOM_RELAY_FORWARDED_FOR, optionalUserIp.get());
      httpHeaders.add(CUSTOM_SERVICE_AUTHORIZATION,
          workspaceAuthService.getAccessToken(globalWsAdapterAttributes));
      ResponseEntity<T> responseEntity = httpRequestFunction.apply(requestData, responseType);

      // if the cached service token was bad, clear cache and retry with a fresh token
      if (HttpStatus.UNPROCESSABLE_ENTITY == responseEntity.getStatusCode()) {
        httpHeaders.set(CUSTOM_SERVICE_AUTHORIZATION,
            refreshAndGetCachedServiceToken(globalWsAdapterAttributes));
        return httpRequestFunction.apply(requestData, responseType);
      }
      return responseEntity;
    }
    return httpRequestFunction.apply(requestData, responseType);
  }

  /**
   * Drops the cached service token for the given attributes, so the following getAccessToken call
   * has to obtain a new one.
   */
  private String refreshAndGetCachedServiceToken(WorkspaceAdapterAttributes wsAdapterAttributes) {
    LOGGER.error("Bad cached service token, removing from cache and retrying request");
    workspaceAuthService.removeCachedAccessToken(wsAdapterAttributes);
    return workspaceAuthService.getAccessToken(wsAdapterAttributes);
  }

  /**
   * Searches user summaries with the user's token, using startIndex, count and filter from the
   * criteria. Paging totals and users are copied when present. A non-2xx status goes through
   * prepareException.
   */
  @Override
  public UserList searchUsers(UserContext userContext, AdapterAttributes adapterAttributes,
      UserSearchCriteria userSearchCriteria) {
    Preconditions.checkArgument(userContext != null, USER_CONTEXT_IS_NULL);
    Preconditions.checkArgument(adapterAttributes != null, ADAPTER_ATTRS_IS_NULL);
    HttpHeaders httpHeaders = new HttpHeaders();
    List<MediaType> mediaTypes = new ArrayList<>();
    mediaTypes.add(MediaType.APPLICATION_JSON);
    httpHeaders.setAccept(mediaTypes);

    httpHeaders.set(HttpHeaders.AUTHORIZATION, HZN_HEADER
        + workspaceAuthService.getAccessTokenForUser(userContext, adapterAttributes));
    String userSearchUrl = buildUserSearchUrl(userSearchCriteria, adapterAttributes.getUrl());

    HttpRequestData requestData = new HttpRequestData(userSearchUrl, HttpMethod.GET,
        httpHeaders, null);

    ResponseEntity<JsonNode> responseEntity =
        httpClient.executeRequestSync(requestData, JsonNode.class);

    if (responseEntity.getStatusCode().is2xxSuccessful()) {
      final JsonNode userSearchNode = responseEntity.getBody();
      UserList.Builder responseBuilder = new UserList.Builder();

      Optional.ofNullable(userSearchNode.get("totalResults"))
          .ifPresent(totalResults ->
              responseBuilder.totalResults(totalResults.asInt()));
      Optional.ofNullable(userSearchNode.get("itemsPerPage"))
          .ifPresent(items -> responseBuilder.itemsPerPage(items.asInt()));
      Optional.ofNullable(userSearchNode.get("startIndex"))
          .ifPresent(startIndex -> responseBuilder.startIndex(startIndex.asInt()));

      if (Objects.nonNull(userSearchNode.get("Resources"))) {
        final ArrayNode resourcesNode = (ArrayNode) userSearchNode.get("Resources");
        List<User> userList = constructUserList(resourcesNode);
        responseBuilder.users(userList);
      }
      return responseBuilder.build();
    }
    final int httpStatusCode = responseEntity.getStatusCode().value();
    throw prepareException(userContext, httpStatusCode);
  }

  /**
   * Builds one User per array item. Nested name fields are applied after the top-level givenName
   * and familyName, and a top-level imageURL after the hierarchy one. The emails array is
   * preferred, and a flat "email" field is read only when no emails array exists.
   */
  private List<User> constructUserList(ArrayNode arrayNode) {
    List<User> userList = new ArrayList<>();
    arrayNode.forEach(item -> {
      User.Builder userBuilder = User.builder();
      Optional.ofNullable(item.get(ID))
          .ifPresent(id -> userBuilder.id(id.asText()));
      Optional.ofNullable(item.get(TITLE))
          .ifPresent(title -> userBuilder.title(title.asText()));
      Optional.ofNullable(item.get("displayName"))
          .ifPresent(userName -> userBuilder.userName(userName.asText()));
      Optional.ofNullable(item.get(GIVEN_NAME))
          .ifPresent(firstName -> userBuilder.firstName(firstName.asText()));
      Optional.ofNullable(item.get(FAMILY_NAME))
          .ifPresent(lastName -> userBuilder.lastName(lastName.asText()));
      Optional<JsonNode> optional = Optional.ofNullable(item.get(EMAILS));
      if (optional.isPresent()) {
        JsonNode emailsNode = optional.get();
        if (emailsNode.size() > 0) {
          Optional.ofNullable(emailsNode.get(0))
              .map(email -> email.get("value"))
              .ifPresent(emailValue -> userBuilder.emailAddress(emailValue.asText()));
        }
      } else {
        Optional.ofNullable(item.get("email"))
            .ifPresent(email -> userBuilder.emailAddress(email.asText()));
      }

      Optional.ofNullable(item.get(SCIM_SCHEMA_USER_SUMMARY_HIERARCHY))
          .map((schemaNode) -> schemaNode.get("imageURL"))
          .ifPresent((imageUrl) -> userBuilder.imageURL(imageUrl.asText()));

      Optional.ofNullable(item.get("imageURL"))
          .ifPresent(imageUrl -> userBuilder.imageURL(imageUrl.asText()));

      Optional.ofNullable(item.get(NAME)).ifPresent(nameNode -> {
        Optional.ofNullable(nameNode.get(GIVEN_NAME))
            .ifPresent(givenName -> userBuilder.firstName(givenName.asText()));
        Optional.ofNullable(nameNode.get(FAMILY_NAME))
            .ifPresent(familyName -> userBuilder.lastName(familyName.asText()));
      });

      userList.add(userBuilder.build());
    });
    return userList;
  }

  /**
   * build() leaves the components unencoded, and toUri() then lets java.net.URI quote characters
   * such as spaces and quotes in the filter.
   */
  private String buildUserSearchUrl(UserSearchCriteria userSearchCriteria, String tenantUrl) {
    MultiValueMap<String, String> searchParams = getSearchCriteriaMap(userSearchCriteria);
    String psUserSearchUrl = new StringBuilder(tenantUrl).append
        ("/SAAS/jersey/manager/api/scim/UsersSummary?").toString();
    UriComponents uriComponents = UriComponentsBuilder
        .fromHttpUrl(psUserSearchUrl).queryParams(searchParams).build();
    return uriComponents.toUri().toString();
  }

  /**
   * startIndex defaults to "1" and count is added only when given. The filter becomes
   * "searchTokens sw " followed by the JSON form of the text. A missing filter is only logged, and
   * the search is still sent without one.
   */
  private MultiValueMap<String, String> getSearchCriteriaMap(UserSearchCriteria searchCriteria) {
    MultiValueMap<String, String> params = new LinkedMultiValueMap<>();

    if (org.springframework.util.StringUtils.hasText(searchCriteria.getStartIndex())) {
      params.add("startIndex", searchCriteria.getStartIndex());
    } else {
      params.add("startIndex", "1");
    }

    if (org.springframework.util.StringUtils.hasText(searchCriteria.getCount())) {
      params.add("count", searchCriteria.getCount());
    }
    if (org.springframework.util.StringUtils.hasText(searchCriteria.getUserFilter())) {
      params.add("filter", "searchTokens sw "
          + JsonUtils.convertToJson(searchCriteria.getUserFilter()));
    } else {
      LOGGER.error("Filter type is required to fetch user summary details");
    }
    return params;
  }

  /**
   * GETs a user's hierarchy with the user's token and fills direct reports and management chain
   * from the summary-hierarchy extension. Without that extension an empty hierarchy is returned. A
   * non-2xx status goes through prepareException.
   */
  @Override
  public UserOrgHierarchy getUserOrgHierarchy(UserContext userContext,
      AdapterAttributes adapterAttributes, String userId) {
    Preconditions.checkArgument(userContext != null, USER_CONTEXT_IS_NULL);
    Preconditions.checkArgument(adapterAttributes != null, ADAPTER_ATTRS_IS_NULL);

    HttpHeaders httpHeaders = new HttpHeaders();
    List<MediaType> mediaTypes = new ArrayList<>();
    mediaTypes.add(MediaType.APPLICATION_JSON);
    httpHeaders.setAccept(mediaTypes);
    httpHeaders.set(HttpHeaders.AUTHORIZATION, HZN_HEADER
        + workspaceAuthService.getAccessTokenForUser(userContext, adapterAttributes));
    String userOrgHierarchyUrl = adapterAttributes.getUrl() + UrlUtils
        .replaceUriTemplateParams(
            "/SAAS/jersey/manager/api/scim/UserHierarchy/{userId}",
            "userId",
            userId);
    HttpRequestData requestData =
        new HttpRequestData(UrlUtils.encodeQuery(userOrgHierarchyUrl),
            HttpMethod.GET, httpHeaders,
            null);
    ResponseEntity<JsonNode> responseEntity =
        httpClient.executeRequestSync(requestData, JsonNode.class);

    if (responseEntity.getStatusCode().is2xxSuccessful()) {
      final JsonNode userOrgHierarchyNode = responseEntity.getBody();
      UserOrgHierarchy.Builder responseBuilder = UserOrgHierarchy.builder();
      if (Objects.nonNull(userOrgHierarchyNode.get(SCIM_SCHEMA_USER_SUMMARY_HIERARCHY))) {
        final JsonNode userSummaryNode = userOrgHierarchyNode.get(SCIM_SCHEMA_USER_SUMMARY_HIERARCHY);
        responseBuilder
            .directReportUsers(constructDirectAndMgmtReports(userSummaryNode, "directReports"));
        responseBuilder.managementHierarchyUsers(
            constructDirectAndMgmtReports(userSummaryNode, "managementHierarchy"));
      }
      return responseBuilder.build();
    }
    final int httpStatusCode = responseEntity.getStatusCode().value();
    throw prepareException(userContext, httpStatusCode);
  }


  /**
   * A missing report array gives an empty list; present arrays are mapped with constructUserList.
   */
  private List<User> constructDirectAndMgmtReports(JsonNode userSummaryNode, String reportType) {
    List<User> reportsList = new ArrayList<>();
    if (Objects.nonNull(userSummaryNode.get(reportType))) {
      final ArrayNode reportsNode = (ArrayNode) userSummaryNode.get(reportType);
      reportsList = constructUserList(reportsNode);
    }
    return reportsList;
  }

  /**
   * POSTs a SCIM .search for the given ids. An empty list returns at once, which also keeps
   * getUserSearchRequest from running on it. A 2xx reply without "Resources" returns null rather
   * than an empty list.
   */
  @Override
  public List<User> getRecentlyVisitedUserDetails(UserContext userContext,
      AdapterAttributes adapterAttributes, List<String> userIdList) {
    Preconditions.checkArgument(userContext != null, USER_CONTEXT_IS_NULL);
    Preconditions.checkArgument(adapterAttributes != null, ADAPTER_ATTRS_IS_NULL);
    if (userIdList.isEmpty()) {
      return new ArrayList<>();
    }
    HttpHeaders httpHeaders = new HttpHeaders();

    List<MediaType> mediaTypes = new ArrayList<>();
    mediaTypes.add(MediaType.APPLICATION_JSON);
    httpHeaders.setAccept(mediaTypes);
    httpHeaders.set(HttpHeaders.AUTHORIZATION, HZN_HEADER +
        workspaceAuthService.getAccessTokenForUser(userContext, adapterAttributes));

    httpHeaders.setContentType(MediaType.APPLICATION_JSON);
    final String userDetailsWithUUIDUrl =
        adapterAttributes.getUrl()
            + "/SAAS/jersey/manager/api/scim/Users/.search";
    ByteArrayOutputStream reqContent = JsonUtils.
        getJsonAsStream(replaceTemplateParams(userIdList));

    final HttpRequestData requestData = new HttpRequestData(UrlUtils.encodeQuery(userDetailsWithUUIDUrl),
        HttpMethod.POST, httpHeaders,
        reqContent);
    final ResponseEntity<JsonNode> responseEntity = httpClient.executeRequestSync(requestData,
        JsonNode.class);
    if (responseEntity.getStatusCode().is2xxSuccessful()) {
      List<User> userList = null;
      final JsonNode userSearchNode = responseEntity.getBody();
      if (Objects.nonNull(userSearchNode.get("Resources"))) {
        final ArrayNode resourcesNode = (ArrayNode) userSearchNode.get("Resources");
        userList = constructUserList(resourcesNode);
      }
      return userList;
    }
    final int httpStatusCode = responseEntity.getStatusCode().value();
    throw prepareException(userContext, httpStatusCode);

  }

  /**
   * Assembles the search body from placeholders. For ids [u1, u2] the raw text is
   * "{{customSchemaType}{filter}<F>{startIndex}1{count}2}". Once the templateParams fragments
   * replace the placeholders, it reads {"customSchemaExtensionTypes" :
   * "peopleSearchUser","filter": <F>,"startIndex": 1,"count": 2}.
   */
  private String replaceTemplateParams(List<String> userIdList) {
    final String requestBody =
        "{" + CUSTOM_SCHEMA_TEMPLATE_NAME +
        FILTER_TEMPLATE_NAME +
        getUserSearchRequest(userIdList) +
        START_INDEX_TEMPLATE_NAME + 1 +
        COUNT_TEMPLATE_NAME + userIdList.size() + "}";

    final Map<String, String> templateParams = new HashMap<>();
    templateParams.put(CUSTOM_SCHEMA_TYPE, CUSTOM_SCHEMA_TYPE_PARAM);
    templateParams.put("filter", FILTER_PARAM);
    templateParams.put("startIndex", START_INDEX_PARAM);
    templateParams.put("count", COUNT_PARAM);

    return UrlUtils.replaceUriTemplateParams(requestBody, templateParams);
  }

  /**
   * Joins the ids into an OR filter and returns it in JSON form. For [a, b] the text first ends
   * with a dangling " or id eq ", which the last separator replacement turns into ")". The result
   * is (id eq "a" or id eq "b"), each id being converted with JsonUtils first. With no ids,
   * lastIndexOf finds nothing, so callers must pass a non-empty list.
   */
  private String getUserSearchRequest(List<String> userIdList) {
    final StringBuilder builder = new StringBuilder("(id eq ");
    final String orIdSeparator = " or id eq ";

    userIdList.forEach(userId -> builder.append(JsonUtils.convertToJson(userId)).append(orIdSeparator));

    int index = builder.lastIndexOf(orIdSeparator);
    builder.replace(index, orIdSeparator.length() + index, ")");
    return JsonUtils.convertToJson(builder.toString());
  }

  /**
   * Maps the server's devicePlatform text to DevicePlatformType for processResults. Only "iOS",
   * "Android" and "Windows" are known, with exact case; anything else maps to null.
   */
  private static final Map<String, DevicePlatformType> WS_PLATFORM_TO_PLATFORM;

  static {
    WS_PLATFORM_TO_PLATFORM = new HashMap<>();
    WS_PLATFORM_TO_PLATFORM.put("iOS", DevicePlatformType.APPLE);
    WS_PLATFORM_TO_PLATFORM.put("Android", DevicePlatformType.ANDROID);
    WS_PLATFORM_TO_PLATFORM.put("Windows", DevicePlatformType.WINRT);
  }
}
