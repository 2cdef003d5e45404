package com.vmware.endusercatalog.mdm;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.google.common.base.Preconditions;
import com.vmware.endusercatalog.adapters.ResourceAdapter;
import com.vmware.endusercatalog.domain.AdapterAppDetailsWrapper;
import com.vmware.endusercatalog.domain.AdapterAttributes;
import com.vmware.endusercatalog.domain.AdapterType;
import com.vmware.endusercatalog.domain.AppAdditionalInfo;
import com.vmware.endusercatalog.domain.AppDetails;
import com.vmware.endusercatalog.domain.AppEntitlementDetails;
import com.vmware.endusercatalog.domain.AppKey;
import com.vmware.endusercatalog.domain.AppOrdering;
import com.vmware.endusercatalog.domain.AppSubType;
import com.vmware.endusercatalog.domain.AppType;
import com.vmware.endusercatalog.domain.InstallAppDetails;
import com.vmware.endusercatalog.domain.InstallStatus;
import com.vmware.endusercatalog.domain.User;
import com.vmware.endusercatalog.domain.UserAppDetailsWrapper;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.domain.devices.DeviceMgmtDetails;
import com.vmware.endusercatalog.domain.mdm.MdmAdapterAttributes;
import com.vmware.endusercatalog.domain.toggles.FeatureType;
import com.vmware.endusercatalog.utils.JsonUtils;
import com.vmware.endusercatalog.utils.UrlUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import org.springframework.stereotype.Service;
import org.springframework.util.ObjectUtils;

@Service("mdmAdapter")
public class MdmAdapter implements ResourceAdapter {


    private String getAppDetailsUriPart(String templateUri, UserContext userContext, AppKey appKey) {

        // even if subTypeIn appKey is CUSTOMB2B, ultimately we want to get the app details for a PURCHASED app
        AppSubType appSubType;
        if (appKey.getAppSubType() == AppSubType.CUSTOMB2B) {
            appSubType = AppSubType.PURCHASED;
        } else {
            appSubType = appKey.getAppSubType();
        }


        // Fills the deviceId, appId, appType and deviceType placeholders from the user context and
        // key, using the adjusted subtype for appType.
        String deviceIdReplacedUri = getDeviceIdReplacedUri(templateUri, userContext.getDeviceUdid());
        String appIdReplacedUri = getAppIdReplacedUri(deviceIdReplacedUri, appKey.getAdapterAppId());
        String appSubTypeReplacedUri = getAppSubTypeReplacedUri(appIdReplacedUri, appSubType);

        return getDeviceTypeReplacedUri(appSubTypeReplacedUri, userContext.getDeviceType());
    }

    /**
     * Web app details are keyed by app id alone, with no device or subtype placeholders.
     */
    private String getWebAppDetailsUriPart(String templateUri, AppKey appKey) {
        return getAppIdReplacedUri(templateUri, appKey.getAdapterAppId());
    }

    private String getDeviceIdReplacedUri(String templateUri, String deviceUdid) {
        return UrlUtils.replaceUriTemplateParams(templateUri, "deviceId", deviceUdid);
    }

    private String getKeysReplacedUri(String templateUri, Map<String, String> keyValuePairs) {
        return UrlUtils.replaceUriTemplateParams(templateUri, keyValuePairs);
    }

    private String getAppIdReplacedUri(String templateUri, String appId) {
        return UrlUtils.replaceUriTemplateParams(templateUri, "appId", appId);
    }

    private String getAppSubTypeReplacedUri(String templateUri, AppSubType appSubType) {
        return UrlUtils.replaceUriTemplateParams(templateUri, "appType", appSubType.getName());
    }

    private String getDeviceTypeReplacedUri(String templateUri, String deviceType) {
        return UrlUtils.replaceUriTemplateParams(templateUri, "deviceType", deviceType);
    }

    private String getProfileTypeReplacedUri(String templateUri, String deviceType) {
        return UrlUtils.replaceUriTemplateParams(templateUri, "profileType", deviceType);
    }


    private String getEulaContentIdReplacedUri(String templateUri, String eulaContentId) {
        return UrlUtils.replaceUriTemplateParams(templateUri, "eulaContentId", eulaContentId);
    }

    private String getParentGroupIdReplacedUri(String templateUri, String parentGroupId) {
        return UrlUtils.replaceUriTemplateParams(templateUri, "parentGroupId", parentGroupId);
    }

