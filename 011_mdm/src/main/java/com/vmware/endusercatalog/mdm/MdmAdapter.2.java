package com.vmware.endusercatalog.mdm;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Preconditions;
import com.vmware.endusercatalog.adapters.CatalogException;
import com.vmware.endusercatalog.adapters.InstallationException;
import com.vmware.endusercatalog.adapters.ResourceAdapter;
import com.vmware.endusercatalog.auth.UnauthorizedAccessException;
import com.vmware.endusercatalog.client.HttpRequestData;
import com.vmware.endusercatalog.client.RestHttpClient;
import com.vmware.endusercatalog.client.UnMappedRestClientException;
import com.vmware.endusercatalog.domain.AdapterAttributes;
import com.vmware.endusercatalog.domain.AdapterType;
import com.vmware.endusercatalog.domain.AppDetails;
import com.vmware.endusercatalog.domain.AppKey;
import com.vmware.endusercatalog.domain.AppType;
import com.vmware.endusercatalog.domain.InstallAppDetails;
import com.vmware.endusercatalog.domain.InstallStatus;
import com.vmware.endusercatalog.domain.Profile;
import com.vmware.endusercatalog.domain.User;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.domain.mdm.MdmAdapterAttributes;
import com.vmware.endusercatalog.utils.JsonUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service("mdmAdapter")
public class MdmAdapter implements ResourceAdapter {

  @SuppressFBWarnings(justification = "generated code")
  private static final Logger LOGGER = LoggerFactory.getLogger(MdmAdapter.class);

  /**
   * Only the client bean qualified as mdmRestHttpClient is injected here.
   */
  @Autowired
  @Qualifier("mdmRestHttpClient")
  private RestHttpClient restHttpClient;

