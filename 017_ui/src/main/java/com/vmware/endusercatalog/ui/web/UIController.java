/*
 * Serves the HTML entry pages of the UI and picks the view template from the User-Agent header,
 * the AWJADE cookie, the feature toggles and a per-tenant hub-browser setting. It also fills the
 * model with toggles, device and user ids and the CDN host. For Android 4 clients on the legacy UI
 * it calls the bootstrap API to set hasLaunchableApps. If bootstrap answers that the user context
 * is missing, it gets a new token from the eucTokens API and retries bootstrap once. The user
 * context, auth context and UI request are read from request attributes.
 */
package com.vmware.endusercatalog.ui.web;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Preconditions;
import com.vmware.endusercatalog.auth.AuthContext;
import com.vmware.endusercatalog.cache.client.CacheBucketType;
import com.vmware.endusercatalog.cache.client.CacheEngineClient;
import com.vmware.endusercatalog.cache.client.cacheable.EucCacheValue;
import com.vmware.endusercatalog.client.HttpRequestData;
import com.vmware.endusercatalog.client.RestHttpClient;
import com.vmware.endusercatalog.db.BucketType;
import com.vmware.endusercatalog.db.PersistenceEngine;
import com.vmware.endusercatalog.db.domain.PersistenceDataHolder;
import com.vmware.endusercatalog.domain.DeploymentMode;
import com.vmware.endusercatalog.domain.FeatureCustomization;
import com.vmware.endusercatalog.domain.FeatureCustomizationType;
import com.vmware.endusercatalog.domain.FeatureCustomizations;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.domain.toggles.FeatureType;
import com.vmware.endusercatalog.utils.JsonUtils;
import com.vmware.endusercatalog.utils.UserAgentResolver;
import com.vmware.endusercatalog.utils.WebUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.client.RestClientException;

@Controller
@Api(tags = "ui")
public class UIController {

  @SuppressFBWarnings(justification = "generated code")
  private static final Logger LOGGER = LoggerFactory.getLogger(UIController.class);

  /**
   * When the property is unset this is HOSTED, so isOnPremise() is false unless the property names
   * SVA.
   */
  @Value("${euc.deploy.mode:HOSTED}")
  private DeploymentMode deployModeValue;

  /**
   * Defaults to null. doLogin adds it only when it has text, but listResources always puts it.
   */
  @Value("${euc.aws.cdn.hostname:#{null}}")
  private String awsCDNHostname;
  
  /**
   * Default 86400; passed as the max age when a tenant's hub-browser flag is cached.
   */
  @Value("${euc.tenantcustomizations.cache.maxAge:86400}")
  private int cacheMaxAge;

  @Autowired
  private RestHttpClient restHttpClient;

  @Autowired
  private PersistenceEngine persistenceEngine;

  @Autowired
  private CacheEngineClient cacheEngineClient;

  /**
   * A null user id, used to read tenant-wide feature customizations from persistence.
   */
  static final String NO_GREENBOX_USER_ID = null;

  private static final String LOG_ERROR_MSG = "Error response from api: {}";
  private static final String LOG_EXCEPTION_MSG = "Error response from api";
  private static final char EQUALS = '=';
  private static final String INDEX_NAME = "index";
  private static final char QUESTION_MARK = '?';
  private static final char AMPERSAND = '&';
  private static final String BOOTSTRAP_API_URL = "/services/api/bootstrap";
  private static final String EUC_AUTH_TOKEN_API_URL = "/services/auth/eucTokens";
  private static final String CDN_HOSTNAME_KEY = "awsCDNHostname";
  private static final String DEVICE_CATEGORY = "deviceCategory";
  private static final String USER_CONTEXT_MISSING_CODE = "userContext.missing";
  private static final String USER_AGENT = "User-Agent";
  /**
   * The mere presence of this cookie makes isAWJade true; its value is also searched for "HubApp".
   */
  private static final String COOKIE_USER_AGENT = "AWJADE";
  private static final String ANDROID_4 = "Android 4.";

  /**
   * Keys under bootstrap "appInfo". Any one of them with entitledCount > 0 means the user has apps
   * to launch.
   */
  private static final List<String> LAUNCHABLE_APP_TYPES = Arrays
      .asList("webapps",
          "viewResources",
          "thinapps",
          "pvapps",
          "daasResources",
          "citrixResources",
          "nativeApps");