    private String getUserNameReplacedUri(String templateUri, String userName) {
        return UrlUtils.replaceUriTemplateParams(templateUri, "userName", userName);
    }

    public static MdmAdapterAttributes typecastMdmAdapterAttributes(AdapterAttributes adapterAttributes) {
        // Anything other than MdmAdapterAttributes, including null, fails instanceof and throws
        // IllegalArgumentException.
        Preconditions.checkArgument(adapterAttributes instanceof MdmAdapterAttributes, "illegal typecast of adapter attributes");
        return (MdmAdapterAttributes) adapterAttributes;
    }


    /**
     * This method is responsible for converting an MDM app entitlement to a Greenbox app
     */
    private AdapterAppDetailsWrapper mdmToGreenbox(JsonNode entitlement, DeviceMgmtDetails deviceMgmtDetails,
                                                   Set<String> publicTypeApps, UserContext userContext) {

        // "installState" is required, and a missing field throws before any other mapping runs.
        // The app id "Value", "type" and "name" below are required in the same way.
        String awInstallState = entitlement.get("installState").asText();
        InstallStatus installStatus = null;

        installStatus = getInstallStatus(awInstallState, entitlement);
        AppAdditionalInfo appAdditionalInfo = new AppAdditionalInfo();

        appAdditionalInfo.setIconUrl(Optional.ofNullable(entitlement.get("icon")).map(JsonNode::asText).orElse(null));
        // When "categories" is present it must be an array, or the cast throws. Each element is
        // added as text in order.
        Optional.ofNullable((ArrayNode) entitlement.get("categories"))
                .ifPresent(categories -> categories
                        .forEach(category -> appAdditionalInfo.addCategory(category.asText())));
        Optional.ofNullable(entitlement.get("description"))
                .ifPresent(description -> appAdditionalInfo.setDescription(description.asText()));
        Optional.ofNullable(entitlement.get("version"))
                .ifPresent(version -> appAdditionalInfo.setVersion(version.asText()));
        Optional.ofNullable(entitlement.get("versionHash"))
                .ifPresent(versionHash -> appAdditionalInfo.setVersionHash(versionHash.asText()));
        Optional.ofNullable(entitlement.get("packageFamilyName"))
                .ifPresent(packageFamilyName -> appAdditionalInfo.setPackageFamilyName(packageFamilyName.asText()));
        Optional.ofNullable(entitlement.get("size"))
                .ifPresent(size -> appAdditionalInfo.setSize(size.asLong()));
        Optional.ofNullable(entitlement.get("price"))
                .ifPresent(price -> appAdditionalInfo.setPrice(price.asText()));
        Optional.ofNullable(entitlement.get("installMessageType"))
                .ifPresent(installMessage -> appAdditionalInfo.setInstallMessage(installMessage.asText()));

        // Prefer a required VPN dependency among the public apps, else any required VPN dependency
        Optional.ofNullable(entitlement.get("appDependency")).ifPresent(appDependency -> {
            List<JsonNode> appDependencies = JsonUtils.convertFromJsonToCollection(appDependency.toString(), List.class, JsonNode.class);
            // Calling get("AppId") is safe here because checkVpnRequired has already rejected
            // dependencies without AppId or BundleId. findAny may pick any of several matches, not
            // necessarily the first.
            appDependencies.stream().filter(checkVpnRequired()).filter(jsonNode -> publicTypeApps.contains(jsonNode.get("AppId").asText()))
                    .findAny().ifPresent(jsonNode -> {
                                      appAdditionalInfo.setVpnAdapterAppId(jsonNode.get("AppId").asText());
                                      appAdditionalInfo.setVpnAppBundleId(jsonNode.get("BundleId").asText());
                                  }
            );
            // The second pass runs only if the public-app pass set no VPN app id.
            // ObjectUtils.isEmpty treats both null and "" as unset, so it then takes any required
            // VPN dependency, public or not.
            if (ObjectUtils.isEmpty(appAdditionalInfo.getVpnAdapterAppId())) {
                appDependencies.stream().filter(checkVpnRequired()).findAny().ifPresent(jsonNode -> {
                            appAdditionalInfo.setVpnAdapterAppId(jsonNode.get("AppId").asText());
                            appAdditionalInfo.setVpnAppBundleId(jsonNode.get("BundleId").asText());
                        }
                );
            }
        });

        Optional.ofNullable(entitlement.get("bundleId"))
                .ifPresent(bundleId -> appAdditionalInfo.setBundleId(bundleId.asText()));
        //Add deployment type info.
        Optional.ofNullable(entitlement.get("deploymentType"))
                .ifPresent(deploymentType -> appAdditionalInfo.setAutoDeploy("Auto".equals(deploymentType.asText())));

        //Add requireManagement info.
        Optional.ofNullable(entitlement.get("requireManagement"))
                .ifPresent(requireManagement -> {
                    // Management-required is recorded only for devices not enrolled in MDM.
                    // Enrolled devices keep the default even when the entitlement requires
                    // management.
                    if (!deviceMgmtDetails.isDeviceMdmEnrolled()) {
                        appAdditionalInfo.setMgmtRequired(requireManagement.asBoolean());
                    }

                    Optional.ofNullable(entitlement.get("deploymentType"))
                            .ifPresent(deploymentType -> {
                                // Managed auto-deploy is recorded only when management is
                                // required, and it is set whether or not the device is enrolled.
                                if (requireManagement.asBoolean()) {
                                    appAdditionalInfo.setMdmManagedAutoDeployed("Auto".equals(deploymentType.asText()));
                                }
                            });
                });
        //Add webClip url.
        Optional.ofNullable(entitlement.get("webClipUrl"))
                .ifPresent(launchUrl -> {
                    String url = launchUrl.asText();
                    if (!url.toLowerCase().matches("^\\w+://.*")) {
                        url = new StringBuilder("http://").append(url).toString();
                    }
                    appAdditionalInfo.setLaunchUrl(url);
                });
        //Add creator if hub toggle is on.
        if (checkHubUiEnabled().test(userContext)) {
            // The creator is exposed only when the HUB_UI toggle is on for this user. Otherwise it
            // stays unset even if the entitlement carries one.
            Optional.ofNullable(entitlement.get("creator"))
                    .ifPresent(creator -> appAdditionalInfo.setCreator(creator.asText()));
        }


        AppEntitlementDetails entitlementDetails = new AppEntitlementDetails(installStatus);
        UserAppDetailsWrapper userAppDetailsWrapper = new UserAppDetailsWrapper(appAdditionalInfo, entitlementDetails);

        String catalogItemId = entitlement.get("appId").get("Value").asText();
        AppSubType subType = MdmTypeUtils.getAppSubType(entitlement.get("type").asText());
        //Store app approval flow details in appInfo.
        addApprovalFlowDetailsToAdditionalAppDetails(appAdditionalInfo, entitlement);
        // The app type is derived from the subtype, so the key and the ordering name depend on
        // "type" being a recognised value.
        AppOrdering appOrdering = new AppOrdering(
                new AppKey(AdapterType.MDM, catalogItemId, MdmTypeUtils.getAppType(subType), subType),
                entitlement.get("name").asText());

        return new AdapterAppDetailsWrapper(appOrdering, userAppDetailsWrapper);
    }

