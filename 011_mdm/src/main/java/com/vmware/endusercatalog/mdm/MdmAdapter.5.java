package com.vmware.endusercatalog.mdm;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.google.common.base.Predicates;
import com.vmware.endusercatalog.adapters.ResourceAdapter;
import com.vmware.endusercatalog.client.HttpRequestData;
import com.vmware.endusercatalog.client.RestHttpClient;
import com.vmware.endusercatalog.client.UnMappedRestClientException;
import com.vmware.endusercatalog.domain.AdapterAttributes;
import com.vmware.endusercatalog.domain.EntitlementType;
import com.vmware.endusercatalog.domain.EntitlementsArrayNodeWrapper;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.domain.devices.DeviceEnrollStatusType;
import com.vmware.endusercatalog.domain.devices.DeviceMgmtDetails;
import com.vmware.endusercatalog.domain.devices.DeviceMgmtType;
import com.vmware.endusercatalog.domain.devices.DeviceStatus;
import com.vmware.endusercatalog.domain.mdm.MdmAdapterAttributes;
import com.vmware.horizon.security.SecurityProviderHelper;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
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
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestClientException;

/**
 * Queries the MDM REST API for app and profile entitlements. MDM error responses (HTTP status plus
 * numeric error code) are mapped to DeviceStatus values, and client failures degrade to empty
 * results.
 */
@Service(value = "mdmAdapter")
public class MdmAdapter implements ResourceAdapter {

   /**
    * Numeric error codes read from MDM error bodies. Each is only ever checked together with a
    * specific HTTP status.
    */
   private static final int MDM_DEVICE_INPUT_ERROR = 5005;
   private static final int MDM_DEVICE_NOT_FOUND = 5002;
   private static final int MDM_DEVICE_NOT_ENROLLED = 7302;
   private static final int MDM_DEVICE_BLACKLISTED = 7300;
   private static final int MDM_DEVICE_NO_ENTITLE = 7000;
   private static final int MDM_DEVICE_APP_LEVEL_ENROLLED = 7304;
   private static final int MDM_FEATURE_NOT_SUPPORTED = 33;


   @SuppressFBWarnings(justification = "generated code")
   private static final Logger LOGGER = LoggerFactory.getLogger(MdmAdapter.class);

   @Value("${euc.workspace.one.native.app.bundle.ids:}")
   private String customNativeAppBundleIds;

   @Autowired
   @Qualifier("mdmRestHttpClient")
   private RestHttpClient restHttpClient;

   /**
    * Null unless the bundle-id property has text when initialize runs.
    */
   private Set<String> customWorkspaceOneAppBundleIds;

   /**
    * Error codes for group and registration failures, paired with 409, 400 or 404 in the checks
    * below.
    */
   private static final int MDM_DEVICE_GROUP_NOT_FOUND = 6039;
   private static final int MDM_DEVICE_GROUP_INVALID = 6008;

   private static final int MDM_DEVICE_REGISTERED_TO_ANOTHER_USER = 30;
   private static final int MDM_DEVICE_REGISTERED_UNDER_ANOTHER_GROUP = 31;

   private static final int MDM_LOCATION_GROUP_NOT_FOUND = 5027;
   private static final int MDM_REG_USER_NOT_FOUND = 5028;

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

   private boolean isEnterpriseWipeResponseNotNull(JsonNode jsonNode) {
      // True only when all three count fields are present.
      return Predicates.<JsonNode>and(node -> isTotalItemsNotNull(node), node -> isAcceptedItemsNotNull(node), node -> isFailedItemsNotNull(node)).apply(jsonNode);
   }


   /**
    * Guava's and() evaluates in order and stops at the first false. The presence check must
    * therefore stay first, or the get(...).asInt() calls below throw on a missing field. A valid
    * response has TotalItems 1, AcceptedItems 1 and FailedItems 0.
    */
   private boolean isEnterpriseWipeResponseValid(JsonNode jsonNode) {
      return Predicates.<JsonNode>and(node -> isEnterpriseWipeResponseNotNull(node), node -> isTotalItemsMatching(node), node -> isAcceptedItemsMatching(node),
         node -> isFailedItemsNone(node)).apply(jsonNode);
   }

   /**
    * True when either DeviceManagedBy or EnrollmentStatus is missing.
    */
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

   /**
    * True when Username or Domain is missing.
    */
   private boolean isDeviceMgmtUserDetailsNull(JsonNode jsonNode) {
      return Predicates.<JsonNode>or(node -> isDeviceUsernameNull(node), node -> isDeviceUserDomainNull(node)).apply(jsonNode);
   }

   /**
    * True when any one of the five direct-enrollment fields is missing.
    */
   private boolean isDirectEnrollmentDeviceDetailsNull(JsonNode jsonNode) {
      return Predicates.<JsonNode>or(node -> isHmacTokenNull(node), node -> isMdmUdidNull(node),
         node -> isMdmGroupIdNull(node), node -> isMdmAuthGroupNull(node), node -> isMdmDeviceServicesurlNull(node)).apply(jsonNode);
   }