  /**
   * The device category is set before the context check, so a request without USER_CATALOG_CONTEXT
   * still gets it and falls back to the "index" view. Any debug value above 0 selects the dev
   * variant of the template.
   */
  @RequestMapping(value = "/ui", produces = "text/html", method = RequestMethod.GET)
  @ApiOperation(value = "doLogin", notes = "", response = String.class)
  public String doLogin(@ApiParam @RequestParam(value = "debug", required = false) Integer debug,
      @RequestParam(value = "hub", required = false) boolean hub,
      HttpServletRequest request, Map<String, Object> model) {
    Optional<UserContext> userContextOptional = Optional
        .ofNullable((UserContext) request.getAttribute("USER_CATALOG_CONTEXT"));
    // The desktop check comes first because every desktop jade client also passes isAWJade and
    // would otherwise be labelled mobile.
    if (isAWJadeDesktop(request)) {
      model.put(DEVICE_CATEGORY, "desktop");
    } else if (isAWJade(request)) {
      model.put(DEVICE_CATEGORY, "mobile");
    } else {
      model.put(DEVICE_CATEGORY, "browser");
    }
    return userContextOptional.map(userContext -> {
      updateToggleAndDeviceTypeInUIModel(userContext, model);
      if (isV1Enabled(request)) {
        updateModelWithLaunchAppsInfo(request, model);
      }
      if (StringUtils.hasText(awsCDNHostname)) {
        model.put(CDN_HOSTNAME_KEY, awsCDNHostname);
      }

      boolean debugMode = (debug != null && debug > 0);
      return loadUITemplate(request, userContext, debugMode, model, hub);
    }).orElse(INDEX_NAME);
  }

  @RequestMapping(value = "/ui/resourcepaths", produces = "text/html", method = RequestMethod.GET)
  @ApiOperation(value = "listResources", notes = "", response = String.class)
  public String listResources(Map<String, Object> model) {
    model.put(CDN_HOSTNAME_KEY, awsCDNHostname);
    return "static-resources";
  }

  /**
   * True only when the User-Agent contains "Android 4." and is either not the hub app or below
   * 4.4. For example, "Android 4.3 HubApp" gives true and "Android 4.4 HubApp" gives false. A
   * missing header gives false.
   */
  private boolean isV1Enabled(HttpServletRequest request) {
    String actualUserAgent = request.getHeader(USER_AGENT);
    boolean isNotHubMobileUi = actualUserAgent != null && (!actualUserAgent.contains("HubApp") || !isAndroid44AndAbove(actualUserAgent));
    return isNotHubMobileUi && actualUserAgent.contains(ANDROID_4);
  }

  /**
   * The checks run in a fixed order: legacy V1 wins even over hub=true, then the hub param or
   * isHubUI, then the v2 default. isHubUI receives the device category doLogin put, and it needs a
   * non-null User-Agent when that category is mobile or desktop.
   */
  private String loadUITemplate(HttpServletRequest request, UserContext userContext, boolean
      debugMode, Map<String, Object> model, boolean hub) {
    String actualUserAgent = request.getHeader(USER_AGENT);

    if (isV1Enabled(request)) {
      return debugMode ? "indexDev" : "index";
    }

    if (hub || isHubUI(model, actualUserAgent, userContext, request)) {
      return debugMode ? "index-hub-dev" : "index-hub";
    }

    return debugMode ? "indexDev-v2" : "index-v2";
  }

  private boolean isHubUI(Map<String, Object> model, String actualUserAgent, UserContext
      userContext, HttpServletRequest request) {
    String mobile = "mobile";
    String desktop = "desktop";
    Map<FeatureType, Boolean> toggles = userContext.getToggles();

    // A mobile hub app must be named in the User-Agent or the AWJADE cookie. It must also not be
    // Android 4, unless it is 4.4 or later, which mirrors the V1 rule.
    boolean isHubMobileApp = model.get(DEVICE_CATEGORY).equals(mobile)
        && isHubAppInUserAgent(actualUserAgent, request)
        &&
        (!actualUserAgent.contains(ANDROID_4) || isAndroid44AndAbove(actualUserAgent));

    boolean isDesktopDevice = model.get(DEVICE_CATEGORY).equals(desktop);

    boolean isDesktopHuBApp = isDesktopDevice && isHubAppInUserAgent(actualUserAgent, request);

    boolean isHubUIForBrowser = toggles.getOrDefault(FeatureType.V2_HUB, Boolean.FALSE)
        && model.get(DEVICE_CATEGORY).equals("browser");

    // Because of the && short-circuit, the tenant cache and persistence are consulted only when
    // the V2_HUB toggle is on for a browser.
    isHubUIForBrowser = isHubUIForBrowser && isHubUIForBrowserEnabled(
        userContext.getTenantCode());

    return isHubMobileApp || isHubUIForBrowser || isDesktopHuBApp;

  }