    //Store app approval flow details in appInfo.
    private void addApprovalFlowDetailsToAdditionalAppDetails(AppAdditionalInfo appAdditionalInfo, JsonNode entitlement) {
        // Each approval field is set only when present, so absent fields keep the defaults of
        // AppAdditionalInfo.
        Optional.ofNullable(entitlement.get("requiresApproval"))
                .ifPresent(requiredApproval -> appAdditionalInfo.setApprovalRequiredForMdmApp(requiredApproval.asBoolean()));
        Optional.ofNullable(entitlement.get("applicationStatusReason"))
                .ifPresent(statusMessage -> appAdditionalInfo.setStatusMessageForMdmApp(statusMessage.asText()));
    }

    /**
     * A dependency counts only when AppDependencyType reads "1" as text, so both numeric 1 and
     * string "1" match. AppId and BundleId must also be present, because the callers dereference
     * both without a check.
     */
    private Predicate<JsonNode> checkVpnRequired() {
        return appDependency -> Objects.nonNull(appDependency.get("AppDependencyType")) &&
                                "1".equals(appDependency.get("AppDependencyType").asText()) &&
                                Objects.nonNull(appDependency.get("AppId")) &&
                                Objects.nonNull(appDependency.get("BundleId"));
    }

    /**
     * This method is responsible for converting an MDM profile to a Greenbox app
     */
    private AdapterAppDetailsWrapper mdmProfileToGreenbox(JsonNode profile, DeviceMgmtDetails deviceMgmtDetails) {

        // Profiles require "installState", a "deviceProfileId" with "Value", and "payloadName".
        // Only description, icon, install message and management are optional.
        String awInstallState = profile.get("installState").asText();
        InstallStatus installStatus = null;

        installStatus = getInstallStatus(awInstallState, profile);
        AppAdditionalInfo appAdditionalInfo = new AppAdditionalInfo();

        appAdditionalInfo.setIconUrl(Optional.ofNullable(profile.get("icon")).map(JsonNode::asText).orElse(null));

        Optional.ofNullable(profile.get("description"))
                .ifPresent(description -> appAdditionalInfo.setDescription(description.asText()));
        Optional.ofNullable(profile.get("installMessageType"))
                .ifPresent(installMessage -> appAdditionalInfo.setInstallMessage(installMessage.asText()));

        Optional.ofNullable(profile.get("requireManagement"))
                .ifPresent(requireManagement -> {
                    // As with apps, management-required is recorded only for devices not enrolled
                    // in MDM.
                    if (!deviceMgmtDetails.isDeviceMdmEnrolled()) {
                        appAdditionalInfo.setMgmtRequired(requireManagement.asBoolean());
                    }
                });

        AppEntitlementDetails entitlementDetails = new AppEntitlementDetails(installStatus);
        UserAppDetailsWrapper userAppDetailsWrapper = new UserAppDetailsWrapper(appAdditionalInfo, entitlementDetails);

        String catalogItemId = profile.get("deviceProfileId").get("Value").asText();
        // The subtype is looked up by the PROFILE name, so every profile maps to the same subtype
        // regardless of the response.
        AppSubType subType = AppSubType.getAppSubType(AppSubType.PROFILE.getName());

        AppOrdering appOrdering = new AppOrdering(
                new AppKey(AdapterType.MDM, catalogItemId, MdmTypeUtils.getAppType(subType), subType),
                profile.get("payloadName").asText());

        return new AdapterAppDetailsWrapper(appOrdering, userAppDetailsWrapper);
    }


