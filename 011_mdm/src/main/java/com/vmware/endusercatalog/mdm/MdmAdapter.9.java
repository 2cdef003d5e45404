package com.vmware.endusercatalog.mdm;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Preconditions;
import com.vmware.endusercatalog.adapters.InvalidRequestException;
import com.vmware.endusercatalog.adapters.InvalidServerResponseException;
import com.vmware.endusercatalog.adapters.ResourceAdapter;
import com.vmware.endusercatalog.adapters.ResourceNotFoundException;
import com.vmware.endusercatalog.auth.AccessDeniedException;
import com.vmware.endusercatalog.auth.UnauthorizedAccessException;
import com.vmware.endusercatalog.client.HttpRequestData;
import com.vmware.endusercatalog.client.RestHttpClient;
import com.vmware.endusercatalog.domain.AdapterAppDetailsListWrapper;
import com.vmware.endusercatalog.domain.AdapterAppDetailsWrapper;
import com.vmware.endusercatalog.domain.AdapterAttributes;
import com.vmware.endusercatalog.domain.EntitlementsArrayNodeWrapper;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.domain.devices.DeviceMgmtDetails;
import com.vmware.endusercatalog.domain.devices.MdmDeviceDetails;
import com.vmware.endusercatalog.domain.mdm.MdmAdapterAttributes;
import com.vmware.endusercatalog.domain.mdm.MdmSiteUrls;
import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.Messages;
import com.vmware.endusercatalog.mdm.exception.MdmApiForbiddenException;
import com.vmware.endusercatalog.utils.JsonUtils;
import com.vmware.endusercatalog.utils.SerializerException;
import com.vmware.endusercatalog.utils.UrlUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiFunction;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

/**
 * This is the Spring service bean "mdmAdapter" that calls the MDM REST API for device details,
 * group ids, site URLs and token checks.
 */
@Service("mdmAdapter")
public class MdmAdapter implements ResourceAdapter {

    @SuppressFBWarnings(justification = "generated code")
    private static final Logger LOGGER = LoggerFactory.getLogger(MdmAdapter.class);


    /**
     * This uses the MDM-specific client bean, selected by qualifier.
     */
    @Autowired
    @Qualifier("mdmRestHttpClient")
    private RestHttpClient restHttpClient;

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
        Preconditions.checkArgument(Objects.nonNull(adapterAttributes), "MDM Adapter attributes are null.");
        Preconditions.checkArgument(Objects.nonNull(deviceUdid), "MDM deviceUdid is null.");
        Preconditions.checkArgument(Objects.nonNull(locale), "Locale is null.");
        MdmAdapterAttributes mdmAdapterAttributes = typecastMdmAdapterAttributes(adapterAttributes);

        HttpRequestData requestData = prepareValidDeviceInfoRequest(mdmAdapterAttributes, deviceUdid, locale);
        // This variant returns error responses to the caller, and the else branch below turns any
        // non-2xx into an empty result rather than an exception.
        ResponseEntity<JsonNode> responseEntity = restHttpClient.executeRequestSyncAndGetErrorBody(requestData,
                JsonNode.class);