   /**
    * Client errors are swallowed here, so callers always get details back, with UNKNOWN type and
    * status on failure. Other exceptions still propagate.
    */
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
      // Runs once after injection, before the bundle-id set is built.
      SecurityProviderHelper.initializeSecurityProvider();
      if (StringUtils.hasText(this.customNativeAppBundleIds)) {
         // Splitting on commas does not trim. "a, b" yields "a" and " b". When the property is
         // empty or only whitespace, the set stays null.
         this.customWorkspaceOneAppBundleIds = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(this.customNativeAppBundleIds.split(","))));
      }
   }

   private EntitlementsArrayNodeWrapper getEntitlements(MdmAdapterAttributes mdmAdapterAttributes, UserContext userContext) {
      String deviceIdReplacedUri = getDeviceIdReplacedUri("/API/mam/apps/udid/{deviceId}/{deviceType}", userContext.getDeviceUdid());
      String deviceTypeReplacedUri = getDeviceTypeReplacedUri(deviceIdReplacedUri, userContext.getDeviceType());
      String entitlementUrl = constructFinalUrl(mdmAdapterAttributes.getUrl(), deviceTypeReplacedUri);

      HttpHeaders httpHeaders = new HttpHeaders();
      // The auth value is computed from the relative path, not the full URL. The path passed here
      // must be the one the request targets.
      httpHeaders.set("Authorization", mdmAdapterAttributes.getApiAuthHeaderValue(deviceTypeReplacedUri));
      List<MediaType> mediaTypes = new ArrayList<>();
      mediaTypes.add(MediaType.APPLICATION_JSON);
      // Locale.toString uses an underscore, so a US English locale sends "en_US".
      httpHeaders.set("Accept-Language", userContext.getLocale().toString());
      httpHeaders.setAccept(mediaTypes);
      httpHeaders.set("aw-tenant-code", mdmAdapterAttributes.getApiKey());

      HttpRequestData requestData = new HttpRequestData(entitlementUrl, HttpMethod.GET, httpHeaders, null);
      EntitlementsArrayNodeWrapper entitlementsArrayNodeWrapper = null;
      try {
         LOGGER.info("Requesting MDM entitlements with URL {} ", entitlementUrl);
         ResponseEntity<JsonNode> responseEntity = restHttpClient.executeRequestSyncAndGetErrorBody(requestData, JsonNode.class);
         if (responseEntity.getStatusCode().is2xxSuccessful()) {
            LOGGER.info("MDM entitlements are retrieved successful with URL {} ", entitlementUrl);
            // A 2xx with no body counts as success with no items: empty array, flag true.
            if (responseEntity.getBody() == null) {
               entitlementsArrayNodeWrapper = new EntitlementsArrayNodeWrapper(new ObjectMapper().createArrayNode(), true);
            } else {
               // Items are read from the awCatalogItems field of the body.
               entitlementsArrayNodeWrapper = new EntitlementsArrayNodeWrapper((ArrayNode) responseEntity.getBody().get("awCatalogItems"), true);
            }
         } else {
            LOGGER.info("Error response from mdm: {}", responseEntity);
            // Non-2xx responses are mapped to a DeviceStatus; the returned wrapper is empty with
            // flag false.
            entitlementsArrayNodeWrapper = checkForMdmErrorsAndPrepareResponse(Optional.ofNullable(responseEntity));
         }
      } catch (RestClientException | UnMappedRestClientException unmappedHttpCodeErrors) {
         LOGGER.info("Error response from mdm", unmappedHttpCodeErrors);
      }
      // Reached with null only after a client exception. The wrapper is then empty with flag false
      // and no DeviceStatus set, unlike the error path above.
      if (entitlementsArrayNodeWrapper == null) {
         entitlementsArrayNodeWrapper = new EntitlementsArrayNodeWrapper(new ObjectMapper().createArrayNode(), false);
      }

      // The type is set on every path, including error results.
      entitlementsArrayNodeWrapper.setType(EntitlementType.ENTITLEMENT);
      return entitlementsArrayNodeWrapper;

   }


   private EntitlementsArrayNodeWrapper getProfileEntitlements(MdmAdapterAttributes mdmAdapterAttributes, UserContext userContext) {
      // Placeholders are replaced one after another: device id, then device type, then a fixed
      // profile type.
      String deviceIdReplacedUri = getDeviceIdReplacedUri("/api/mdm/devices/{deviceId}/{deviceType}/profileTypes/{profileType}", userContext.getDeviceUdid());
      String deviceTypeReplacedUri = getDeviceTypeReplacedUri(deviceIdReplacedUri, userContext.getDeviceType());
      String profileTypeReplacedUri = getProfileTypeReplacedUri(deviceTypeReplacedUri, "ExchangeActiveSync");
      String profilesUrl = constructFinalUrl(mdmAdapterAttributes.getUrl(), profileTypeReplacedUri);

      // Like the entitlement request, headers are built from the relative path, not the full URL.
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
               // Items are read from the deviceProfilePayloadTypeResults field of the body.
               entitlementsArrayNodeWrapper = new EntitlementsArrayNodeWrapper((ArrayNode) responseEntity.getBody().get("deviceProfilePayloadTypeResults"), true);
            }
         } else {
            LOGGER.info("Error response from mdm: {}", responseEntity);
            entitlementsArrayNodeWrapper = checkForMdmErrorsAndPrepareProfileResponse(Optional.ofNullable(responseEntity));
         }
      } catch (RestClientException | UnMappedRestClientException unmappedHttpCodeErrors) {
         LOGGER.info("Error response from mdm", unmappedHttpCodeErrors);
      }
      // Same fallback as for entitlements: empty, flag false, no DeviceStatus.
      if (entitlementsArrayNodeWrapper == null) {
         entitlementsArrayNodeWrapper = new EntitlementsArrayNodeWrapper(new ObjectMapper().createArrayNode(), false);
      }

      entitlementsArrayNodeWrapper.setType(EntitlementType.PROFILE);
      return entitlementsArrayNodeWrapper;

   }


   /**
    * Order matters. Codes 7304 and 7300 both arrive with 403, and 7304 is tested first so it maps
    * to NOT_ENROLLED. The 400 check ignores the body, so it must stay after the code-specific
    * checks. Any response matching none of them becomes COMM_ERROR.
    */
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


   /**
    * Code 5002 means different things by status here: with 403 it maps to BLACKLISTED, and with
    * 400 to NOT_ENROLLED. A 400 with 5005 is INPUT_ERROR.
    */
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
      // Code 33 gives the same status as the fallthrough below.
      if (isFeatureNotSupportedByMdmProfiles(mdmEntitleResponseEntity)) {
         return createEmptyEntitlementsWrapperWithMdmErrorCode(DeviceStatus.MDM_DEVICE_COMM_ERROR);
      }
      //In case of any mdm errors other than above, will default in comm error
      return createEmptyEntitlementsWrapperWithMdmErrorCode(DeviceStatus.MDM_DEVICE_COMM_ERROR);
   }


   /**
    * Matches any 400, whatever the body holds.
    */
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
      return validateMdmErrorResponse(mdmEntitleResponseEntity, HttpStatus.FORBIDDEN, MDM_DEVICE_NOT_FOUND);
   }

   private boolean isFeatureNotSupportedByMdmProfiles(Optional<ResponseEntity<JsonNode>> mdmEntitleResponseEntity) {
      return validateMdmErrorResponse(mdmEntitleResponseEntity, HttpStatus.FORBIDDEN, MDM_FEATURE_NOT_SUPPORTED);
   }

   private boolean isDeviceNotFoundByMdmProfile(Optional<ResponseEntity<JsonNode>> mdmEntitleResponseEntity) {
      return validateMdmErrorResponse(mdmEntitleResponseEntity, HttpStatus.BAD_REQUEST, MDM_DEVICE_NOT_FOUND);
   }

   private boolean isProfileTypeInvalidByMdm(Optional<ResponseEntity<JsonNode>> mdmEntitleResponseEntity) {
      return validateMdmErrorResponse(mdmEntitleResponseEntity, HttpStatus.BAD_REQUEST, MDM_DEVICE_INPUT_ERROR);
   }

   /**
    * True only when the status equals expectedHttpStatus, a body is present, getErrorCode yields a
    * node, and that node's int value equals expectedMdmError. An empty Optional gives false. Both
    * must match: a 403 with code 7300 counts as blacklisted, while a 404 with 7300 does not.
    */
   private boolean validateMdmErrorResponse(Optional<ResponseEntity<JsonNode>> mdmResponse, HttpStatus expectedHttpStatus, int expectedMdmError) {
      return mdmResponse.filter(response -> (response.getStatusCode() == expectedHttpStatus) && response.hasBody()).flatMap(response -> Optional.ofNullable(getErrorCode(response.getBody()))).filter(errorCode -> errorCode.asInt() == expectedMdmError)
         .map(errorCode -> Boolean.TRUE).orElse(Boolean.FALSE);
   }

   /**
    * Every error result has an empty array and flag false. Only the DeviceStatus tells the results
    * apart.
    */
   private EntitlementsArrayNodeWrapper createEmptyEntitlementsWrapperWithMdmErrorCode(DeviceStatus deviceStatus) {
      EntitlementsArrayNodeWrapper entitlementsArrayNodeWrapper = new EntitlementsArrayNodeWrapper(new ObjectMapper().createArrayNode(), false);
      entitlementsArrayNodeWrapper.setDeviceStatus(deviceStatus);
      return entitlementsArrayNodeWrapper;
   }

}