    /**
     * Field names are camel case here. A successful install continues through enrollment or
     * install-URL handling, and a failure falls back to the install-type path.
     */
    private Optional<InstallAppDetails> mdmInstallDetailsToGreenboxInstallDetails(JsonNode jsonResponse, AppSubType appSubType) {
        boolean installSuccessful = jsonResponse.get("installSuccessful").asBoolean();
        if (installSuccessful) {
            return createInstallAppDetails().apply(jsonResponse, appSubType);
        }
        return createInstallAppDetailsFromInstallType(jsonResponse);
    }


    /**
     * Profile responses use capitalised keys ("InstallSuccessful", "InstallMessage"), unlike the
     * camel-case app keys. This method always returns a non-empty Optional.
     */
    private Optional<InstallAppDetails> mdmProfileInstallDetailsToGbInstallDetails(JsonNode jsonResponse) {
        boolean installSuccessful = jsonResponse.get("InstallSuccessful").asBoolean();
        if (installSuccessful) {

            // An enrollment redirect takes precedence. When it is present, "InstallMessage" and
            // "PrivacyUrl" must also be present, or asText on null throws.
            if (Objects.nonNull(jsonResponse.get("EnrollmentUrl"))) {
                InstallAppDetails installAppDetails = new InstallAppDetails(InstallStatus.REDIRECT_FOR_ENROLL);
                installAppDetails.setRedirectUrl(jsonResponse.get("EnrollmentUrl").asText());
                installAppDetails.setMessage(jsonResponse.get("InstallMessage").asText());
                installAppDetails.setPrivacyUrl(jsonResponse.get("PrivacyUrl").asText());
                return Optional.of(installAppDetails);
            } else {
                InstallAppDetails installAppDetails = new InstallAppDetails(InstallStatus.PROCESSING);
                installAppDetails.setMessage(jsonResponse.get("InstallMessage").asText());
                return Optional.of(installAppDetails);
            }
        } else {
            String installMessage = jsonResponse.get("InstallMessage").asText();
            // Only this exact message maps to REINSTALL. Any other failure message, including a
            // missing one read as text, maps to NOT_ACTIVATED.
            if ("SomeProfileInstallFailed".equals(installMessage)) {
                InstallAppDetails installAppDetails = new InstallAppDetails(InstallStatus.REINSTALL);
                installAppDetails.setMessage(installMessage);
                return Optional.of(installAppDetails);
            } else {
                InstallAppDetails installAppDetails = new InstallAppDetails(InstallStatus.NOT_ACTIVATED);
                installAppDetails.setMessage(installMessage);
                return Optional.of(installAppDetails);
            }
        }
    }