  /**
   * Reads the tenant's flag from the cache first. On a miss it falls back to feature
   * customizations, which also fill the cache.
   */
  private boolean isHubUIForBrowserEnabled(String tenantId) {
    /* Check if ui is enabled for web and mobile browsers by greenbox admin else set false*/
    return cacheEngineClient.getData(CacheBucketType.TENANT_HUB_BROWSER, tenantId)
        .map(cacheData -> {
          return JsonUtils.convertFromJsonBytes(cacheData.getDecodedAndDecompressedCachedData(),
              Boolean.class);
        })
        .orElseGet(() -> isHubBrowserFeatureCustomizationEnabled(tenantId));
  }

  /**
   * Takes false when the customizations, their map or the HUB_BROWSER entry is absent. That false
   * value is cached as well, so the cache answers for up to cacheMaxAge.
   */
  private boolean isHubBrowserFeatureCustomizationEnabled(String tenantId) {
    Boolean enabled = Optional.ofNullable(getFeatureCustomizations(tenantId))
        .map(FeatureCustomizations::getFeatureCustomizationMap)
        .map(customizationMap -> customizationMap
            .get(FeatureCustomizationType.HUB_BROWSER))
        .map(FeatureCustomization::isEnabled)
        .orElse(Boolean.FALSE);
    final EucCacheValue eucCacheValue = new EucCacheValue.Builder().withCacheableData(enabled)
        .build();
    cacheEngineClient
        .putData(CacheBucketType.TENANT_HUB_BROWSER, tenantId, eucCacheValue, cacheMaxAge);
    return enabled;
  }

  private FeatureCustomizations getFeatureCustomizations(String tenantId) {
    // A null tenant id throws IllegalArgumentException before persistence is touched.
    Preconditions.checkArgument(Objects.nonNull(tenantId), "tenant id can't be null");
    // Blank or missing stored data yields null rather than a parse attempt.
    return persistenceEngine
        .get(BucketType.FEATURE_CUSTOMIZATIONS, tenantId, NO_GREENBOX_USER_ID)
        .map(PersistenceDataHolder::getData)
        .filter(StringUtils::hasText)
        .map(featureCustomizationsJson -> JsonUtils
            .convertFromJson(featureCustomizationsJson, FeatureCustomizations.class))
        .orElse(null);
  }

  /**
   * Expects a non-null User-Agent. The cookie value lets desktop clients whose header lacks
   * "HubApp" still count as the hub app.
   */
  private boolean isHubAppInUserAgent(String actualUserAgent, HttpServletRequest request) {
    String hubApp = "HubApp";
    String userAgentForWindows = WebUtils.getCookie(request, COOKIE_USER_AGENT)
        .map(Cookie::getValue).orElse(null);
    return actualUserAgent.contains(hubApp) || (
        Objects.nonNull(userAgentForWindows) && userAgentForWindows
            .contains(hubApp));
  }

  /**
   * Reads the digits right after "Android 4." as the minor version. "Android 4.4.2" reads 4 and
   * gives true, "Android 4.12" reads 12 and gives true, and "Android 4.3" reads 3 and gives false.
   */
  private boolean isAndroid44AndAbove(String userAgent) {
    int indx = userAgent.indexOf("Android 4.") + "Android 4.".length();
    int version = 0;
    while (indx < userAgent.length() && userAgent.charAt(indx) >= '0'
        && userAgent.charAt(indx) <= '9') {
      String number = Character.toString(userAgent.charAt(indx));
      version = version * 10 + Integer.parseInt(number);
      indx += 1;
    }
    return version >= 4;
  }

  /**
   * Matches lowercase "awjade" in the header, or any AWJADE cookie at all, whatever its value.
   */
  private boolean isAWJade(HttpServletRequest request) {
    String actualUserAgent = request.getHeader(USER_AGENT);
    Optional<Cookie> cookieUserAgent = WebUtils.getCookie(request, COOKIE_USER_AGENT);

    return (actualUserAgent != null && actualUserAgent.contains("awjade"))
        || (cookieUserAgent.isPresent());
  }

  /**
   * Desktop means a jade client on Windows but not Windows Phone, or on Mac but not "Mobile". A
   * "Macintosh … awjade" agent counts as desktop; an iPhone agent with "Mac OS X … Mobile" does
   * not.
   */
  private boolean isAWJadeDesktop(HttpServletRequest request) {
    String actualUserAgent = request.getHeader(USER_AGENT);

    boolean isDesktopDevice;

    if (isAWJade(request) && actualUserAgent.contains("Windows") && !actualUserAgent
        .contains("Windows Phone")) {
      isDesktopDevice = true;
    } else if (isAWJade(request) && actualUserAgent.contains("Mac") && !actualUserAgent
        .contains("Mobile")) {
      isDesktopDevice = true;
    } else {
      isDesktopDevice = false;
    }

    return isDesktopDevice;
  }


