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
import com.vmware.endusercatalog.domain.AdapterDetails;
import com.vmware.endusercatalog.domain.AuthErrorType;
import com.vmware.endusercatalog.domain.ChildGroupDetails;
import com.vmware.endusercatalog.domain.DeviceType;
import com.vmware.endusercatalog.domain.EnrollmentSettings;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.domain.devices.DeviceInfo;
import com.vmware.endusercatalog.domain.devices.DeviceMgmtDetails;
import com.vmware.endusercatalog.domain.devices.DeviceRegisterDetails;
import com.vmware.endusercatalog.domain.devices.DeviceStatus;
import com.vmware.endusercatalog.domain.devices.MdmDeviceDetails;
import com.vmware.endusercatalog.domain.mdm.MdmAdapterAttributes;
import com.vmware.endusercatalog.domain.mdm.MdmEnrollmentInitiationDetails;
import com.vmware.endusercatalog.domain.toggles.FeatureType;
import com.vmware.endusercatalog.mdm.exception.GroupNotFoundException;
import com.vmware.endusercatalog.mdm.exception.MdmUserNotFoundException;
import com.vmware.endusercatalog.mdm.exception.UnmappedMdmException;
import com.vmware.endusercatalog.utils.JsonUtils;
import com.vmware.endusercatalog.utils.UrlUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiConsumer;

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
     * Fallback handler for error codes without a specific mapping. It always throws, carrying the
     * URL, status and MDM body.
     */
    private static BiConsumer<String, ResponseEntity<JsonNode>> generalDirectEnrollmentException = (url, responseEntity) -> {
        throw new MdmDirectEnrollmentException(url, responseEntity.getStatusCode(), responseEntity.getBody());
    };
    /**
     * Maps an MDM error code to the handler that throws for it. Codes with no entry use
     * generalDirectEnrollmentException.
     */
    private static final Map<Integer, BiConsumer<String, ResponseEntity<JsonNode>>> ERROR_CODE_TO_DIRECT_ENROLLMENT_EXCEPTION = new HashMap<>();

    @Autowired
    @Qualifier("mdmRestHttpClient")
    private RestHttpClient restHttpClient;

    @Override
    public MdmEnrollmentInitiationDetails obtainMdmDirectEnrollmentDetails(AdapterAttributes adapterAttributes,
            String userId, String groupId, DeviceRegisterDetails deviceRegisterDetails, Locale locale){
        // The udid is substituted before the headers are built, so the headers see the concrete
        // path.
        MdmAdapterAttributes mdmAdapterAttributes = typecastMdmAdapterAttributes(adapterAttributes);
        String deviceUdid = deviceRegisterDetails.getDevicePlatformDetails().getDeviceUdid();
        String udidReplacedUrl = UrlUtils.replaceUriTemplateParams("/api/mdm/directenrollment/devices/{udid}/token",
                "udid", deviceUdid);
        HttpHeaders httpHeaders = getHttpHeaders(mdmAdapterAttributes, locale, udidReplacedUrl);
        String finalUrl = adapterAttributes.getUrl() + udidReplacedUrl;
        JsonNodeFactory jsonNodeFactory =  JsonNodeFactory.instance;
        ObjectNode objectNode = jsonNodeFactory.objectNode();
        objectNode.put("devicePlatform", deviceRegisterDetails.getDevicePlatformDetails()
                .getDevicePlatformType().getPlatformType());
        objectNode.put("groupCode", groupId);
        objectNode.put("userId", userId);
        HttpRequestData requestData=new HttpRequestData(finalUrl, HttpMethod.POST, httpHeaders,
                JsonUtils.getJsonAsStream(objectNode.toString()));
        LOGGER.info("Get Direct Enrollment URL call to MDM. Payload: {}", objectNode);
        ResponseEntity<JsonNode> responseEntity = restHttpClient.executeRequestSyncAndGetErrorBody(requestData,
                JsonNode.class);
        HttpStatus statusCode = responseEntity.getStatusCode();
        // Success needs all three conditions. A 2xx without an mdmEnrollmentUrl field falls
        // through to the error handling below.
        if(statusCode.is2xxSuccessful() && responseEntity.hasBody() &&
                Objects.nonNull(responseEntity.getBody().get("mdmEnrollmentUrl"))) {
            return new MdmEnrollmentInitiationDetails(responseEntity.getBody().get("mdmEnrollmentUrl").asText());
        }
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
            throw new MdmDirectEnrollmentException(finalUrl, statusCode,
                    responseEntity.getBody());
        }
        // Reached only when a handler from ERROR_CODE_TO_DIRECT_ENROLLMENT_EXCEPTION returns
        // without throwing, and then the caller gets null. The general handler always throws.
        return null;
    }
    @Override
    public boolean unregisterDevice(AdapterAttributes adapterAttributes, String deviceId,
              Map<FeatureType, Boolean> featureToggleMap, Locale locale) {
        // Locale is not checked and may be null.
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
        // MDM expects an array even for one device: {"BulkValues":{"Value":[deviceId]}}.
        String[] deviceIdArr = {deviceId};
        valuesJsonMap.put("Value", deviceIdArr);
        requestJsonMap.put("BulkValues", valuesJsonMap);
        HttpRequestData requestData = new HttpRequestData(finalUrl, HttpMethod.POST, httpHeaders,
                JsonUtils.getJsonAsStream(JsonUtils.convertToJson(requestJsonMap)));

        ResponseEntity <JsonNode> responseEntity = restHttpClient.executeRequestSyncAndGetErrorBody(requestData,
                JsonNode.class);

        // A 2xx alone is not enough. The body must also pass isEnterpriseWipeResponseValid.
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
        throw new DeviceUnRegistrationFailedException(deviceId, responseEntity.getBody());
    }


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
        // An empty or blank parent id is treated as absent. When present, the query follows the
        // trailing slash, giving ".../username/a%40b.com/?groupId=570".
        String parentGroupIdReplacedUri = parentGroupIdOptional.filter(StringUtils::hasText)
                .map(pgId -> userNameReplacedUri + getParentGroupIdReplacedUri("?groupId={parentGroupId}", pgId))
                .orElse(userNameReplacedUri);
        String finalUrl = adapterAttributes.getUrl() + parentGroupIdReplacedUri;
        // Headers are built from the path without the groupId query, even when the request URL
        // carries it.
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
        // Only 4xx responses are mapped to not-found exceptions. The group check runs first, so
        // GroupNotFoundException wins if both would match. All other statuses end in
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

    private List<ChildGroupDetails> populateChildGroups(ResponseEntity<JsonNode> responseEntity,
            Optional<String> parentGroupId, String userName) {

        // A missing locationGroups field raises OrgGrpDetailsException. A present field that is
        // not an array fails the cast instead.
        ArrayNode childGroups = (ArrayNode) responseEntity.getBody().get("locationGroups");
        List<ChildGroupDetails> childGroupList = new ArrayList<>();
        if (childGroups == null) {
            LOGGER.error("Invalid response from MDM when getting child groups with Parent Group ID: {} and User " +
                    "Name: {}", parentGroupId.orElse(null), userName);
            throw new OrgGrpDetailsException(parentGroupId, userName);
        }

        // One entry missing an id or name aborts the whole list. An empty array yields an empty
        // list.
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

    @Override
    public AdapterDetails getAdapterDetails(String tenantId, UserContext userContext,
            AdapterAttributes adapterAttributes) {
        MdmAdapterAttributes mdmAdapterAttributes = typecastMdmAdapterAttributes(adapterAttributes);
        String finalUrl = constructFinalUrl(mdmAdapterAttributes.getUrl(), "/api/system/info");
        // Without a user context no locale is sent.
        HttpHeaders httpHeaders = null;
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

            // Org groups are resolved only for a user context. The two-argument overload never
            // sets them.
            if (!Objects.isNull(userContext)) {
                setUpOrganizationGroups(mdmAdapterDetailsBuilder, userContext, mdmAdapterAttributes);
            }

            return mdmAdapterDetailsBuilder.build();
        }

        LOGGER.error("Error from MDM while getting adapter info for mdmUrl {}", adapterAttributes.getUrl());

        throw new UnMappedRestClientException(new Object[] { requestData.getUri() //NOPMD
                .toString(),
                requestData.getHttpMethod(), responseEntity.getStatusCode() });
    }

    /**
     * Zero or one group counts as not multiple, so there is nothing to narrow down.
     */
    private boolean hasMultipleOGsForUserDomain(Optional<List<String>> orgListOptional) {
        return orgListOptional.isPresent() && (orgListOptional.get().size() > 1);
    }

    private Optional<String> getGroupId(MdmAdapterAttributes mdmAdapterAttributes, UserContext userContext) {
        Optional<MdmDeviceDetails> deviceDetailsOptional = getMdmDeviceDetails(mdmAdapterAttributes,
                userContext.getDeviceUdid(), userContext.getLocale());
        // Empty when the device is unknown to MDM or its location group resolves to null.
        return deviceDetailsOptional.map(deviceDetails -> Optional.ofNullable(getGroupId(mdmAdapterAttributes,
                deviceDetails.getLocationGroupId(), userContext.getLocale())
        )).orElseGet(Optional::empty);
    }

    private Optional<List<String>> resolveOrgListOptional(AdapterDetails.Builder mdmAdapterDetailsBuilder,
            UserContext userContext, MdmAdapterAttributes mdmAdapterAttributes) {

        Optional<List<String>> orgListOptional = Optional.empty();
        // The domain name takes precedence and is recorded on the builder even if no org groups
        // match it. The directory name is consulted only when the domain gives no list. Both
        // lookups use lowercased keys.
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

    private boolean isDeviceMdmEnrolled(AdapterAttributes adapterAttributes, UserContext userContext) {
        DeviceMgmtDetails deviceMgmtDetails = getDeviceMgmtDetailsForEntitlements(adapterAttributes,
                userContext.getDeviceUdid(), userContext.getLocale());
        return deviceMgmtDetails.isDeviceMdmEnrolled();
    }

    private boolean canResolveOrgGroupId(MdmAdapterAttributes mdmAdapterAttributes, UserContext userContext,
            Optional<List<String>> orgListOptional) {

        // The && chain short-circuits, so the device enrollment lookup runs only when the setup is
        // multi-org and the user maps to more than one group.
        return mdmAdapterAttributes.isMultiOrgGroupSetup() && hasMultipleOGsForUserDomain(orgListOptional) &&
                isDeviceMdmEnrolled(mdmAdapterAttributes, userContext) && mdmAdapterAttributes
                .isChildOGPromptShownWhenMdmEnrolled();
    }

    private void setUpOrganizationGroups(AdapterDetails.Builder mdmAdapterDetailsBuilder, UserContext userContext,
            MdmAdapterAttributes mdmAdapterAttributes) {

        Optional<List<String>> orgListOptional = resolveOrgListOptional(mdmAdapterDetailsBuilder, userContext,
                mdmAdapterAttributes);

        // Any exception while narrowing to the device's group is logged and swallowed. The method
        // then falls through to publish the full org list instead of failing getAdapterDetails.
        try {

            if (canResolveOrgGroupId(mdmAdapterAttributes, userContext, orgListOptional)) {
                Optional<String> groupIdOptional = getGroupId(mdmAdapterAttributes, userContext);
                if (groupIdOptional.isPresent()) {
                    // The device's own group replaces the full list of org groups for the user's
                    // domain.
                    mdmAdapterDetailsBuilder.withOrganizationGroups(Collections.singletonList(
                            groupIdOptional.get()));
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

        // Reached when narrowing does not apply, finds no group, or throws. Nothing is set when no
        // org list was resolved.
        orgListOptional.ifPresent(mdmAdapterDetailsBuilder::withOrganizationGroups);
    }

    @Override
    public AdapterDetails getAdapterDetails(String tenantId, AdapterAttributes adapterAttributes) {
        // Delegates with a null user context, so no locale, user domain or org groups are set.
        return getAdapterDetails(tenantId, null, adapterAttributes);
    }

    @Override
    public EnrollmentSettings getEnrollmentSettings(AdapterAttributes adapterAttributes,
                UserContext userContext, String groupId, DeviceType deviceType, String userName) {

        MdmAdapterAttributes mdmAdapterAttributes = typecastMdmAdapterAttributes(adapterAttributes);
        // Placeholders are filled one per call in the order deviceType, userName, groupId.
        String deviceTypeReplacedUri = UrlUtils.replaceUriTemplateParams(
                "/api/mdm/catalog/settings?deviceType={deviceType}&userName={userName}&groupId={groupId}",
                "deviceType", deviceType.toString());
        String userNameReplacedUri = UrlUtils.replaceUriTemplateParams(deviceTypeReplacedUri, "userName", userName);
        String groupIdReplaceUri = UrlUtils.replaceUriTemplateParams(userNameReplacedUri, "groupId", groupId);
        String finalUrl = adapterAttributes.getUrl() + groupIdReplaceUri;
        // Headers use the path without the query string.
        HttpHeaders httpHeaders = getHttpHeaders(mdmAdapterAttributes, userContext.getLocale(),
                "/api/mdm/catalog/settings");
        HttpRequestData requestData = new HttpRequestData(finalUrl, HttpMethod.GET, httpHeaders, null);
        ResponseEntity<JsonNode> responseEntity = restHttpClient.executeRequestSync(requestData, JsonNode.class);
        HttpStatus responseStatus = responseEntity.getStatusCode();

        if (responseStatus.is2xxSuccessful()) {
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
        // Management details are fetched even when the context already carries an auth error.
        DeviceMgmtDetails deviceMgmtDetails = getDeviceMgmtDetailsForEntitlements(adapterAttributes,
                userContext.getDeviceUdid(), userContext.getLocale());

        // Order decides the status. An auth error on the context wins over everything else.
        // Container management is checked before full enrollment, so a container-managed device
        // reports CONTAINER_ENROLLED. Blocked and invalid states are only reported for devices
        // that are not enrolled.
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
            deviceInfo.setAuthErrorType(AuthErrorType.MDM_DEVICE_ENTER_WIPE_PEND);
        } else {
            deviceInfo = new DeviceInfo(DeviceStatus.MDM_DEVICE_NOT_ENROLLED);
        }

        return deviceInfo;
    }

}