    private BiFunction<JsonNode, AppSubType, Optional<InstallAppDetails>> createInstallAppDetails() {
        return (jsonResponse, appSubType) -> {
            // "enrollmentUrl" takes precedence over "installUrl" when both are present.
            if (Objects.nonNull(jsonResponse.get("enrollmentUrl"))) {
                return createInstallAppDetForMdmEnrollment().apply(jsonResponse, appSubType);
            } else if (Objects.nonNull(jsonResponse.get("installUrl"))) {
                return createInstallAppDetailsWithInstallUrl(jsonResponse, appSubType);
            } else {
                return createInstallAppDetailsWithInstallUrl(jsonResponse, appSubType);
            }
        };
    }

    /**
     * This method is responsible for converting user details from the MDM server to a Greenbox User
     *
     * @return the Greenbox user
     */
    private User mdmUserDetailsToGreenboxUserDetails(JsonNode jsonResponse) {
        // Every user field is optional and is left unset when absent. "Uuid" becomes the user id
        // and "ExternalId" the external id.
        User.Builder builder = new User.Builder();
        Optional.ofNullable(jsonResponse.get("FirstName"))
                .ifPresent(fnNode -> builder.firstName(fnNode.asText()));
        Optional.ofNullable(jsonResponse.get("LastName"))
                .ifPresent(lnNode -> builder.lastName(lnNode.asText()));
        Optional.ofNullable(jsonResponse.get("UserName"))
                .ifPresent(unNode -> builder.userName(unNode.asText()));
        Optional.ofNullable(jsonResponse.get("Email"))
                .ifPresent(emailNode -> builder.emailAddress(emailNode.asText()));
        Optional.ofNullable(jsonResponse.get("ExternalId"))
                .ifPresent(userIdNode -> builder.externalId(userIdNode.asText()));
        Optional.ofNullable(jsonResponse.get("Uuid"))
                .ifPresent(uuidNode -> builder.id(uuidNode.asText()));
        return builder.build();
    }

    private Predicate<UserContext> checkHubUiEnabled() {
        return userContext -> userContext.isToggleEnabled(FeatureType.HUB_UI);
    }

    /**
     * This method is responsible to transform app details from MDM server to Greenbox server app detail object
     */
    private AppDetails mdmAppDetailsToGreenboxAppDetails(JsonNode jsonResponse, AppKey appKey, UserContext userContext) {
        //Retrieve name
        String name = jsonResponse.get("Name").asText();

        //Retrieve subtype
        AppSubType subType = getAppSubTypeFromReponseIfApplicable(jsonResponse, appKey);
        //Retrieve description
        String description = formatDescriptionToHtml(jsonResponse.get("Description").asText());
        //Retrieve installState
        String installStatus = jsonResponse.get("InstallState").asText();

        // At most 10 screenshots are kept, in response order. "Screenshots" must be present and
        // must be an array, or the loop or the cast throws.
        ArrayList<String> screenshotUrls = new ArrayList<>();
        ArrayNode screenshots = (ArrayNode) jsonResponse.get("Screenshots");
        for (JsonNode screenshot : screenshots) {
            if (screenshotUrls.size() >= 10) {
                break;
            }
            screenshotUrls.add(screenshot.asText());
        }
        AppDetails.Builder appDetailsBuilder = new AppDetails.Builder()
                .setName(name)
                .setType(MdmTypeUtils.getAppType(subType))
                .setSubType(subType)
                .setDescription(description)
                .setScreenshots(screenshotUrls)
                .setInstallStatus(getInstallStatus(installStatus, jsonResponse));
        addSupportDetails(userContext, jsonResponse, appDetailsBuilder);
        addApprovalFlowDetails(jsonResponse, appDetailsBuilder);
        JsonNode version = jsonResponse.get("Version");
        if (version != null) {
            appDetailsBuilder.setVersion(version.asText());
        }
        JsonNode price = jsonResponse.get("Price");
        if (price != null) {
            appDetailsBuilder.setPrice(price.asText());
        }

        // Set the size of the App
        JsonNode size = jsonResponse.get("Size");
        // "Size" is required. A non-numeric value reads as 0.
        appDetailsBuilder.setSize(size.asLong());
        ArrayNode reviews = (ArrayNode) jsonResponse.get("Reviews");
        if (reviews != null) {
            // This is the mean rating, rounded half up. For example, ratings 4, 5 and 5 give 14 /
            // 3 = 4.67, so the rating is 5. An empty array gives 0f / 0 = NaN, and Math.round(NaN)
            // is 0. A review without "Rating" throws.
            float sum = 0;
            int count = 0;
            for (JsonNode userReview : reviews) {
                count += 1;
                sum += userReview.get("Rating").asInt();
            }
            appDetailsBuilder.setRating(Math.round(sum / count));
        }

        JsonNode versionHash = jsonResponse.get("VersionHash");
        // ObjectUtils.isEmpty treats a JsonNode as empty only when it is null. A missing field is
        // skipped, but a JSON null would still be set as the text "null".
        if (!ObjectUtils.isEmpty(versionHash)) {
            appDetailsBuilder.setVersionHash(versionHash.asText());
        }
        JsonNode packageFamilyName = jsonResponse.get("PackageFamilyName");
        if (!ObjectUtils.isEmpty(packageFamilyName)) {
            appDetailsBuilder.setPackageFamilyName(packageFamilyName.asText());
        }
        return appDetailsBuilder.build();
    }