        Optional<MdmDeviceDetails> mdmDeviceDetails;
        if (responseEntity.getStatusCode().is2xxSuccessful()) {
            // This walks LocationGroupId.Id.Value. JsonNode.get returns null for a missing field,
            // so any absent level gives an empty Optional instead of an exception. For example,
            // {"LocationGroupId":{"Id":{"Value":42}}} yields "42".
            Optional<String> mdmGroupId = Optional.ofNullable(responseEntity.getBody()).map(response ->
                    response.get("LocationGroupId")).map(locationGroupId -> locationGroupId.get("Id"))
                    .map(id -> id.get("Value")).map(JsonNode::asText);

            LOGGER.info("Response for MDM device group id for MDM enrolled device - device udid: {}, status: {}, body: {}",
                    deviceUdid, responseEntity.getStatusCode(), responseEntity.getBody());
            // A response without the group id path gives an empty Optional, so callers must handle
            // the absence.
            mdmDeviceDetails = mdmGroupId.map(groupId -> new MdmDeviceDetails(mdmGroupId.get()));
        } else {
            LOGGER.info("Got error while getting MDM device details for MDM enrolled device - device udid: {}, status: {}, body: {}",
                    deviceUdid, responseEntity.getStatusCode(), responseEntity.getBody());
            // A non-2xx status yields an empty result instead of throwing.
            mdmDeviceDetails = Optional.empty();
        }
        return mdmDeviceDetails;
    }

    public String getGroupId(AdapterAttributes adapterAttributes, String locationGroupId,
                             Locale locale) {
        Preconditions.checkArgument(Objects.nonNull(adapterAttributes), "MDM Adapter attributes are null.");
        Preconditions.checkArgument(Objects.nonNull(locationGroupId), "MDM deviceUdid is null.");
        Preconditions.checkArgument(Objects.nonNull(locale), "Locale is null.");
        MdmAdapterAttributes mdmAdapterAttributes = typecastMdmAdapterAttributes(adapterAttributes);

        final String lgIdReplacedUri = UrlUtils.replaceUriTemplateParams("/api/system/groups/{locationGroupId}",
                "locationGroupId", locationGroupId);
        final String finalUrl = adapterAttributes.getUrl() + lgIdReplacedUri;
        // Here the path with the location group id substituted is passed on, but without the API
        // server URL prefix.
        final HttpHeaders headers = getHttpHeaders(mdmAdapterAttributes, locale, lgIdReplacedUri);

        HttpRequestData requestData = new HttpRequestData(finalUrl, HttpMethod.GET, headers, null);
        ResponseEntity<JsonNode> responseEntity = restHttpClient.executeRequestSync(requestData,
                JsonNode.class);
        if (responseEntity.getStatusCode().is2xxSuccessful()) {
            Optional<String> groupIDOptional = Optional.ofNullable(responseEntity.getBody()).map(response ->
                    response.get("GroupId")).map(JsonNode::asText);
            LOGGER.info("Response for MDM device group id for MDM enrolled device - locationGroupID: {}, status: {}, body: {}",
                    locationGroupId, responseEntity.getStatusCode(), responseEntity.getBody());
            // A 2xx response without a GroupId field throws the same exception as a failure
            // status, carrying the status and body.
            String mdmGroupId = groupIDOptional.map(groupId -> groupId)
                    .orElseThrow(() -> new MdmEnrolledDeviceOgException(locationGroupId, responseEntity.getStatusCode(),
                            responseEntity.getBody()));
            return mdmGroupId;
        } else {
            LOGGER.info("MDM adapter returned error status code {} for {} with response body is {}",
                    responseEntity.getStatusCode(), finalUrl, responseEntity.getBody());
            throw new MdmEnrolledDeviceOgException(locationGroupId, responseEntity.getStatusCode(),
                    responseEntity.getBody());
        }
    }

    /**
     * If no organization group id is configured, the uuid is null and site URLs are requested
     * without the organizationgroupUuid parameter.
     */
    public String getMdmDeviceServicesUrl(AdapterAttributes adapterAttributes) {
        MdmAdapterAttributes mdmAdapterAttributes = validateAndGetMdmAdapterAttributes(adapterAttributes);
        String groupUuid = getGroupUuidById(adapterAttributes);
        return getSiteUrlsResponse(mdmAdapterAttributes, groupUuid).getDeviceserviceUrl();
    }

    @Override
    public String getMdmConsoleUrl(AdapterAttributes adapterAttributes, String groupUuid) {
        // The uuid must be non-blank, because unlike the device services lookup this path never
        // falls back to the unfiltered site URLs call.
        Preconditions.checkArgument(StringUtils.hasText(groupUuid), "Group Uuid cannot be null.");

        MdmAdapterAttributes mdmAdapterAttributes = validateAndGetMdmAdapterAttributes(adapterAttributes);
        return getSiteUrlsResponse(mdmAdapterAttributes, groupUuid).getConsoleUrl();
    }

    /**
     * This returns true only for a 2xx response whose body has "status" exactly equal to
     * "Authorized" (case-sensitive). A null body or missing status yields false, and any non-2xx
     * status throws through prepareException.
     */
    public boolean isOneTimeAccessTokenValid(AdapterAttributes adapterAttributes, String deviceUdid, String token) {
        Preconditions.checkArgument(Objects.nonNull(adapterAttributes), "MDM Adapter attributes are null.");
        Preconditions.checkArgument(StringUtils.hasText(deviceUdid), "MDM device udid is null or empty.");
        Preconditions.checkArgument(StringUtils.hasText(token), "One time access token is null or empty.");

        MdmAdapterAttributes mdmAdapterAttributes = typecastMdmAdapterAttributes(adapterAttributes);

        final String finalUrl = mdmAdapterAttributes.getUrl()
                + "/api/system/authorizationtokens/action/verify?tokenType=DeviceOta";

        final HttpHeaders httpHeaders = new HttpHeaders();
        // The auth header value is built from the path without the tokenType query string, while
        // the request goes to the full URL.
        httpHeaders.set("Authorization",
                mdmAdapterAttributes.getApiAuthHeaderValue("/api/system/authorizationtokens/action/verify"));
        // The API key travels in the aw-tenant-code header alongside the Authorization header.
        httpHeaders.set("aw-tenant-code", mdmAdapterAttributes.getApiKey());
        httpHeaders.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
        httpHeaders.setContentType(MediaType.APPLICATION_JSON);

        HashMap<String, String> requestJsonMap = new HashMap<>();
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
                // A missing status field is treated as "NotAuthorized", so it counts as invalid.
                String status = Optional.ofNullable(body.get("status")).map(JsonNode::asText)
                        .orElse("NotAuthorized");
                // Calling equals on the literal keeps this null-safe.
                isTokenValid = "Authorized".equals(status);
            }
            return isTokenValid;
        }

        throw prepareException(responseEntity.getStatusCode().value());
    }

    /**
     * This maps 401, 403, 404 and 400 to their specific exceptions. Every other status, including
     * 5xx and unexpected 3xx, becomes InvalidServerResponseException.
     */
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

    /**
     * This runs before typecasting, so a null value, a wrong subtype or a blank API server URL
     * fails with IllegalArgumentException.
     */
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
        return getGroupAttribute(mdmAdapterAttributes, "Uuid");
    }

    @Nullable
    private String getGroupAttribute(MdmAdapterAttributes mdmAdapterAttributes, String groupAttributeName) {
        // ObjectUtils.isEmpty treats both null and "" as empty. No organization group id means no
        // HTTP call and a null result.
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
        // Only null is rejected here. An empty group id passes this check and getGroupAttribute
        // then returns null.
        Preconditions.checkArgument(Objects.nonNull(mdmAdapterAttributes.getOrganizationGroupId()),
                "GroupId cannot be null.");
        return getGroupAttribute(mdmAdapterAttributes, "Id");
    }

    private HttpRequestData prepareGroupSearchRequest(MdmAdapterAttributes adapterAttributes) {
        // The organization group id is substituted into the query string of the search URL.
        final String groupIdReplacedUri = UrlUtils.replaceUriTemplateParams("/api/system/groups/search?groupId={groupId}",
                "groupId", adapterAttributes.getOrganizationGroupId());
        final String finalUrl = adapterAttributes.getUrl() + groupIdReplacedUri;

        // The value passed for signing is the bare search path without the ?groupId= query, even
        // though the request URL carries it.
        final HttpHeaders headers = getHttpHeadersForVersion2Apis(adapterAttributes, "/api/system/groups/search");
        return new HttpRequestData(finalUrl, HttpMethod.GET, headers, null);
    }

    private HttpHeaders getHttpHeadersForVersion2Apis(MdmAdapterAttributes mdmAdapterAttributes, String dataToBeSigned) {
        List<MediaType> acceptTypes = new ArrayList<>();
        acceptTypes.add(MediaType.valueOf("application/json;version=2"));
        MediaType contentType = MediaType.valueOf("application/json;version=2");
        return getHttpHeaders(mdmAdapterAttributes, Messages.DEFAULT_LOCALE, dataToBeSigned, contentType, acceptTypes);
    }


    /**
     * Any non-2xx status from group search throws InvalidGroupException carrying the requested
     * group id.
     */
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
        // Exactly one organization group must match the search. Zero or several matches, a missing
        // attribute, or blank text all throw InvalidGroupException. For example,
        // {"OrganizationGroups":[{"Id":570}]} with attribute "Id" yields "570".
        return Optional.ofNullable(responseEntity.getBody())
                .map(response -> response.get("OrganizationGroups"))
                .filter(organizationGroups -> organizationGroups.size() == 1)
                .map(organizationGroups -> organizationGroups.get(0))
                .map(organizationGroup -> organizationGroup.get(groupAttributeName))
                .map(JsonNode::asText)
                .filter(StringUtils::hasText)
                .orElseThrow(() -> new InvalidGroupException(groupId));
    }

    private MdmSiteUrls getSiteUrlsResponse(MdmAdapterAttributes mdmAdapterAttributes, String groupUuid) {
        HttpRequestData request = prepareRequestForSiteUrlsCall(mdmAdapterAttributes, groupUuid);
        ResponseEntity<JsonNode> responseEntity = restHttpClient.executeRequestSync(request, JsonNode.class);
        return processSiteUrlsQueryResults(responseEntity, mdmAdapterAttributes, request.getUri().toString());
    }

    private HttpRequestData prepareRequestForSiteUrlsCall(MdmAdapterAttributes mdmAdapterAttributes, String groupUuid) {
        String groupUuidReplacedUri = null;
        // A blank uuid drops the query parameter. The signed path is always the bare siteurls path
        // either way.
        if (StringUtils.hasText(groupUuid)) {
            groupUuidReplacedUri = UrlUtils.replaceUriTemplateParams(
                    "/api/system/systemcode/siteurls?organizationgroupUuid={groupUuid}", "groupUuid", groupUuid);
        } else {
            groupUuidReplacedUri = "/api/system/systemcode/siteurls";
        }

        final String finalUrl = mdmAdapterAttributes.getUrl() + groupUuidReplacedUri;
        List<MediaType> acceptTypes = new ArrayList<>();
        // Site URLs use version=1 media types, while group search goes through the version=2
        // headers.
        acceptTypes.add(MediaType.valueOf("application/json;version=1"));
        MediaType contentType = MediaType.valueOf("application/json;version=1");
        final HttpHeaders headers = getHttpHeaders(mdmAdapterAttributes, Messages.DEFAULT_LOCALE,
                "/api/system/systemcode/siteurls", contentType, acceptTypes);
        return new HttpRequestData(finalUrl, HttpMethod.GET, headers, null);
    }

    private MdmSiteUrls processSiteUrlsQueryResults(ResponseEntity<JsonNode> responseEntity,
                                                    MdmAdapterAttributes mdmAdapterAttributes, String requestUrl) {
        String apiServerUrl = mdmAdapterAttributes.getUrl();
        String groupId = mdmAdapterAttributes.getOrganizationGroupId();
        // A 2xx with a null body falls into the else branch and ends in SiteUrlsNotFoundException.
        if (responseEntity.getStatusCode().is2xxSuccessful() && Objects.nonNull(responseEntity.getBody())) {

            LOGGER.info("Response for MDM API to find Site URLs - groupId: {}, apiServerUrl: {}, body: {}, response status code: {}",
                    groupId, apiServerUrl, responseEntity.getBody(), responseEntity.getStatusCode());
            try {
                // The body is written back to a JSON string and parsed into MdmSiteUrls. A parse
                // failure is wrapped together with the server URL and group id.
                return JsonUtils.convertFromJson(responseEntity.getBody().toString(), MdmSiteUrls.class);
            } catch (SerializerException ex) {
                LOGGER.error("Could not process Site URLs response due to exception : ", ex);
                throw new SiteUrlsNotFoundException(ex, apiServerUrl, groupId);
            }
        } else {
            // A 403 gets its own exception so callers can tell a permission problem apart from
            // site URLs that are simply absent. Every other failure status becomes
            // SiteUrlsNotFoundException.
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

    /**
     * This prefers "ErrorCode" and falls back to "errorCode". It returns null for a null node or
     * when neither field exists.
     */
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
        validateAwConfiguration(adapterAttributes);
        return typecastMdmAdapterAttributes(adapterAttributes);
    }

    // Runs the entitlement lookup and collects the resulting MDM entitlements.
    private List buildUserEntitlements(MdmAdapterAttributes mdmAdapterAttributes, UserContext userContext,
                                       AdapterAppDetailsListWrapper.Builder adapterAppDetailsBuilder,
                                       DeviceMgmtDetails deviceMgmtDetails,
                                       BiFunction asyncOper) {
        // asyncOper is applied to (attributes, userContext) and must return an
        // EntitlementsArrayNodeWrapper, otherwise the cast throws ClassCastException.
        final EntitlementsArrayNodeWrapper entitlementsArrayNodeWrapper =
                (EntitlementsArrayNodeWrapper) asyncOper.apply(mdmAdapterAttributes, userContext);
        List<AdapterAppDetailsWrapper> mdmEntitlements = new ArrayList<>();
        // processEntitlementAndProfileCalls fills mdmEntitlements in place. The list starts empty
        // and is returned as filled.
        processEntitlementAndProfileCalls(adapterAppDetailsBuilder, mdmEntitlements, entitlementsArrayNodeWrapper,
                userContext, deviceMgmtDetails, mdmAdapterAttributes);
        return mdmEntitlements;
    }

    /**
     * Each constant carries a display string that matches its name except for case, for example
     * COMPLIANCE is "Compliance".
     */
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
