package com.vmware.endusercatalog.mdm;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.vmware.endusercatalog.adapters.ResourceAdapter;
import com.vmware.endusercatalog.client.HttpRequestData;
import com.vmware.endusercatalog.domain.AdapterAppDetailsListWrapper;
import com.vmware.endusercatalog.domain.AdapterAppDetailsWrapper;
import com.vmware.endusercatalog.domain.AdapterDetails;
import com.vmware.endusercatalog.domain.AdapterDetailsSerializationException;
import com.vmware.endusercatalog.domain.AdapterType;
import com.vmware.endusercatalog.domain.AppDetails;
import com.vmware.endusercatalog.domain.AppKey;
import com.vmware.endusercatalog.domain.AppSubType;
import com.vmware.endusercatalog.domain.EnrollmentSettings;
import com.vmware.endusercatalog.domain.EntitlementType;
import com.vmware.endusercatalog.domain.EntitlementsArrayNodeWrapper;
import com.vmware.endusercatalog.domain.InstallAppDetails;
import com.vmware.endusercatalog.domain.InstallStatus;
import com.vmware.endusercatalog.domain.Profile;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.domain.devices.DeviceInfo;
import com.vmware.endusercatalog.domain.devices.DeviceMgmtDetails;
import com.vmware.endusercatalog.domain.devices.DevicePlatformDetails;
import com.vmware.endusercatalog.domain.devices.DeviceRegisterConfirmationDetails;
import com.vmware.endusercatalog.domain.devices.DeviceRegisterDetails;
import com.vmware.endusercatalog.domain.devices.DeviceStatus;
import com.vmware.endusercatalog.domain.mdm.MdmAdapterAttributes;
import com.vmware.endusercatalog.utils.HtmlUtils;
import com.vmware.endusercatalog.utils.UrlUtils;
import com.vmware.endusercatalog.utils.UserAgentResolver;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * Adapter for the MDM service.
 */
@Service("mdmAdapter")
public class MdmAdapter implements ResourceAdapter {

  @SuppressFBWarnings(justification = "generated code")
  private static final Logger LOGGER = LoggerFactory.getLogger(MdmAdapter.class);

