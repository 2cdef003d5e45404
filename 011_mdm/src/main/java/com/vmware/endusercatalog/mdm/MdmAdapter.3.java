package com.vmware.endusercatalog.mdm;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Preconditions;
import com.vmware.endusercatalog.adapters.ResourceAdapter;
import com.vmware.endusercatalog.client.HttpRequestData;
import com.vmware.endusercatalog.client.RestHttpClient;
import com.vmware.endusercatalog.client.UnMappedRestClientException;
import com.vmware.endusercatalog.domain.AdapterAttributes;
import com.vmware.endusercatalog.domain.devices.DeviceEnrollStatusType;
import com.vmware.endusercatalog.domain.devices.DeviceMgmtDetails;
import com.vmware.endusercatalog.domain.devices.DeviceMgmtType;
import com.vmware.endusercatalog.domain.devices.DevicePlatformDetails;
import com.vmware.endusercatalog.domain.devices.DevicePlatformType;
import com.vmware.endusercatalog.domain.devices.DeviceRegisterConfirmationDetails;
import com.vmware.endusercatalog.domain.devices.DeviceRegisterDetails;
import com.vmware.endusercatalog.domain.devices.DeviceRegistrationInfo;
import com.vmware.endusercatalog.domain.mdm.DirectEnrollmentSettings;
import com.vmware.endusercatalog.domain.mdm.MdmAdapterAttributes;
import com.vmware.endusercatalog.domain.toggles.FeatureType;
import com.vmware.endusercatalog.utils.JsonUtils;
import com.vmware.endusercatalog.utils.UrlUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

/**
 * Implementation for UEM specific Adapter of type MDM
 */
@Service("mdmAdapter")
public class MdmAdapter implements ResourceAdapter {

    @SuppressFBWarnings(justification = "generated code")
    private static final Logger LOGGER = LoggerFactory.getLogger(MdmAdapter.class);

    /**
     * Fallback for error codes with no entry in the map below. It always throws, carrying the URL,
     * status and body of the MDM response.
     */
    private static BiConsumer<String, ResponseEntity<JsonNode>> generalDirectEnrollmentException = (url, responseEntity) -> {
        throw new MdmDirectEnrollmentException(url, responseEntity.getStatusCode(), responseEntity.getBody());
    };

    /**
     * Maps an MDM error code to a handler. Each handler is expected to throw, because
     * getDirectEnrollmentSettings returns null if one returns normally.
     */
    private static final Map<Integer, BiConsumer<String, ResponseEntity<JsonNode>>> ERROR_CODE_TO_DIRECT_ENROLLMENT_EXCEPTION = new HashMap<>();

    @Autowired
    @Qualifier("mdmRestHttpClient")
    private RestHttpClient restHttpClient;

    /**
     * Registers a container device with MDM. On a 2xx response it returns confirmation details
     * built from the body. Otherwise it throws an exception chosen from the error response.
     */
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
        // The AFW certification flag is sent only for Android devices here, although the direct
        // enrollment request sends it for every platform.
        if (DevicePlatformType.ANDROID == deviceRegisterDetails.getDevicePlatformDetails().getDevicePlatformType()) {
            requestJsonMap.put("IsDeviceAFWCertified", devicePlatformDetails.isDeviceAFWCertified());
        }
        requestJsonMap.put("platformId", devicePlatformDetails.getDevicePlatformType().getPlatformType());
        requestJsonMap.put("userId", userName);
        requestJsonMap.put("appBundleId", deviceRegisterDetails.getAppGroup());
        final HttpHeaders httpHeaders;
        // The V2 payload adds OEM info, model identifier, group id and parent group id, and uses
        // different headers. putAll overwrites any key of the same name that was already put
        // above.
        if (isDeviceRegistrationV2(userAgent)) {
            Function<DevicePlatformDetails, Map<String, Object>> devicePlatformDetailsMapper = devicePlatformDetailsType ->
                    withDeviceOemInfo(new HashMap<>(), devicePlatformDetails);
            requestJsonMap.putAll(
                    devicePlatformDetailsMapper
                            .andThen(requestJson -> withDeviceModelIdentifier(requestJson, devicePlatformDetails))
                            .apply(devicePlatformDetails)
            );
            Function<DeviceRegisterDetails, Map<String, Object>> deviceRegisterDetailsMapper = deviceRegisterDetailsType ->
                    withGroupId(new HashMap<>(), deviceRegisterDetails);
            requestJsonMap.putAll(
                    deviceRegisterDetailsMapper
                            .andThen(requestJson -> withParentGroupId(requestJson, deviceRegisterDetails))
                            .apply(deviceRegisterDetails)
            );
            // The path passed for the headers must stay the same as the path appended to finalUrl.
            httpHeaders = getHttpHeadersForDeviceRegistrationV2(mdmAdapterAttributes, locale, "/api/system/users/registerContainerDevice");
        } else {
            httpHeaders = getHttpHeaders(mdmAdapterAttributes, locale, "/api/system/users/registerContainerDevice");
        }
        final HttpRequestData requestData = new HttpRequestData(finalUrl, HttpMethod.POST, httpHeaders,
                JsonUtils.getJsonAsStream(JsonUtils.convertToJson(requestJsonMap)));