  public InstallAppDetails installProfile(AdapterAttributes adapterAttributes,
      UserContext userContext, AppKey appKey) {

    MdmAdapterAttributes mdmAdapterAttributes = typecastMdmAdapterAttributes(adapterAttributes);

    String templateApiUrl =
        "/api/mdm/devices/{deviceId}/{deviceType}/commands/installprofile/profileTypes/{profileType}";
    String apiUrl = getDeviceIdReplacedUri(templateApiUrl, userContext.getDeviceUdid());
    apiUrl = getDeviceTypeReplacedUri(apiUrl, userContext.getDeviceType());
    // The profile type is always ExchangeActiveSync. The placeholders are filled one at a time, so
    // each step works on the string the previous one returned.
    apiUrl = getProfileTypeReplacedUri(apiUrl, "ExchangeActiveSync");
    String url = constructFinalUrl(mdmAdapterAttributes.getUrl(), apiUrl);
    // Headers are derived from the relative API path, not from the full URL built above.
    HttpHeaders headers = getHttpHeaders(mdmAdapterAttributes, userContext.getLocale(), apiUrl);
    // set replaces any userName value already present in the headers built above.
    headers.set("userName", userContext.getAuthenticatedUserName());

    // The install command is a POST with an empty JSON object as its body.
    HttpRequestData requestData =
        new HttpRequestData(url, HttpMethod.POST, headers, JsonUtils.getJsonAsStream("{}"));

    ResponseEntity<JsonNode> responseEntity =
        restHttpClient.executeRequestSyncAndGetErrorBody(requestData, JsonNode.class);

    // Only 2xx, 404 and everything else are told apart here. A 2xx whose body cannot be mapped
    // still ends in InstallationException.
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

  public InstallAppDetails redirectToEnrollmentUrl(AdapterAttributes adapterAttributes,
      UserContext userContext) {
    MdmAdapterAttributes mdmAdapterAttributes = typecastMdmAdapterAttributes(adapterAttributes);

    String apiUrl = "/API/mam/apps/enrollDevice";
    String url = constructFinalUrl(mdmAdapterAttributes.getUrl(), apiUrl);
    HttpHeaders headers = getHttpHeaders(mdmAdapterAttributes, userContext.getLocale(), apiUrl);

    // GET requests here carry no body, so null is passed.
    HttpRequestData requestData = new HttpRequestData(url, HttpMethod.GET, headers, null);

    ResponseEntity<JsonNode> responseEntity =
        restHttpClient.executeRequestSync(requestData, JsonNode.class);

    if (responseEntity.getStatusCode().is2xxSuccessful()) {
      JsonNode body = responseEntity.getBody();
      // Enrollment is reported as a REDIRECT_FOR_ENROLL status carrying the enrollmentURL and
      // message fields from the response.
      InstallAppDetails installAppDetails = new InstallAppDetails(InstallStatus.REDIRECT_FOR_ENROLL);
      installAppDetails.setRedirectUrl(body.get("enrollmentURL").asText());
      installAppDetails.setMessage(body.get("message").asText());
      return installAppDetails;
    } else {
      // Any non-2xx status from the enrollment endpoint is reported as a generic MDM catalog
      // error.
      throw new CatalogException(AdapterType.MDM);
    }

  }

  public User getUserData(UserContext userContext, AdapterAttributes adapterAttributes) {
    return getUserData(userContext.getDeviceUdid(), userContext.getLocale(), adapterAttributes);
  }

  public User getUserData(String deviceUdid, AdapterAttributes adapterAttributes) {
    // Without a user context the JVM default locale is used for the request headers.
    return getUserData(deviceUdid, Locale.getDefault(), adapterAttributes);
  }

  private User getUserData(String deviceUdid, Locale locale, AdapterAttributes adapterAttributes) {
    // A null or empty UDID is rejected with IllegalArgumentException before any request is made.
    Preconditions.checkArgument(!StringUtils.isEmpty(deviceUdid), "Device UDID empty");
    MdmAdapterAttributes mdmAdapterAttributes = typecastMdmAdapterAttributes(adapterAttributes);
    return getUserDetails(deviceUdid, locale, mdmAdapterAttributes);
  }

  private User getUserDetails(String deviceUdid, Locale locale,
      MdmAdapterAttributes mdmAdapterAttributes) {
    // At 8.3 and above the user is looked up by a query on udid and the enrollment Status is
    // checked. Below 8.3 a path keyed by udid is used and any 2xx body is accepted.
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

    // This branch takes any 2xx with a body and does not check DeviceUser.Status, unlike the 8.3
    // and above path.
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

    if (isDeviceEnrolled(responseEntity)) {
      return mdmUserDetailsToGreenboxUserDetails(
          responseEntity.getBody().get("DeviceUser"));
    } else if (responseEntity.getStatusCode() == HttpStatus.BAD_REQUEST) {
      throw new UnauthorizedAccessException();
    } else {
      throw new CatalogException(AdapterType.MDM);
    }
  }

  /**
   * Enrollment holds only for a 2xx response whose body has DeviceUser.Status present and true. A
   * 2xx with Status false or missing counts as not enrolled and falls through to the
   * CatalogException branch.
   */
  private boolean isDeviceEnrolled(ResponseEntity<JsonNode> responseEntity) {
    return Objects.nonNull(responseEntity) && responseEntity.getStatusCode().is2xxSuccessful()
        && Objects.nonNull(responseEntity.getBody())
        && Objects.nonNull(responseEntity.getBody().get("DeviceUser"))
        && Objects.nonNull(responseEntity.getBody().get("DeviceUser").get("Status"))
        && responseEntity.getBody().get("DeviceUser").get("Status").asBoolean();
  }

  private HttpRequestData prepareUserInfoForAWLowerThan83(String deviceUdid, Locale locale,
      MdmAdapterAttributes mdmAdapterAttributes) {
    String apiUrl = "/API/mdm/devices/udid/{deviceId}/user";
    apiUrl = getDeviceIdReplacedUri(apiUrl, deviceUdid);
    String url = constructFinalUrl(mdmAdapterAttributes.getUrl(), apiUrl);
    HttpHeaders headers = getHttpHeaders(mdmAdapterAttributes, locale, apiUrl);
    return new HttpRequestData(url, HttpMethod.GET, headers, null);
  }

  private HttpRequestData prepareUserInfoRequestForAW83OrAbove(String deviceUdid, Locale locale,
      MdmAdapterAttributes mdmAdapterAttributes) {
    String url = getFinalUserInfoApiUrl(mdmAdapterAttributes, deviceUdid);
    // Headers are built from the path alone, without the searchby and id query that the request
    // URL carries.
    HttpHeaders headers = getHttpHeaders(mdmAdapterAttributes, locale, "/api/mdm/devices/user");
    return new HttpRequestData(url, HttpMethod.GET, headers, null);
  }

  private String getFinalUserInfoApiUrl(MdmAdapterAttributes mdmAdapterAttributes,
      String deviceUdid) {
    String apiUrl = "/api/mdm/devices/user?searchby=udid&id={deviceId}";
    apiUrl = getDeviceIdReplacedUri(apiUrl, deviceUdid);
    String url = constructFinalUrl(mdmAdapterAttributes.getUrl(), apiUrl);

    return url;
  }

  public InstallAppDetails acceptEula(AdapterAttributes adapterAttributes, UserContext userContext,
      AppKey appKey, String eulaContentId) {
    MdmAdapterAttributes mdmAdapterAttributes = typecastMdmAdapterAttributes(adapterAttributes);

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

    if (responseEntity.getStatusCode().is2xxSuccessful()) {
      // The app is installed only after the EULA acceptance returns 2xx. Any other status throws
      // InstallationException, and no install is attempted.
      return installApplication(adapterAttributes, userContext, appKey);
    } else {
      throw new InstallationException(AdapterType.MDM, appKey.getAppId());
    }

  }

  public AppDetails getAppDetails(AdapterAttributes adapterAttributes, UserContext userContext,
      AppKey appKey) {
    AppType appType = appKey.getAppType();

    // WEB apps are resolved as device profiles. Every other app type goes through the app details
    // lookup.
    if (appType == AppType.WEB) {
      return retrieveProfileDetails(adapterAttributes, userContext, appKey);
    } else {
      return retrieveAppDetails(adapterAttributes, userContext, appKey);
    }
  }

  public AppDetails getProfileDetails(AdapterAttributes adapterAttributes,
      UserContext userContext, AppKey appKey) {
    MdmAdapterAttributes mdmAdapterAttributes = typecastMdmAdapterAttributes(adapterAttributes);

    String templateApiUrl = "/api/mdm/devices/{deviceId}/{deviceType}/profileTypes/{profileType}";
    String apiUrl = getDeviceIdReplacedUri(templateApiUrl, userContext.getDeviceUdid());
    apiUrl = getDeviceTypeReplacedUri(apiUrl, userContext.getDeviceType());
    apiUrl = getProfileTypeReplacedUri(apiUrl, "ExchangeActiveSync");

    String profilesDetailUrl = constructFinalUrl(mdmAdapterAttributes.getUrl(), apiUrl);
    HttpHeaders headers = getHttpHeaders(mdmAdapterAttributes, userContext.getLocale(), apiUrl);
    // The loaddetails=true query is appended only to the request URL. The headers above were built
    // from the path without it.
    HttpRequestData requestData = new HttpRequestData(profilesDetailUrl + "?loaddetails=true",
        HttpMethod.GET, headers, null);

    ResponseEntity<JsonNode> responseEntity =
        restHttpClient.executeRequestSync(requestData, JsonNode.class);

    if (responseEntity.getStatusCode().is2xxSuccessful()) {
      // Only the first entry of deviceProfilePayloadTypeResults is mapped, and any further entries
      // are ignored.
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
      // An empty result array gives an empty list, not an error.
      if (profilesNode.size() > 0) {
        Profile profile = mdmProfileToGreenboxProfile(profilesNode.get(0));
        profiles.add(profile);
      }

      return profiles;
    } else {
      // Unlike the other calls here, a non-2xx status is reported with the request URI, method and
      // status, not as a CatalogException.
      throw new UnMappedRestClientException(requestData.getUri().toString(),
          requestData.getHttpMethod(), responseEntity.getStatusCode());
    }
  }

}
