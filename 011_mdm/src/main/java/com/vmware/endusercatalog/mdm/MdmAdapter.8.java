package com.vmware.endusercatalog.mdm;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.annotations.VisibleForTesting;
import com.vmware.endusercatalog.adapters.ResourceAdapter;
import com.vmware.endusercatalog.client.HttpRequestData;
import com.vmware.endusercatalog.client.RestHttpClient;
import com.vmware.endusercatalog.domain.AdapterAppDetailsListWrapper;
import com.vmware.endusercatalog.domain.AdapterAppDetailsWrapper;
import com.vmware.endusercatalog.domain.AdapterAttributes;
import com.vmware.endusercatalog.domain.AppDetails;
import com.vmware.endusercatalog.domain.AppKey;
import com.vmware.endusercatalog.domain.AppSubType;
import com.vmware.endusercatalog.domain.AppType;
import com.vmware.endusercatalog.domain.EntitlementsArrayNodeWrapper;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.domain.devices.DeviceInfo;
import com.vmware.endusercatalog.domain.devices.DeviceMgmtDetails;
import com.vmware.endusercatalog.domain.devices.DeviceStatus;
import com.vmware.endusercatalog.domain.mdm.MdmAdapterAttributes;
import com.vmware.endusercatalog.domain.mdm.MdmDeviceInfo;
import com.vmware.endusercatalog.domain.mdm.MdmUserInfo;
import com.vmware.endusercatalog.utils.UserAgentResolver;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.ObjectUtils;

@Service("mdmAdapter")
public class MdmAdapter implements ResourceAdapter {

    @SuppressFBWarnings(justification = "generated code")
    private static final Logger LOGGER = LoggerFactory.getLogger(MdmAdapter.class);