        // The logged payload includes the device UDID and the user id.
        LOGGER.info("Device Registration call to MDM. Payload: {}", JsonUtils.convertToJson(requestJsonMap));

        // The error-body variant is used because the 4xx checks and the thrown exceptions below
        // read the response body.
        final ResponseEntity<JsonNode> responseEntity = restHttpClient
                .executeRequestSyncAndGetErrorBody(requestData, JsonNode.class);
        final HttpStatus responseStatus = responseEntity.getStatusCode();
        if (responseStatus.is2xxSuccessful()) {
            final JsonNode jsonNode = responseEntity.getBody();
            return populateDeviceRegisterConfirmationDetails(jsonNode, devicePlatformDetails);
        } else {
            LOGGER.error("\"Error from MDM while trying to register the device with UDID: {}, ParentGroupID: {}, GroupID: {}  and UserName {} using the url {}, method {}, reponse status obtained {}",
                    deviceRegisterDetails.getDevicePlatformDetails().getDeviceUdid(),
                    deviceRegisterDetails.getParentGroupId(), deviceRegisterDetails.getGroupId(), userName,
                    requestData.getUri(), requestData.getHttpMethod(), responseEntity.getStatusCode());
            LOGGER.error("Error returned from MDM : {}", responseEntity.getBody());

            // Only 4xx responses are classified, and the first matching check wins, so the order
            // of these checks decides which exception is thrown. A 4xx that matches none of them,
            // and every other non-2xx status, ends in DeviceRegistrationFailedException.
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

    /**
     * Reads how the device is managed and its enrollment status. Returns UNKNOWN types for 204,
     * 404 and 403, and throws for other non-2xx statuses.
     */
    @Override
    public DeviceMgmtDetails getDeviceMgmtDetails(AdapterAttributes adapterAttributes, String deviceId, Locale locale) {
        final MdmAdapterAttributes mdmAdapterAttributes = MdmAdapter.typecastMdmAdapterAttributes(adapterAttributes);
        // The substituted path is used both for the request URL and for the headers.
        final String deviceIdReplacedUri = UrlUtils.replaceUriTemplateParams(
                "/API/mdm/devices/udid/{deviceId}/deviceenrollmentstatus", "deviceId", deviceId);
        final String finalUrl = adapterAttributes.getUrl() + deviceIdReplacedUri;
        final HttpHeaders httpHeaders = getHttpHeaders(mdmAdapterAttributes, locale, deviceIdReplacedUri);
        final HttpRequestData requestData = new HttpRequestData(finalUrl, HttpMethod.GET, httpHeaders, null);

        final ResponseEntity<JsonNode> responseEntity = restHttpClient.executeRequestSync(requestData, JsonNode.class);
        final HttpStatus responseStatus = responseEntity.getStatusCode();
        if (responseStatus.is2xxSuccessful()) {
            final JsonNode jsonNode = responseEntity.getBody();

            // DeviceManagedBy and EnrollmentStatus must be present. The raw field values, null
            // where absent, go into the exception.
            if (isDeviceMgmtDetResponseNull(jsonNode)) {
                throw new DeviceMgmtDetailsMissingException(deviceId,
                        jsonNode.get("DeviceManagedBy")
                        , jsonNode.get("EnrollmentStatus")
                        , jsonNode.get("Username")
                        , jsonNode.get("Domain"));
            }
            final DeviceMgmtType deviceMgmtType =
                    DeviceMgmtType.findByDeviceMgmtType(responseEntity.getBody().get("DeviceManagedBy").asInt());
            final DeviceEnrollStatusType deviceEnrollStatusType =
                    DeviceEnrollStatusType.findByEnrollType(responseEntity.getBody().get("EnrollmentStatus").asInt());

            // Username and Domain are optional. When they are missing, the details are built
            // without user information.
            return isDeviceMgmtUserDetailsNull(jsonNode) ?
                    new DeviceMgmtDetails(deviceMgmtType, deviceEnrollStatusType) :
                    new DeviceMgmtDetails(responseEntity.getBody().get("Username").asText(),
                            responseEntity.getBody().get("Domain").asText(),
                            deviceMgmtType,
                            deviceEnrollStatusType);

        } else if (HttpStatus.NO_CONTENT == responseStatus || HttpStatus.NOT_FOUND == responseStatus
                || HttpStatus.FORBIDDEN == responseStatus) {

            LOGGER.info("MDM adapter returned HTTP response code: {} when verifying if device is container or mdm enrolled: {}",
                    responseStatus, deviceId);
            // 204, 404 and 403 are not treated as errors. Both types are reported as UNKNOWN so
            // that the caller can carry on.
            return new DeviceMgmtDetails(DeviceMgmtType.UNKNOWN, DeviceEnrollStatusType.UNKNOWN);

        } else {
            LOGGER.error("Error from MDM while getting device enroll info using the url {}, method {}, reponse status obtained {}",
                    requestData.getUri(), requestData.getHttpMethod(), responseStatus);
            // Any other non-2xx status is unexpected and is thrown as unmapped.
            throw new UnMappedRestClientException(requestData.getUri().toString(), requestData.getHttpMethod(), responseStatus);
        }
    }

    /**
     * Fetches direct-enrollment registration info. Returns empty for 204 or 404, and throws for
     * missing fields or other statuses.
     */
    public Optional<DeviceRegistrationInfo> getDeviceRegDetails(final AdapterAttributes adapterAttributes,
                                                                final String deviceId,
                                                                final int devicePlatformType,
                                                                final Locale locale)
    {

        // Each failed check throws IllegalArgumentException before any request is made.
        Preconditions.checkArgument(Objects.nonNull(adapterAttributes), "MDM Adapter attributes are null.");
        Preconditions.checkArgument(!ObjectUtils.isEmpty(deviceId), "Device Id is empty.");
        // Platform type must be positive. It is sent in the path as its decimal text, for example
        // 5 becomes "5".
        Preconditions.checkArgument(devicePlatformType > 0, "devicePlatformType <= 0 ");

        final MdmAdapterAttributes mdmAdapterAttributes = MdmAdapter.typecastMdmAdapterAttributes(adapterAttributes);

        // Keys must match the placeholders in the URI template below.
        final Map<String, String> keyValuePairs = new HashMap<>();
        keyValuePairs.put("deviceId", deviceId);
        keyValuePairs.put("deviceType", String.valueOf(devicePlatformType));
        final String directEnrollmentDeviceDetailsUri =
                getKeysReplacedUri("/api/mdm/directenrollment/devices/{deviceId}/platform/{deviceType}", keyValuePairs);
        final String finalUrl = adapterAttributes.getUrl() + directEnrollmentDeviceDetailsUri;
        final HttpHeaders httpHeaders = getHttpHeaders(mdmAdapterAttributes, locale, directEnrollmentDeviceDetailsUri);
        final HttpRequestData requestData = new HttpRequestData(finalUrl, HttpMethod.GET, httpHeaders, null);

        final ResponseEntity<JsonNode> responseEntity = restHttpClient.executeRequestSync(requestData, JsonNode.class);
        final HttpStatus responseStatus = responseEntity.getStatusCode();

        // A 204 with no body goes to the empty-result branch below. A 200 with a null body matches
        // neither branch and throws UnMappedRestClientException.
        if (responseStatus.is2xxSuccessful() && Objects.nonNull(responseEntity.getBody())) {
            final JsonNode jsonNode = responseEntity.getBody();

            // All five fields are required. JsonNode.get returns null for absent keys, and those
            // nulls are passed to the exception as they are.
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
            // 204 and 404 mean no direct-enrollment record for this device. This is not treated as
            // a failure.
            return Optional.empty();

        } else {
            LOGGER.error("Error from MDM while getting direct enrollment device details using the url {}, method {}, reponse status obtained {}",
                    requestData.getUri(), requestData.getHttpMethod(), responseStatus);
            throw new UnMappedRestClientException(requestData.getUri().toString(), requestData.getHttpMethod(), responseStatus);
        }
    }

    /**
     * Asks MDM whether direct enrollment is enabled for this group, user and device. Error code
     * 5138 gives a disabled result. Other error codes are passed to a handler that throws.
     */
    public DirectEnrollmentSettings getDirectEnrollmentSettings(AdapterAttributes adapterAttributes,
                                                                String groupCode,
                                                                String userUuid,
                                                                DevicePlatformDetails devicePlatformDetails,
                                                                Locale locale,
                                                                String domainName) {

        MdmAdapterAttributes mdmAdapterAttributes = MdmAdapter.typecastMdmAdapterAttributes(adapterAttributes);
        HttpHeaders httpHeaders = getHttpHeaders(mdmAdapterAttributes, locale, "/api/mdm/groups/directenrollment/devices/settings");
        String finalUrl = adapterAttributes.getUrl() + "/api/mdm/groups/directenrollment/devices/settings";

        // The body is a JSON Patch array of "test" operations, each asserting a value at a path.
        // It is sent with PATCH.
        ArrayNode payload = createIsDirectEnrollmentEnabledRequest(groupCode, userUuid, devicePlatformDetails, domainName);
        HttpRequestData requestData = new HttpRequestData(finalUrl, HttpMethod.PATCH, httpHeaders, JsonUtils.getJsonAsStream(payload.toString()));

        LOGGER.info("Direct Enrollment Settings call to MDM. Payload: {}", payload);

        ResponseEntity<JsonNode> responseEntity = restHttpClient.executeRequestSyncAndGetErrorBody(requestData, JsonNode.class);
        HttpStatus statusCode = responseEntity.getStatusCode();
        // A 2xx response counts as success only if it has a body with an "isEnabled" field. A 2xx
        // response without that field falls through to the error branches.
        if (statusCode.is2xxSuccessful()
                && responseEntity.hasBody()
                && Objects.nonNull(responseEntity.getBody().get("isEnabled"))) {
            return createDirectEnrollmentSettingResponse(responseEntity.getBody());
        } else if (Objects.nonNull(getErrorCode(responseEntity.getBody()))
                && getErrorCode(responseEntity.getBody()).asInt() == 5138) {
            // MDM error code telling that direct enrollment is not supported
            LOGGER.info("MDM does not support Direct Enrollment for groupCode: {} and userUuid: {}", groupCode, userUuid);
            return new DirectEnrollmentSettings.Builder().setEnabled(false).build();
        } else if (Objects.nonNull(getErrorCode(responseEntity.getBody()))) {
            LOGGER.info("Error {} from MDM while checking if direct enrollment is enabled for groupCode: {} and userUuid: {}", responseEntity.getBody(), groupCode, userUuid);
            ERROR_CODE_TO_DIRECT_ENROLLMENT_EXCEPTION.getOrDefault(getErrorCode(responseEntity.getBody()).asInt(),
                    generalDirectEnrollmentException)
                    .accept(finalUrl, responseEntity);
            // Reached only if a mapped handler returns instead of throwing. The general fallback
            // never returns.
            return null;
        }
        // Reached when there is no usable success body and no error code, for example a 2xx body
        // that lacks "isEnabled".
        LOGGER.info("Error {} from MDM while checking if direct enrollment is enabled for groupCode: {} and userUuid: {}", responseEntity.getBody(), groupCode, userUuid);
        throw new MdmDirectEnrollmentException(finalUrl, statusCode, responseEntity.getBody());
    }

    /**
     * isEnabled is required, and the caller has already checked it is present. The target mode and
     * the organization group code are set only when the body contains them.
     */
    private DirectEnrollmentSettings createDirectEnrollmentSettingResponse(JsonNode body) {
        DirectEnrollmentSettings.Builder builder = new DirectEnrollmentSettings.Builder();
        builder.setEnabled(body.get("isEnabled").asBoolean());
        Optional.ofNullable(body.get("androidEnrollmentTargetMode"))
                     .ifPresent(jsonNode -> builder.setAndroidEnrollmentTargetMode(jsonNode.asInt()));
        Optional.ofNullable(body.get("enrollmentOrganizationGroupCode"))
                     .ifPresent(jsonNode -> builder.setEnrollmentOrganizationGroupCode(jsonNode.asText()));
        return builder.build();
    }

    /**
     * Builds five test operations in a fixed order: groupCode, userUuid, devicePlatform, deviceOs,
     * isDeviceAfwCertified. A sixth operation for the domain is appended only when one is given.
     */
    private ArrayNode createIsDirectEnrollmentEnabledRequest(String groupCode,
                                                             String userUuid,
                                                             DevicePlatformDetails devicePlatformDetails,
                                                             String domainName) {
        JsonNodeFactory jsonNodeFactory = JsonNodeFactory.instance;
        ObjectNode node1 = jsonNodeFactory.objectNode();
        ObjectNode node2 = jsonNodeFactory.objectNode();
        ObjectNode node3 = jsonNodeFactory.objectNode();
        ObjectNode node4 = jsonNodeFactory.objectNode();
        ObjectNode node5 = jsonNodeFactory.objectNode();
        node1.put("op", "test");
        node2.put("op", "test");
        node3.put("op", "test");
        node4.put("op", "test");
        node5.put("op", "test");
        node1.put("path", "/directEnrollmentSettingsDeviceV1/groupCode");
        node1.put("value", groupCode);
        node2.put("path", "/directEnrollmentSettingsDeviceV1/userUuid");
        node2.put("value", userUuid);
        node3.put("path", "/directEnrollmentSettingsDeviceV1/devicePlatform");
        node3.put("value", devicePlatformDetails.getDevicePlatformType().getPlatformType());
        node4.put("path", "/directEnrollmentSettingsDeviceV1/deviceOs");
        node4.put("value", devicePlatformDetails.getDeviceOs());
        node5.put("path", "/directEnrollmentSettingsDeviceV1/isDeviceAfwCertified");
        node5.put("value", devicePlatformDetails.isDeviceAFWCertified());
        ArrayNode arrayNode = jsonNodeFactory.arrayNode();
        arrayNode.add(node1).add(node2).add(node3).add(node4).add(node5);
        return addDomainNameIfAvailable(domainName, jsonNodeFactory, arrayNode);
    }

    private ArrayNode addDomainNameIfAvailable(String domainName, JsonNodeFactory jsonNodeFactory, ArrayNode arrayNode) {
        // A null, empty or whitespace-only domain name adds no operation.
        if (StringUtils.hasText(domainName)) {
            ObjectNode node = jsonNodeFactory.objectNode();
            node.put("op", "test");
            node.put("path", "/directEnrollmentSettingsDeviceV1/domain");
            node.put("value", domainName);
            arrayNode.add(node);
        }
        return arrayNode;
    }
}