  /**
   * Added to the model of every request this controller handles, not only doLogin.
   */
  @ModelAttribute("isOnPremise")
  public boolean isOnPremise() {
    return DeploymentMode.SVA == deployModeValue;
  }

  private void updateToggleAndDeviceTypeInUIModel(UserContext userContext,
      Map<String, Object> model) {
    Map<FeatureType, Boolean> toggles = userContext.getToggles();
    // Render the toggles in the context
    Map<String, Boolean> featureToggles = toggles.entrySet().stream().collect(
        Collectors.toMap(entryKey -> entryKey.getKey().name(), Map.Entry::getValue));

    model.put("featureToggles", featureToggles);
    String deviceType = userContext.getDeviceType();
    String deviceId = userContext.getDeviceUdid();
    String userId = userContext.getAuthenticatedUserId();

    model.put("deviceType", deviceType);
    model.put("deviceId", deviceId);
    model.put("userId", userId);
  }

  /**
   * The flag starts as true, so an exception or an unexpected status leaves the UI as if apps were
   * launchable. Only the retry path can set it to false when a call fails.
   */
  private void updateModelWithLaunchAppsInfo(HttpServletRequest request,
      Map<String, Object> model) {
    UserContext userContext = (UserContext) request
        .getAttribute("USER_CATALOG_CONTEXT");
    if (Objects.isNull(userContext)) {
      return;
    }
    boolean hasLaunchableApps = true;
    try {
      ResponseEntity<JsonNode> responseEntity = getBootStrapInfo(getUirequest(request).getBaseUrl(),
          userContext.getSessionId());

      if (responseEntity.getStatusCode().is2xxSuccessful() && responseEntity.getBody() != null) {
        LOGGER.info("Bootstrap entitlements counts are retrieved successfully");
        hasLaunchableApps = isAppsLaunchable(responseEntity.getBody());
      } else if (isUserContextMissing(responseEntity)) {
        LOGGER.info("Looks like the user context is not valid. Will be creating a new one");
        AuthContext authContext = (AuthContext) request
            .getAttribute("AUTH_CONTEXT");
        hasLaunchableApps = getBootStrapInfoAgain(getUirequest(request).getBaseUrl(), authContext);
      } else {
        LOGGER.error(LOG_ERROR_MSG, responseEntity);
      }
    } catch (RestClientException unmappedHttpCodeErrors) {
      LOGGER.info(LOG_EXCEPTION_MSG, unmappedHttpCodeErrors);
    }
    model.put("hasLaunchableApps", hasLaunchableApps);
  }

  /**
   * When there is no "appInfo" object the answer stays true. Otherwise at least one listed type
   * needs a positive entitledCount.
   */
  private boolean isAppsLaunchable(JsonNode responseJsonNode) {
    boolean hasLaunchableApps = true;
    JsonNode appInfoNode = responseJsonNode.get("appInfo");
    if (appInfoNode != null && appInfoNode.isObject()) {
      hasLaunchableApps = LAUNCHABLE_APP_TYPES.stream().anyMatch(appType ->
          isLaunchableAppEntitlementPresent(appType, appInfoNode));
    }
    return hasLaunchableApps;
  }

  /**
   * Trades the auth token for a new user-context token, then sends it as the USER_CATALOG_CONTEXT
   * cookie to bootstrap. Unlike the first attempt, any failure here gives false.
   */
  private boolean getBootStrapInfoAgain(String baseUrl, AuthContext authContext) {
    Optional<String> newUserContextCookie = getNewUserContextCookie(baseUrl,
        authContext.getUserAgent(),
        authContext.getDeviceId(),
        authContext.getDeviceType(),
        authContext.getAuthorizationToken());

    if (!newUserContextCookie.isPresent()) {
      return false;
    }
    ResponseEntity<JsonNode> responseEntity = getBootStrapInfo(baseUrl, newUserContextCookie.get());
    if (responseEntity.getStatusCode().is2xxSuccessful() && responseEntity.getBody() != null) {
      LOGGER.info("Bootstrap entitlements were retrieved again successfully");
      return isAppsLaunchable(responseEntity.getBody());
    } else {
      LOGGER.error(LOG_ERROR_MSG, responseEntity);
      return false;
    }
  }