    public static final Set<String> WORKSPACE_ONE_APP_BUNDLE_IDS =
            Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                    "com.air-watch.appcenter",
                    "com.airwatch.vmworkspace",
                    "com.airwatch.workspace.one",
                    "com.air-watch.appcenter.mac")));

    private static final Set<String> VMWARE_TUNNEL_BUNDLE_IDS =
            Collections.unmodifiableSet(new HashSet<>(Collections.singletonList("com.airwatch.tunnel")));

    @Autowired
    @Qualifier("mdmRestHttpClient")
    private RestHttpClient restHttpClient;

    private Set<String> customWorkspaceOneAppBundleIds;


    /**
     * Checks whether the bundle id belongs to a Workspace One app, either a built-in one
     * or one of the configured custom bundle ids.
     */
    @VisibleForTesting
    boolean isWorkspaceOneNativeApp(final String bundleId) {

        // customWorkspaceOneAppBundleIds may be null; in that case only the built-in bundle ids
        // match.
        return WORKSPACE_ONE_APP_BUNDLE_IDS.contains(bundleId) ||
                (customWorkspaceOneAppBundleIds != null && customWorkspaceOneAppBundleIds.contains(bundleId));
    }


    @VisibleForTesting
    boolean isVMwareTunnelApp(final String bundleId) {

        return VMWARE_TUNNEL_BUNDLE_IDS.contains(bundleId);
    }


    /**
     * Appends converted entitlements to the passed-in mdmEntitlements and returns that same list.
     * Device info and the all-loaded flag are always set on the builder, whichever branch runs.
     */
    private List<AdapterAppDetailsWrapper> processEntitlementCall(AdapterAppDetailsListWrapper.Builder adapterAppDetailsBuilder,
                                                                  EntitlementsArrayNodeWrapper entitlementsArrayNodeWrapper,
                                                                  List<AdapterAppDetailsWrapper> mdmEntitlements,
                                                                  UserContext userContext, DeviceMgmtDetails deviceMgmtDetails) {
        if (entitlementsArrayNodeWrapper.areAllEntitlementsLoaded()) {
            final Map<String, String> mdmAppIdsToGbAppIds = new HashMap<>();
            final Set<String> publicTypeApps = getPublicTypeApps(entitlementsArrayNodeWrapper);
            // Each entitlement must carry a "type" field, since its text is read without a
            // presence check.
            entitlementsArrayNodeWrapper.getEntitlements().forEach(entitlement -> {
                String subType = entitlement.get("type").asText();
                AppSubType appSubType = AppSubType.getAppSubType(subType);
                if (Objects.nonNull(appSubType)) {
                    AdapterAppDetailsWrapper userEntitlement = mdmToGreenbox(entitlement, deviceMgmtDetails, publicTypeApps, userContext);
                    if (appSubType == AppSubType.WEB) {
                        userEntitlement.setMdmWebApp(true);
                    }

                    // The Workspace One app is left out when the request comes from a native client other than Hub.
                    String bundleId = userEntitlement.getUserAppDetailsWrapper().getAppAdditionalInfo().getBundleId();
                    // The Workspace One app is dropped only when both conditions hold: the user
                    // agent is a native app and the request is not from Hub. Browsers and Hub
                    // still receive it.
                    if (UserAgentResolver.isNativeApp(userContext.getUserAgent()) && !userContext.isHubApp() &&
                            isWorkspaceOneNativeApp(bundleId)) {
                        LOGGER.debug("Skipping the addition of Workspace One App with bundle id {}", bundleId);
                    } else {
                        mdmEntitlements.add(userEntitlement);
                        // Only kept entitlements are mapped, so a skipped Workspace One app can
                        // never be a VPN target. If two entitlements share an adapter app id, the
                        // later one's app id wins.
                        mdmAppIdsToGbAppIds.put(userEntitlement.getAppOrdering().getAppKey().getAdapterAppId(), userEntitlement.getAppOrdering().getAppKey().getAppId());
                    }
                } else {
                    // Entitlements with an unknown sub type are only logged; they add nothing to
                    // the list or to the VPN map.
                    String entitlementName = entitlement.get("name").asText();
                    LOGGER.warn("Unsupported application sub type {} for entitlement {}", subType, entitlementName);
                }
            });

            adapterAppDetailsBuilder.withAreAllEntitlementsLoaded(true);

            // The emptiness check covers the whole list, including any entries the caller put in
            // before this call.
            if (mdmEntitlements.isEmpty()) {
                adapterAppDetailsBuilder.withDeviceInfo(new DeviceInfo(DeviceStatus.MDM_DEVICE_CONF_ERROR));
            } else {
                adapterAppDetailsBuilder.withDeviceInfo(getDeviceInfoBasedOnDeviceMgmt(deviceMgmtDetails));

                // VPN linking waits until every entitlement is collected, because the tunnel app
                // may come later in the array than the app that refers to it. Example: app A has
                // vpnAdapterAppId "42" and a tunnel bundle id, and the kept tunnel entitlement
                // maps adapter id "42" to catalog id "X"; A then gets vpnAppId "X".
                mdmEntitlements.stream()
                        .filter(checkHasVpnAdapterAppId())
                        .filter(checkVpnAppPresentInGb(mdmAppIdsToGbAppIds))
                        .forEach(entitlement -> setVpnAppId(entitlement, mdmAppIdsToGbAppIds));
            }
        } else {
            adapterAppDetailsBuilder.withAreAllEntitlementsLoaded(false);
            // Without a device status from the partial load, the result is reported as a device
            // configuration error.
            if (entitlementsArrayNodeWrapper.getDeviceStatus() == null) {
                adapterAppDetailsBuilder.withDeviceInfo(new DeviceInfo(DeviceStatus.MDM_DEVICE_CONF_ERROR));
            } else {
                adapterAppDetailsBuilder.withDeviceInfo(new DeviceInfo(entitlementsArrayNodeWrapper.getDeviceStatus()));
            }
        }
        return mdmEntitlements;
    }

    /**
     * Both conditions are needed: a VPN adapter app id must be present and the referenced VPN
     * bundle id must be a tunnel bundle id.
     */
    private Predicate<AdapterAppDetailsWrapper> checkHasVpnAdapterAppId() {
        return adapterAppDetailsWrapper -> Objects.nonNull(adapterAppDetailsWrapper.getUserAppDetailsWrapper().getAppAdditionalInfo().getVpnAdapterAppId()) &&
                isVMwareTunnelApp(adapterAppDetailsWrapper.getUserAppDetailsWrapper().getAppAdditionalInfo().getVpnAppBundleId());
    }

    /**
     * Links only to a VPN app that made it into this response's entitlement list.
     */
    private Predicate<AdapterAppDetailsWrapper> checkVpnAppPresentInGb(Map<String, String> mdmAppIdsToGbAppIds) {
        return adapterAppDetailsWrapper -> mdmAppIdsToGbAppIds.containsKey(adapterAppDetailsWrapper.getUserAppDetailsWrapper().getAppAdditionalInfo().getVpnAdapterAppId());
    }

    private void setVpnAppId(AdapterAppDetailsWrapper adapterAppDetailsWrapper, Map<String, String> mdmAppIdsToGbAppIds) {
        adapterAppDetailsWrapper.getUserAppDetailsWrapper().getAppAdditionalInfo().setVpnAppId(mdmAppIdsToGbAppIds.get(adapterAppDetailsWrapper.getUserAppDetailsWrapper().getAppAdditionalInfo().getVpnAdapterAppId()));
    }

    private List<AdapterAppDetailsWrapper> processProfileCall(AdapterAppDetailsListWrapper.Builder adapterAppDetailsBuilder,
                                                              MdmAdapterAttributes mdmAdapterAttributes,
                                                              List<AdapterAppDetailsWrapper> mdmEntitlements,
                                                              UserContext userContext, DeviceMgmtDetails deviceMgmtDetails) {
        EntitlementsArrayNodeWrapper profiles = getProfileEntitlements(mdmAdapterAttributes, userContext);
        if (profiles.areAllEntitlementsLoaded()) {
            if (profiles.getEntitlements().size() > 0) {
                // Only the first profile entitlement is added, even when more are returned.
                AdapterAppDetailsWrapper userEntitlement = mdmProfileToGreenbox(profiles.getEntitlements().get(0), deviceMgmtDetails);
                mdmEntitlements.add(userEntitlement);
            }
            // Profiles have their own loaded flag, separate from the app entitlements flag.
            adapterAppDetailsBuilder.withAreAllProfilesLoaded(true);
        } else {
            adapterAppDetailsBuilder.withAreAllProfilesLoaded(false);
        }
        return mdmEntitlements;
    }

    private AppDetails retrieveAppDetails(AdapterAttributes adapterAttributes, UserContext userContext, AppKey appKey) {

        final MdmAdapterAttributes mdmAdapterAttributes = typecastMdmAdapterAttributes(adapterAttributes);
        final String deviceApiRelativeUri;
        // Servers at 8.3 or above serve app details at the path itself; older ones need the
        // "/appDetails" suffix.
        if (mdmAdapterAttributes.isMdmVersionEqualOrAboveVersion("8.3")) {
            deviceApiRelativeUri = getAppDetailsUriPart("/API/mam/apps/{deviceId}/{appId}/{appType}/{deviceType}", userContext, appKey);
        } else {
            deviceApiRelativeUri = getAppDetailsUriPart("/API/mam/apps/{deviceId}/{appId}/{appType}/{deviceType}/appDetails", userContext, appKey);
        }
        final String finalUrl = constructFinalUrl(mdmAdapterAttributes.getUrl(), deviceApiRelativeUri);
        // The header builder is given the relative URI, not the full URL.
        final HttpHeaders httpHeaders = getHttpHeaders(mdmAdapterAttributes, userContext.getLocale(), deviceApiRelativeUri);
        final HttpRequestData requestData = new HttpRequestData(finalUrl, HttpMethod.GET, httpHeaders, null);

        final ResponseEntity<JsonNode> responseEntity = restHttpClient.executeRequestSync(requestData, JsonNode.class);
        if (responseEntity.getStatusCode().is2xxSuccessful()) {
            // The details are read from the "appDetails" node of the body. A non-2xx status yields
            // null instead of an exception.
            return mdmAppDetailsToGreenboxAppDetails(responseEntity.getBody().get("appDetails"), appKey, userContext);
        } else {
            return null;
        }
    }

    private AppDetails retrieveProfileDetails(AdapterAttributes adapterAttributes, UserContext userContext, AppKey appKey) {
        final MdmAdapterAttributes mdmAdapterAttributes = typecastMdmAdapterAttributes(adapterAttributes);
        final String deviceApiRelativeUri = getWebAppDetailsUriPart("/api/mdm/profiles/{appId}", appKey);
        final String finalUrl = constructFinalUrl(mdmAdapterAttributes.getUrl(), deviceApiRelativeUri);
        final HttpHeaders httpHeaders = getHttpHeaders(mdmAdapterAttributes, userContext.getLocale(), deviceApiRelativeUri);

        // setAccept replaces whatever Accept value getHttpHeaders set, pinning version 2 of the
        // profiles API.
        List<MediaType> mediaTypes = new ArrayList<>();
        mediaTypes.add(MediaType.valueOf("application/json;version=2"));
        httpHeaders.setAccept(mediaTypes);

        final HttpRequestData requestData = new HttpRequestData(finalUrl, HttpMethod.GET, httpHeaders, null);

        final ResponseEntity<JsonNode> responseEntity = restHttpClient.executeRequestSync(requestData, JsonNode.class);
        if (responseEntity.getStatusCode().is2xxSuccessful()) {

            AppType appType = appKey.getAppType();
            // Profile details are read from the "General" node. A non-2xx status yields null.
            return mdmWebAppDetailsToGreenboxAppDetails(responseEntity.getBody().get("General"), appType);
        } else {
            return null;
        }
    }

    public MdmDeviceInfo getMdmDeviceInfo(AdapterAttributes adapterAttributes, String deviceUdid, Locale locale) {
        ResponseEntity<JsonNode> responseEntity = getDeviceInformation(adapterAttributes, deviceUdid, locale);
        LOGGER.info("Response : response body - {} , deviceudid {}", responseEntity.getBody(), deviceUdid);

        // The body must contain Id.Value; getDeviceInformation has already rejected a non-2xx
        // status or a null body.
        return new MdmDeviceInfo(responseEntity.getBody().get("Id").get("Value").asText());
    }

    private ResponseEntity<JsonNode> getDeviceInformation(AdapterAttributes adapterAttributes, String deviceUdid, Locale locale) {
        HttpRequestData requestData = prepareDeviceInfoRequest(adapterAttributes, deviceUdid, locale);
        ResponseEntity<JsonNode> responseEntity = restHttpClient.executeRequestSync(requestData, JsonNode.class);
        if (responseEntity.getStatusCode().is2xxSuccessful()
                && responseEntity.getBody() != null) {
            return responseEntity;
        } else {
            // The exception reports the search-by-udid URL together with the failing status and
            // body.
            throw new MdmSwitchUserException(getFinalDeviceInfoUrl(typecastMdmAdapterAttributes(adapterAttributes), deviceUdid),
                    responseEntity.getStatusCode(), responseEntity.getBody());
        }
    }

    /**
     * Servers at 8.3 or above search devices by udid through a query; older ones put the udid in
     * the path.
     */
    private HttpRequestData prepareValidDeviceInfoRequest(MdmAdapterAttributes mdmAdapterAttributes, String deviceUdid, Locale locale) {
        if(mdmAdapterAttributes.isMdmVersionEqualOrAboveVersion("8.3")) {
            return prepareDeviceInfoRequest(mdmAdapterAttributes, deviceUdid, locale);
        }
        else {
            return prepareDeviceDetailsForAWLowerThan83(mdmAdapterAttributes, deviceUdid, locale);
        }
    }

    private HttpRequestData prepareDeviceInfoRequest(AdapterAttributes adapterAttributes, String deviceUdid, Locale locale) {
        MdmAdapterAttributes mdmAdapterAttributes = typecastMdmAdapterAttributes(adapterAttributes);
        String finalUrl = getFinalDeviceInfoUrl(mdmAdapterAttributes, deviceUdid);
        // Headers are computed from the bare devices path, without the query string that the URL
        // carries.
        HttpHeaders httpHeaders = getHttpHeaders(mdmAdapterAttributes, locale, "/API/mdm/devices");
        return new HttpRequestData(finalUrl, HttpMethod.GET, httpHeaders, null);
    }

    private HttpRequestData prepareDeviceDetailsForAWLowerThan83(MdmAdapterAttributes mdmAdapterAttributes, String deviceUdid, Locale locale) {

        String deviceIdReplacedUri = getDeviceIdReplacedUri("/API/mdm/devices/udid/{deviceId}", deviceUdid);
        HttpHeaders httpHeaders = getHttpHeaders(mdmAdapterAttributes, locale, deviceIdReplacedUri);
        String finalUrl = constructFinalUrl(mdmAdapterAttributes.getUrl(), deviceIdReplacedUri);

         return new HttpRequestData(finalUrl, HttpMethod.GET, httpHeaders, null);
    }

    private String getFinalDeviceInfoUrl(MdmAdapterAttributes mdmAdapterAttributes, String deviceUdid) {
        String deviceIdReplacedUri = getDeviceIdReplacedUri("/API/mdm/devices?searchby=udid&id={deviceId}", deviceUdid);

        return constructFinalUrl(mdmAdapterAttributes.getUrl(), deviceIdReplacedUri);
    }


    /**
     * Makes two calls: a user search by name, then a device lookup. The user is matched against
     * the device's location group. A failed device lookup throws with the device URL; a failed
     * search or no match throws with the user-search URL.
     */
    public MdmUserInfo getMdmUserInfo(AdapterAttributes adapterAttributes, String userName, Locale locale, String deviceUdid) {

        HttpRequestData requestData = prepareUserInfoRequest(adapterAttributes, userName, locale);
        ResponseEntity<JsonNode> responseEntity = restHttpClient.executeRequestSync(requestData, JsonNode.class);
        LOGGER.debug("Response for user: response body - {} - userName - {}  - deviceudid - {} ", responseEntity.getBody(), userName, deviceUdid);

        if (responseEntity.getStatusCode().is2xxSuccessful() && responseEntity.getBody() != null) {
            ResponseEntity<JsonNode> deviceDetails = getDeviceInformation(adapterAttributes, deviceUdid, locale);
            Optional<MdmUserInfo> userInfo = processResponse(deviceDetails, responseEntity, userName);

            if (userInfo.isPresent()) {
                return userInfo.get();
            }
        }

        // This is also reached after a 2xx search with no matching user, so the exception can
        // carry a success status.
        throw new MdmSwitchUserException(prepareFinalUrlForUserInfo(typecastMdmAdapterAttributes(adapterAttributes), userName),
                responseEntity.getStatusCode(), responseEntity.getBody());
    }

    private HttpRequestData prepareUserInfoRequest(AdapterAttributes adapterAttributes, String userName, Locale locale) {
        MdmAdapterAttributes mdmAdapterAttributes = typecastMdmAdapterAttributes(adapterAttributes);
        String finalUrl = prepareFinalUrlForUserInfo(mdmAdapterAttributes, userName);
        HttpHeaders httpHeaders = getHttpHeaders(mdmAdapterAttributes, locale, "/api/system/users/search");
        return new HttpRequestData(finalUrl, HttpMethod.GET, httpHeaders, null);
    }

    private String prepareFinalUrlForUserInfo(MdmAdapterAttributes mdmAdapterAttributes, String userName) {
        String usernamedReplacedUri = getUserNameReplacedUri("/api/system/users/search?username={userName}", userName);

        return constructFinalUrl(mdmAdapterAttributes.getUrl(), usernamedReplacedUri);
    }


    /**
     * A user matches only when its Group equals the device's LocationGroupId.Name and its UserName
     * equals userName exactly. A match without an Id node gives an empty result.
     */
    private Optional<MdmUserInfo> processResponse(ResponseEntity<JsonNode> deviceDetails, ResponseEntity<JsonNode> userDetails, String userName) {
        MdmUserInfo result = null;
        String group = deviceDetails.getBody().get("LocationGroupId").get("Name").asText();
        Iterable<JsonNode> iterable = () -> userDetails.getBody().get("Users").iterator();

        Optional<JsonNode> currentUserNode =
                StreamSupport.stream(iterable.spliterator(), true)
                        .filter(userNode -> checkForMatch(group, userNode.get("Group").asText())
                                && checkForMatch(userNode.get("UserName").asText(), userName))
                        .findFirst();

        if (currentUserNode.isPresent() && !ObjectUtils.isEmpty(currentUserNode.get().get("Id"))) {
            result = new MdmUserInfo(currentUserNode.get().get("Id").get("Value").asText());
        }

        return Optional.ofNullable(result);
    }

    /**
     * Plain case-sensitive equality; variable1 must be non-null.
     */
    private boolean checkForMatch(String variable1, String variable2) {
        return variable1.equals(variable2);
    }

    /**
     * Reassigns the device's enrollment user with a PATCH, using the version-2 device registration
     * headers.
     */
    public void switchStagingUserToEnrollmentUser(AdapterAttributes adapterAttributes, Locale locale,
                                                  String deviceId, String userId) {
        MdmAdapterAttributes mdmAdapterAttributes = typecastMdmAdapterAttributes(adapterAttributes);
        Map<String, String> keyValuePairs = new HashMap<>();
        keyValuePairs.put("deviceId",deviceId);
        keyValuePairs.put("userId",userId);

        String keysReplacedUri = getKeysReplacedUri("/api/mdm/devices/{deviceId}/enrollmentuser/{userId}", keyValuePairs);

        String finalUrl = constructFinalUrl(mdmAdapterAttributes.getUrl(), keysReplacedUri);


        HttpHeaders httpHeaders = getHttpHeadersForDeviceRegistrationV2(mdmAdapterAttributes, locale, keysReplacedUri);

        HttpRequestData requestData = new HttpRequestData(finalUrl, HttpMethod.PATCH, httpHeaders, null);
        // This call variant keeps the error body, so a failed PATCH passes the server's response
        // body into the exception.
        ResponseEntity<JsonNode> responseEntity = restHttpClient.executeRequestSyncAndGetErrorBody(requestData, JsonNode.class);
        if(responseEntity.getStatusCode().is2xxSuccessful()) {
            LOGGER.info("Change user call made successfully for device id {} and user id {}" , deviceId, userId);
        }
        else {
            LOGGER.error("Change user call failed for device id {} and user id {}." , deviceId, userId);
            // Any non-2xx status fails the switch with an exception instead of returning quietly.
            throw new MdmSwitchUserException(finalUrl, responseEntity.getStatusCode(), responseEntity.getBody());
        }

    }

}