  private static final Set<AppSubType> PROMPT_INSTALLATION_APP_SUB_TYPES =
      new HashSet<>(
          Arrays.asList(
              AppSubType.PUBLIC,
              AppSubType.PURCHASED,
              AppSubType.INTERNAL,
              AppSubType.CUSTOMB2B));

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
  /**
   * Maps the MDM install state string to a catalog status. Matching is exact and case-sensitive,
   * and any state not listed here, including null, becomes NOT_ACTIVATED.
   */
  private InstallStatus getInstallStatus(String mdmInstallStatus, JsonNode jsonResponse) {
    InstallStatus installStatus;
    if ("ConfirmedInstall".equals(mdmInstallStatus)
        || "Installed".equals(mdmInstallStatus)) {
      installStatus = InstallStatus.ACTIVATED;
    } else if ("Unknown".equals(mdmInstallStatus) || "NotInstalled".equals(mdmInstallStatus)) {
      // A not-installed app may still have a pending update, so the entitlement's groups decide
      // between UPDATE and NOT_ACTIVATED.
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

  /**
   * Every field here is read without a null check, so each must be present in the response. The
   * sub type is always PROFILE, whatever the response says.
   */
  private Profile mdmProfileToGreenboxProfile(JsonNode jsonResponse) {
    final String awInstallState = jsonResponse.get("installState").asText();
    InstallStatus installStatus;
    installStatus = getInstallStatus(awInstallState, jsonResponse);

    final String name = jsonResponse.get("payloadName").asText();
    final String icon = jsonResponse.get("icon").asText();
    final String installMessage = jsonResponse.get("installMessageType").asText();
    final AppSubType subType = AppSubType.PROFILE;
    // Escaped and converted to HTML before storing, so the description can be rendered as markup.
    final String description = formatDescriptionToHtml(jsonResponse.get("description").asText());

    // The catalog item id sits in the nested deviceProfileId.Value field, not at the top level.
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

  /**
   * Requires groupId, enrollmentMode and isDirectEnrollment. mdmEnrollUrl is required and must be
   * a valid URL only for direct enrollment; otherwise it stays null.
   */
  private EnrollmentSettings mdmEnrollmentSettingsToGbEnrollmentSettings(ResponseEntity<JsonNode> responseEntity, HttpRequestData requestData) {
    JsonNode enrollmentSettingsNode = responseEntity.getBody().get("enrollmentSettings");

    if (enrollmentSettingsNode == null) {
      throw new InvalidEnrollmentSettingsException(responseEntity.getBody(), requestData.getUri(),
          requestData.getHttpMethod());
    }

    JsonNode groupIdNode = enrollmentSettingsNode.get("groupId");
    JsonNode enrollmentModeNode = enrollmentSettingsNode.get("enrollmentMode");
    JsonNode directEnrollmentNode = enrollmentSettingsNode.get("isDirectEnrollment");

    if (groupIdNode == null || enrollmentModeNode == null || directEnrollmentNode == null) {
      throw new InvalidEnrollmentSettingsException(responseEntity.getBody(), requestData.getUri(),
          requestData.getHttpMethod());
    }

    String mdmEnrollUrl = null;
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

    // asInt yields 0 when enrollmentMode is not numeric, so a malformed mode is not rejected here.
    return new EnrollmentSettings(groupIdNode.asText(), enrollmentModeNode.asInt(),
        directEnrollmentNode.asBoolean(), mdmEnrollUrl);
  }

  /**
   * The presence of installUrl picks which factory builds the result. The chosen BiFunction is
   * then applied to the same response and sub type.
   */
  private Optional<InstallAppDetails> createInstallAppDetailsWithInstallUrl(JsonNode jsonResponse,
      AppSubType appSubType) {
    final JsonNode installUrlNode = jsonResponse.get("installUrl");
    return (Optional<InstallAppDetails>) Optional.ofNullable(installUrlNode)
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

    // Without an install URL, only the prompt-installation sub types report PROCESSING. Every
    // other sub type yields an empty Optional.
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

    // Reads installUrl and installMessage without checks. It is only chosen when installUrl
    // exists, but installMessage must also be present.
    return (installJsonResponse, appSubType) -> {
      InstallAppDetails installAppDetails = new InstallAppDetails(InstallStatus.REDIRECT_FOR_ACTIVATE);
      installAppDetails.setRedirectUrl(installJsonResponse.get("installUrl").asText());
      installAppDetails.setMessage(installJsonResponse.get("installMessage").asText());
      return Optional.ofNullable(installAppDetails);
    };
  }

  private BiFunction<JsonNode, AppSubType, Optional<InstallAppDetails>> createInstallAppDetForMdmEnrollment() {

    return (
        (installJsonResponse, appSubType) -> {
          // enrollmentUrl, installMessage and privacyUrl must all be present in the response.
          InstallAppDetails installAppDetails = new InstallAppDetails(InstallStatus.REDIRECT_FOR_ENROLL);
          installAppDetails.setRedirectUrl(installJsonResponse.get("enrollmentUrl").asText());
          installAppDetails.setMessage(installJsonResponse.get("installMessage").asText());
          installAppDetails.setPrivacyUrl(installJsonResponse.get("privacyUrl").asText());
          return Optional.ofNullable(installAppDetails);
        }
    );
  }

  private static boolean isDeviceRegistrationV2(String userAgent) {
    return UserAgentResolver.isGarnet22AndAbove(userAgent);
  }

  /**
   * A missing "type" becomes an empty string, which matches no reason and yields an empty
   * Optional. For a matching reason, complimentaryAppData and the listed keys must be present.
   */
  private Optional<InstallAppDetails> createInstallAppDetailsFromInstallType(JsonNode jsonResponse) {

    JsonNode failedReasonNode = jsonResponse.get("type");
    String failedReason = failedReasonNode == null ? "" : failedReasonNode.asText();
    final JsonNode complimentaryAppData = jsonResponse.get("complimentaryAppData");
    InstallAppDetails installAppDetails = null;
    // The reason strings are compared exactly, so a "type" in different case is not recognized.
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

  private InstallStatus getInstallStatusForNotInstalledApp(final JsonNode entitlement) {
    // Any group whose text is exactly "Updates" marks the app as UPDATE. A missing groups field
    // falls through to NOT_ACTIVATED.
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

  /**
   * ProductName and ProductVersion are mandatory and fail parsing when absent. The API version is
   * optional and left unset when "Version" is missing.
   */
  private AdapterDetails.Builder mdmAdapterDetailsToGreenboxAdapterDetails(
      final JsonNode jsonResponse) {
    final JsonNode productName = jsonResponse.get("ProductName");
    final JsonNode productVersion = jsonResponse.get("ProductVersion");
    if (productName == null || productVersion == null) {
      LOGGER.error(
          "Error while parsing MDM adapters details. ProductName or ProductVersion is null");
      throw new AdapterDetailsSerializationException(productName, productVersion);
    }
    final AdapterDetails.Builder builder = new AdapterDetails.Builder();
    builder.withProductName(productName.asText());
    builder.withProductVersion(productVersion.asText());
    Optional.ofNullable(jsonResponse.get("Version"))
        .ifPresent(apiNode -> builder.withApiVersion(apiNode.asText()));
    return builder;
  }

  /**
   * Defaults both the content type and the only accepted type to application/json.
   */
  private HttpHeaders getHttpHeaders(MdmAdapterAttributes mdmAdapterAttributes, Locale locale,
      String dataToBeSigned) {
    List<MediaType> mediaTypes = new ArrayList<>();
    mediaTypes.add(MediaType.APPLICATION_JSON);
    return getHttpHeaders(mdmAdapterAttributes, locale, dataToBeSigned,
        MediaType.APPLICATION_JSON, mediaTypes);
  }

  private HttpHeaders getHttpHeaders(MdmAdapterAttributes mdmAdapterAttributes, Locale locale,
      String dataToBeSigned, MediaType contentType, List<MediaType> acceptTypes) {
    final HttpHeaders httpHeaders = new HttpHeaders();
    // The auth header value is computed from dataToBeSigned, so it must be the exact data this
    // request carries.
    httpHeaders.set("Authorization", mdmAdapterAttributes.getApiAuthHeaderValue(dataToBeSigned));
    httpHeaders.setAccept(acceptTypes);
    httpHeaders.setContentType(contentType);
    if (Objects.nonNull(locale)) {
      // Send locale of the end user, returned response will be localized
      httpHeaders.set("Accept-Language", locale.toLanguageTag());
    }
    // The tenant code header carries the API key on every request.
    httpHeaders.set("aw-tenant-code", mdmAdapterAttributes.getApiKey());

    return httpHeaders;
  }

  private HttpHeaders getHttpHeadersForDeviceRegistrationV2(
      MdmAdapterAttributes mdmAdapterAttributes, Locale locale, String dataToBeSigned) {

    final HttpHeaders httpHeaders = new HttpHeaders();

    httpHeaders.set(
        "Authorization",
        mdmAdapterAttributes.getApiAuthHeaderValue(dataToBeSigned));

    List<MediaType> mediaTypes = new ArrayList<>();
    // Both Accept and Content-Type use the version=2 media type parameter, unlike the plain JSON
    // headers.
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

  private String formatDescriptionToHtml(String description) {
    // Escaping runs before the newline conversion so that the inserted line-break markup is not
    // escaped itself.
    final String escapedHtmlCharsDescription = HtmlUtils.escapeHtmlCharacters(description);
    return HtmlUtils.replaceNewLinesToHtml(escapedHtmlCharsDescription);
  }

  private DeviceRegisterConfirmationDetails populateDeviceRegisterConfirmationDetails(
      JsonNode jsonNode, DevicePlatformDetails devicePlatformDetails) {
    /*
    Retrieving mandatory properties from MDM response
     */
    JsonNode deviceHmacNode = jsonNode.get("deviceHmac");
    // First check: all four fields must exist in the response.
    JsonNode groupIdNode = jsonNode.get("groupId");
    JsonNode authenticationGroupNode = jsonNode.get("authenticationGroup");
    JsonNode deviceServicesUrlNode = jsonNode.get("deviceServicesUrl");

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

    // asText(null) turns a JSON null into null, so the text check below rejects explicit nulls as
    // well as empty or blank values.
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
    DeviceRegisterConfirmationDetails deviceRegisterConfirmationDetails =
        new DeviceRegisterConfirmationDetails(
            deviceHmac, groupId, deviceServicesUrl, authenticationGroup, deviceServicesUrl);

    return deviceRegisterConfirmationDetails;
  }

  /**
   * Mutates and returns the same map so the with* helpers can be chained. A blank or null value is
   * omitted rather than sent empty.
   */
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
      // The parent group id is sent under the "domainGroupId" key.
      requestJsonMap.put("domainGroupId", deviceRegisterDetails.getParentGroupId());
    }
    return requestJsonMap;
  }

  private DeviceInfo getDeviceInfoBasedOnDeviceMgmt(DeviceMgmtDetails deviceMgmtDetails) {
    // Container management is checked first, so a container-managed device reports
    // CONTAINER_ENROLLED even if it is also MDM enrolled.
    if (deviceMgmtDetails.isContainerManaged(deviceMgmtDetails.getDeviceMgmtType())) {
      return new DeviceInfo(DeviceStatus.MDM_DEVICE_CONTAINER_ENROLLED);
    }
    if (deviceMgmtDetails.isDeviceMdmEnrolled()) {
      return new DeviceInfo(DeviceStatus.MDM_DEVICE_FULLY_ENROLLED);
    }
    // Null when the device is neither container managed nor MDM enrolled; callers must handle
    // that.
    return null;
  }

  private List<AdapterAppDetailsWrapper> processEntitlementAndProfileCalls(
      final AdapterAppDetailsListWrapper.Builder adapterAppDetailsBuilder,
      final List<AdapterAppDetailsWrapper> mdmEntitlements,
      EntitlementsArrayNodeWrapper entitlementsArrayNodeWrapper,
      final UserContext userContext,
      final DeviceMgmtDetails deviceMgmtDetails,
      final MdmAdapterAttributes mdmAdapterAttributes) {
    // Profiles are fetched only when the fallout check accepts the user context. Otherwise, and
    // for any other type, the list comes back unchanged.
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

  private Set<String> getPublicTypeApps(
      final EntitlementsArrayNodeWrapper entitlementsArrayNodeWrapper) {
    // A set, so an app id listed by several public entitlements appears once.
    final Set<String> publicTypeApps = new HashSet<>();
    entitlementsArrayNodeWrapper
        .getEntitlements()
        .forEach(
            ent -> {
              final String type = ent.get("type").asText();
              // Case-insensitive, so "public" and "PUBLIC" count too. The app id comes from the
              // nested appId.Value field.
              if ("Public".equalsIgnoreCase(type)) {
                final String appId = ent.get("appId").get("Value").asText();
                publicTypeApps.add(appId);
              }
            });
    return publicTypeApps;
  }

}