  /**
   * Needs both the 401 status and a body whose "code" is "userContext.missing"; a 401 without that
   * body falls to the error log.
   */
  private boolean isUserContextMissing(ResponseEntity<JsonNode> responseEntity) {
    JsonNode responseJsonNode = responseEntity.getBody();
    boolean unauthorized = responseEntity.getStatusCode() == HttpStatus.UNAUTHORIZED;
    return unauthorized && Objects.nonNull(responseJsonNode)
        && Objects.nonNull(responseJsonNode.get("code"))
        && USER_CONTEXT_MISSING_CODE.equals(responseJsonNode.get("code").asText());
  }

  /**
   * Sends a GET to the bootstrap API with Accept application/hal+json and the token as the
   * USER_CATALOG_CONTEXT cookie. The error body is returned instead of thrown, so callers inspect
   * the status themselves.
   */
  private ResponseEntity<JsonNode> getBootStrapInfo(String baseUrl, String userContextCookie) {
    HttpHeaders httpHeaders = new HttpHeaders();
    List<MediaType> mediaTypes = new ArrayList<>();
    String bootstrapUrl = baseUrl + BOOTSTRAP_API_URL;
    MediaType applicationHalJson = MediaType.valueOf("application/hal+json");
    mediaTypes.add(applicationHalJson);
    httpHeaders.setAccept(mediaTypes);
    httpHeaders.add("Cookie", "USER_CATALOG_CONTEXT" + EQUALS + userContextCookie);
    HttpRequestData requestData = new HttpRequestData(bootstrapUrl, HttpMethod.GET, httpHeaders,
        null);
    return restHttpClient.executeRequestSyncAndGetErrorBody(requestData, JsonNode.class);
  }

  /**
   * Sends a POST to eucTokens with the access token in the HZN cookie. deviceUdid and deviceType
   * go into the query only when both are non-null. A native-app User-Agent is passed through; any
   * other is replaced by "awjade/2.2". On a 2xx answer with a body it returns the "eucToken" text;
   * otherwise it returns empty.
   */
  private Optional<String> getNewUserContextCookie(String baseUrl,
      String userAgent,
      String deviceUdid,
      String deviceType, String accessToken) {
    JsonNode eucTokenNode;
    HttpHeaders httpHeaders = new HttpHeaders();
    List<MediaType> mediaTypes = new ArrayList<>();
    StringBuilder authTokenApiUrl = new StringBuilder(baseUrl)
        .append(EUC_AUTH_TOKEN_API_URL);
    if (Objects.nonNull(deviceUdid) && Objects.nonNull(deviceType)) {
      authTokenApiUrl.append(QUESTION_MARK)
          .append("deviceUdid")
          .append(EQUALS)
          .append(deviceUdid)
          .append(AMPERSAND)
          .append("deviceType")
          .append(EQUALS)
          .append(deviceType);
    }
    MediaType applicationHalJson = MediaType.valueOf("application/hal+json");
    mediaTypes.add(applicationHalJson);
    httpHeaders.setAccept(mediaTypes);
    httpHeaders.add("Cookie", "HZN" + EQUALS + accessToken);
    httpHeaders.add(USER_AGENT,
        UserAgentResolver.isNativeApp(userAgent) ? userAgent : "awjade/2.2");
    HttpRequestData postData = new HttpRequestData(authTokenApiUrl.toString(), HttpMethod.POST,
        httpHeaders, null);

    ResponseEntity<JsonNode> responseEntity = restHttpClient
        .executeRequestSyncAndGetErrorBody(postData, JsonNode.class);
    if (responseEntity.getStatusCode().is2xxSuccessful() && Objects
        .nonNull(responseEntity.getBody())) {
      eucTokenNode = responseEntity.getBody().get("eucToken");
      LOGGER.info("EUC auth token retrieved successfully with URL {} ", authTokenApiUrl);
      return Optional.of(eucTokenNode.asText());
    } else {
      LOGGER.error(LOG_ERROR_MSG, responseEntity);
      return Optional.empty();
    }
  }

  /**
   * path() gives a missing node rather than null, so an absent type or count reads as 0. For
   * example, {"webapps":{"entitledCount":2}} gives true for "webapps".
   */
  private boolean isLaunchableAppEntitlementPresent(String appType, JsonNode appInfoNode) {
    return appInfoNode.path(appType).isObject() &&
        appInfoNode.path(appType).path("entitledCount").asInt(0) > 0;
  }

  private UiRequest getUirequest(HttpServletRequest request) {
    // Reads the UiRequest stored under the "UI_REQUEST" request attribute, whose base URL prefixes
    // the API calls.
    return (UiRequest) request.getAttribute("UI_REQUEST");
  }
}