    //Store app approval flow details in the app details.
    private void addApprovalFlowDetails(JsonNode jsonResponse, AppDetails.Builder appDetailsBuilder) {
        Optional.ofNullable(jsonResponse.get("RequiresApproval"))
                .ifPresent(requiresApproval -> appDetailsBuilder.setRequiresApproval(requiresApproval.asBoolean()));
        Optional.ofNullable(jsonResponse.get("ApplicationStatusReason"))
                .ifPresent(appStateReason -> appDetailsBuilder.setAppStatusReason(appStateReason.asText()));
    }

    private void addSupportDetails(UserContext userContext, JsonNode jsonResponse, AppDetails.Builder appDetailsBuilder) {
        if (checkHubUiEnabled().test(userContext)) {
            // Support details are filled only under the HUB_UI toggle. A missing "Support" object
            // or field leaves that value null, and both setters are still called.
            String supportEmail = Optional.ofNullable(jsonResponse.get("Support"))
                    .map(support -> support.get("Email"))
                    .map(JsonNode::asText).orElse(null);
            String supportPhone = Optional.ofNullable(jsonResponse.get("Support"))
                    .map(support -> support.get("Phone"))
                    .map(JsonNode::asText).orElse(null);
            appDetailsBuilder
                    .setSupportEmail(supportEmail)
                    .setSupportPhone(supportPhone);
        }
    }

    /**
     * A CUSTOMB2B key keeps its subtype here even though the details request was built with
     * PURCHASED (see getAppDetailsUriPart), so the result still reports CUSTOMB2B. For any other
     * key the subtype comes from the response "Type", which must be present.
     */
    private AppSubType getAppSubTypeFromReponseIfApplicable(JsonNode jsonResponse, AppKey appKey) {
        return appKey.getAppSubType() == AppSubType.CUSTOMB2B ? AppSubType.CUSTOMB2B :
                AppSubType.getAppSubType(jsonResponse.get("Type").asText());
    }

    /**
     * This method is responsible to transform web app details from MDM server to Greenbox server app detail object
     */
    private AppDetails mdmWebAppDetailsToGreenboxAppDetails(JsonNode jsonResponse, AppType appType) {
        // Name and description are optional. The subtype is always MDMWEB, whatever type is passed
        // in.
        AppDetails.Builder builder = new AppDetails.Builder();

        Optional.ofNullable(jsonResponse.get("Name"))
                .ifPresent(nNode -> builder.setName(nNode.asText()));

        Optional.ofNullable(jsonResponse.get("Description"))
                .ifPresent(descNode -> builder.setDescription(descNode.asText()));

        builder.setType(appType);
        builder.setSubType(AppSubType.MDMWEB);

        return builder.build();
    }



}
