/*
 * Registers a device with the MDM server through a fixed two-stage pipeline over one per-request
 * RegistrationReqDetailsHolder. The first stage is a chain of Consumers. It validates the input,
 * fetches the device's management status, authenticates against Workspace and/or MDM, and may
 * switch a DEP staging user. It may also rewrite the request's group ids, or abort with a
 * direct-enrollment exception. The second stage is a chain of Functions: it calls MDM
 * registration, clears the user's cached entitlements, and saves user context preferences for
 * multi org group setups. Later steps read holder fields that earlier steps set, so the chain
 * order must be kept. The class also looks up registration details, unregisters devices (clearing
 * cached entitlements and events) and lists child groups.
 */
package com.vmware.endusercatalog.api.service.impl;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.vmware.endusercatalog.adapters.ResourceAdapter;
import com.vmware.endusercatalog.api.service.EntitlementsCacheService;
import com.vmware.endusercatalog.api.service.EventService;
import com.vmware.endusercatalog.api.service.RegistrationService;
import com.vmware.endusercatalog.api.web.AccessTokenNotFoundException;
import com.vmware.endusercatalog.api.web.DirectEnrollmentUrlException;
import com.vmware.endusercatalog.api.web.InvalidUserAgentException;
import com.vmware.endusercatalog.auth.AuthContext;
import com.vmware.endusercatalog.auth.AuthenticationService;
import com.vmware.endusercatalog.auth.UnauthorizedAccessException;
import com.vmware.endusercatalog.auth.UserDetails;
import com.vmware.endusercatalog.domain.ChildGroupDetails;
import com.vmware.endusercatalog.domain.DeviceType;
import com.vmware.endusercatalog.domain.MdmUserMode;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.domain.UserContextSettings;
import com.vmware.endusercatalog.domain.devices.DeviceMgmtDetails;
import com.vmware.endusercatalog.domain.devices.DevicePlatformDetails;
import com.vmware.endusercatalog.domain.devices.DevicePlatformType;
import com.vmware.endusercatalog.domain.devices.DeviceRegisterConfirmationDetails;
import com.vmware.endusercatalog.domain.devices.DeviceRegisterDetails;
import com.vmware.endusercatalog.domain.devices.DeviceRegistrationDetails;
import com.vmware.endusercatalog.domain.devices.DeviceRegistrationInfo;
import com.vmware.endusercatalog.domain.devices.MdmDeviceDetails;
import com.vmware.endusercatalog.domain.mdm.DirectEnrollmentSettings;
import com.vmware.endusercatalog.domain.mdm.MdmAdapterAttributes;
import com.vmware.endusercatalog.domain.mdm.MdmEnrollmentInitiationDetails;
import com.vmware.endusercatalog.domain.toggles.FeatureType;
import com.vmware.endusercatalog.domain.workspace.WorkspaceAdapterAttributes;
import com.vmware.endusercatalog.mdm.DeviceBlacklistedException;
import com.vmware.endusercatalog.repositories.CatalogRepository;
import com.vmware.endusercatalog.repositories.TenantAdapters;
import com.vmware.endusercatalog.toggles.TogglesService;
import com.vmware.endusercatalog.utils.UniqueIdCreator;
import com.vmware.endusercatalog.utils.UserAgentResolver;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * A Service that interacts with Mobile Device Management (MDM) servers for registration operations.
 */
@Service
public class RegistrationServiceImpl implements RegistrationService {

    @SuppressFBWarnings(justification = "generated code")
    private static final Logger LOGGER = LoggerFactory.getLogger(RegistrationServiceImpl.class);
    /**
     * Platform types for which validateDevicePlatformDetails requires a device model identifier;
     * membership is checked on the exact DevicePlatformType, not on its DeviceType.
     */
    private static final Set<DevicePlatformType> APPLE_PLATFORMS =
            EnumSet.of(DevicePlatformType.APPLE, DevicePlatformType.APPLEOSX, DevicePlatformType.APPLETV);
    private static final String TENANT_ADAPTERS_IS_NULL = "Tenant adapters is null.";
    private static final String USER_AGENT_IS_NULL = "User-Agent is null.";
    /**
     * Keys of the map built by getDirectEnrollmentMap and carried by DirectEnrollmentUrlException;
     * the three values come from the enrollment initiation details and the direct enrollment
     * settings.
     */
    private static final String MDM_ENROLLMENT_URL_KEY = "mdmEnrollmentUrl";
    private static final String ANDROID_ENROLLMENT_TARGETMODE_KEY = "androidEnrollmentTargetMode";
    private static final String ENROLLMENT_ORGANIZATION_GROUPCODE_KEY = "enrollmentOrganizationGroupCode";
    /**
     * Null value passed as the third DeviceRegisterDetails constructor argument when a
     * container-managed device is kept in its registered child group, next to that group id in the
     * second position.
     */
    private static final String NO_PARENT_GROUP_ID = null;

    /**
     * Every MDM server call in this class goes through this adapter: device status, registration,
     * group lookups, the DEP user switch, direct enrollment and unregistration.
     */
    @Autowired
    @Qualifier("mdmAdapter")
    private ResourceAdapter mdmAdapter;

    /**
     * Used by authenticate when Workspace is configured, and by validateAccessToken to read the
     * user name from a token when the tenant is not in MDM-only mode.
     */
    @Autowired
    @Qualifier("wsAuthService")
    private AuthenticationService wsAuthenticationService;

    /**
     * Used to fetch MDM user details, and by validateAccessToken when the tenant is in MDM-only
     * mode.
     */
    @Autowired
    @Qualifier("mdmAuthService")
    private AuthenticationService mdmAuthenticationService;

    /**
     * Per-tenant feature flags: the DEP and USE_AW_USER_NAME_FOR_DEVICE_REG checks read single
     * features, while registration and unregistration pass the tenant's whole toggle set to the
     * adapter.
     */
    @Autowired
    private TogglesService togglesService;

    /**
     * Cleared by cache id after a successful registration, and by UserContext after
     * unregistration.
     */
    @Autowired
    private EntitlementsCacheService entitlementsCacheService;

    @Autowired
    private EventService eventService;

    /**
     * Written only when the MDM attributes report a multi org group setup; no other path here
     * stores anything.
     */
    @Autowired
    private CatalogRepository catalogRepository;


    /**
     * First step of the registration chain. It rejects bad input, fetches the device's management
     * details from MDM and stores them in the holder. The later steps
     * handleMdmEnrolledDevicesIfNeeded, handleDirectEnrollmentIfNeeded and
     * isContainerManagedDevice read those details without a null check. A blocked device throws
     * here, before any authentication or registration call.
     */
    private final Consumer<RegistrationReqDetailsHolder> validateAndGetDeviceMgmDetails =
            registrationReqDetailsHolder -> {

                // Null register details or a null user agent fail with IllegalArgumentException
                // through Preconditions.
                Preconditions.checkArgument(Objects.nonNull(registrationReqDetailsHolder.getDeviceRegisterDetails()),
                        "Device registration details is null.");
                Preconditions.checkArgument(Objects.nonNull(registrationReqDetailsHolder.getUserAgent()), "User agent is null.");

                // Requires a present access token (AccessTokenNotFoundException otherwise), so
                // authenticate always finds a token when called from this chain.
                validateRegistrationParameters(registrationReqDetailsHolder.getTenantAdapters(),
                        registrationReqDetailsHolder.getAccessTokenOptional(),
                        registrationReqDetailsHolder.getUserAgent());

                // Model identifier and OEM info checks apply only to user agents that pass
                // isGarnet22AndAbove; older agents skip them.
                if (UserAgentResolver.isGarnet22AndAbove(registrationReqDetailsHolder.getUserAgent())) {
                    validateDevicePlatformDetails(registrationReqDetailsHolder.getDeviceRegisterDetails().getDevicePlatformDetails());
                }

                // Platform details are dereferenced without a check, so a null
                // DevicePlatformDetails fails here with a NullPointerException.
                String deviceUdid = registrationReqDetailsHolder.getDeviceRegisterDetails().getDevicePlatformDetails().getDeviceUdid();
                MdmAdapterAttributes mdmAdapterAttributes =
                        registrationReqDetailsHolder.getTenantAdapters().getAttributes(MdmAdapterAttributes.class);
                DeviceMgmtDetails deviceMgmtDetails =
                        getDeviceMgmtDetails(mdmAdapterAttributes, deviceUdid, registrationReqDetailsHolder.getLocale());
                registrationReqDetailsHolder.setDeviceMgmtDetails(deviceMgmtDetails);
                // Throws DeviceBlacklistedException for a blocked device, which ends the chain
                // after the details were stored but before authentication.
                checkDeviceStatusAndThrowExcp(deviceUdid, deviceMgmtDetails);
            };

    /**
     * First step of the second chain. It registers through the adapter with the
     * DeviceRegisterDetails as possibly replaced by the first chain, the enrollment user name, the
     * tenant toggles, the user agent and the locale. It pairs the holder with MDM's confirmation,
     * so the later steps keep the request data.
     */
    private final Function<RegistrationReqDetailsHolder, Pair<RegistrationReqDetailsHolder, DeviceRegisterConfirmationDetails>> registerDevice =
            registrationReqDetailsHolder -> {
                MdmAdapterAttributes mdmAdapterAttributes =
                        registrationReqDetailsHolder.getTenantAdapters().getAttributes(MdmAdapterAttributes.class);

                return Pair.of(registrationReqDetailsHolder, mdmAdapter.registerContainerDevice(mdmAdapterAttributes,
                        registrationReqDetailsHolder.getDeviceRegisterDetails(),
                        getEnrollmentUserNameWithAwDomainIfNeeded(registrationReqDetailsHolder),
                        togglesService.getToggles(registrationReqDetailsHolder.getTenantAdapters().getTenantId()),
                        registrationReqDetailsHolder.getUserAgent(), registrationReqDetailsHolder.getLocale()));
            };

    /**
     * Removes the cached entitlements keyed by tenant, external user id, device udid and device
     * type name, so the next entitlement read reflects the new registration. The external id comes
     * from the Workspace user when one was set, otherwise from the MDM user. The pair is returned
     * unchanged for saveUserContextPref.
     */
    private Pair<RegistrationReqDetailsHolder, DeviceRegisterConfirmationDetails> clearCache(
            final Pair<RegistrationReqDetailsHolder, DeviceRegisterConfirmationDetails> requestResponsePair) {
        RegistrationReqDetailsHolder registrationReqDetailsHolder = requestResponsePair.getLeft();
        String deviceUdid = registrationReqDetailsHolder.getDeviceRegisterDetails().getDevicePlatformDetails().getDeviceUdid();
        String deviceType = registrationReqDetailsHolder.getDeviceRegisterDetails().getDevicePlatformDetails().getDevicePlatformType().getDeviceType().getName();
        String cacheUserId = UniqueIdCreator.createCacheId(
                registrationReqDetailsHolder.getTenantAdapters().getTenantId(), getExternalUserId(registrationReqDetailsHolder), deviceUdid, deviceType);

        LOGGER.info("Clearing entitlements cache for user {} with cacheUserId {}", getUserName(registrationReqDetailsHolder), cacheUserId);

        entitlementsCacheService.removeCachedEntitlements(cacheUserId);

        return requestResponsePair;
    }

    /**
     * Last step of registration: persists user context preferences, then unwraps the pair so
     * registerContainerDevice returns only MDM's confirmation. The user name passed is the
     * Workspace user's when Workspace details exist, otherwise the MDM user's.
     */
    private DeviceRegisterConfirmationDetails saveUserContextPref(
            final Pair<RegistrationReqDetailsHolder, DeviceRegisterConfirmationDetails> requestResponsePair) {
        MdmAdapterAttributes mdmAdapterAttributes =
                requestResponsePair.getLeft().getTenantAdapters().getAttributes(MdmAdapterAttributes.class);

        saveUserContextPref(mdmAdapterAttributes, requestResponsePair.getLeft().getTenantAdapters(),
                requestResponsePair.getLeft().getDeviceRegisterDetails(), getUserName(requestResponsePair.getLeft()));

        return requestResponsePair.getRight();
    }

    private String getUserName(RegistrationReqDetailsHolder registrationReqDetailsHolder) {
        return getUserDetails(registrationReqDetailsHolder).getUserName();
    }

    private String getExternalUserId(RegistrationReqDetailsHolder registrationReqDetailsHolder) {
        return getUserDetails(registrationReqDetailsHolder).getExternalUserId();
    }

    /**
     * Workspace details take precedence; MDM details are used only when no Workspace details were
     * stored. The result is null when neither is set, which authenticate turns into
     * UnauthorizedAccessException.
     */
    private UserDetails getUserDetails(RegistrationReqDetailsHolder registrationReqDetailsHolder) {
        return Optional.ofNullable(registrationReqDetailsHolder.getWsUserDetails())
                .orElseGet(registrationReqDetailsHolder::getMdmUserDetails);
    }

    /**
     * Builds the AuthContext from tenant, user agent, device udid, device type name, base URL and
     * token. Each configured backend must return user details, or IllegalArgumentException is
     * thrown. A tenant with neither backend configured ends in UnauthorizedAccessException,
     * because no details get set. The context is stored only after these checks pass, and
     * initializeWithAdditionalRegDetails reuses it.
     */
    private void authenticate(RegistrationReqDetailsHolder registrationReqDetailsHolder) {
        String tenantId = registrationReqDetailsHolder.getTenantAdapters().getTenantId();
        String deviceUdid = registrationReqDetailsHolder.getDeviceRegisterDetails().getDevicePlatformDetails().getDeviceUdid();
        String deviceType =
                registrationReqDetailsHolder.getDeviceRegisterDetails().getDevicePlatformDetails().getDevicePlatformType().getDeviceType().getName();

        AuthContext.Builder authContextBuilder = new AuthContext.Builder()
                .withTenantCode(tenantId).withUserAgent(registrationReqDetailsHolder.getUserAgent())
                .withDeviceId(deviceUdid).withDeviceType(deviceType).withBaseUrl(registrationReqDetailsHolder.getBaseUrl());

        // An absent token throws UnauthorizedAccessException; inside registerContainerDevice this
        // cannot happen, because validation already required a token.
        AuthContext authContext = registrationReqDetailsHolder.getAccessTokenOptional()
                .map(accessToken -> authContextBuilder.withAuthorizationToken(accessToken).build())
                .orElseThrow(() -> new UnauthorizedAccessException());

        if (registrationReqDetailsHolder.getTenantAdapters().isWorkspaceConfigured()) {
            UserDetails wsUserDetails = getWsUserDetailsOptional(authContext, registrationReqDetailsHolder.getTenantAdapters())
                    .orElseThrow(() -> new IllegalArgumentException("AuthContext is invalid as Workspace is configured but WS user details could not be retrieved."));
            registrationReqDetailsHolder.setWsUserDetails(wsUserDetails);
        }

        if (registrationReqDetailsHolder.getTenantAdapters().isMdmConfigured()) {
            UserDetails mdmUserDetails = getMdmUserDetailsOptional(authContext, registrationReqDetailsHolder.getTenantAdapters())
                    .orElseThrow(() -> new IllegalArgumentException("AuthContext is invalid as MDM is configured but MDM user details could not be retrieved."));
            registrationReqDetailsHolder.setMdmUserDetails(mdmUserDetails);
        }

        if (Objects.isNull(getUserDetails(registrationReqDetailsHolder))) {
            throw new UnauthorizedAccessException();
        }

        registrationReqDetailsHolder.setAuthContext(authContext);
    }

    /**
     * Queries MDM authentication again with the stored AuthContext, whether or not MDM is
     * configured. A result overwrites mdmUserDetails and an empty result keeps what authenticate
     * set, so MDM details can exist even when isMdmConfigured is false.
     */
    private void initializeWithAdditionalRegDetails(RegistrationReqDetailsHolder registrationReqDetailsHolder) {
        getMdmUserDetailsOptional(registrationReqDetailsHolder.getAuthContext(), registrationReqDetailsHolder.getTenantAdapters())
                .ifPresent(registrationReqDetailsHolder::setMdmUserDetails);
    }

    /**
     * When every DEP switch-user condition holds, switches the device's staging user on MDM to the
     * Workspace user. The Workspace details dereferenced here are non-null, because
     * isWsUserWithExternalId is one of the conditions.
     */
    private void switchUserIfDep(RegistrationReqDetailsHolder registrationReqDetailsHolder) {
        if (checkDepSwitchUserNeeded().test(registrationReqDetailsHolder)) {
            MdmAdapterAttributes mdmAdapterAttributes =
                    registrationReqDetailsHolder.getTenantAdapters().getAttributes(MdmAdapterAttributes.class);
            executeDepFlow(mdmAdapterAttributes, registrationReqDetailsHolder.getDeviceRegisterDetails().getDevicePlatformDetails().getDeviceUdid(),
                    registrationReqDetailsHolder.getWsUserDetails().getUserName(), registrationReqDetailsHolder.locale);
        }
    }

    private String getEnrollmentUserNameWithAwDomainIfNeeded(
            RegistrationReqDetailsHolder registrationReqDetailsHolder) {
        MdmAdapterAttributes mdmAdapterAttributes =
                registrationReqDetailsHolder.getTenantAdapters().getAttributes(MdmAdapterAttributes.class);
        UserDetails userDetails = getUserDetails(registrationReqDetailsHolder);
        String parentGroupId = registrationReqDetailsHolder.getDeviceRegisterDetails().getParentGroupId();
        String enrollmentUserName = userDetails.getUserName();
        LOGGER.info("getEnrollmentUserNameWithAwDomainIfNeeded: idm userName is {}", enrollmentUserName);
        if (isUseAWUserNameForDeviceRegistrationEnabled(registrationReqDetailsHolder) && Objects.nonNull(registrationReqDetailsHolder.getMdmUserDetails())) {
            String mdmUserName = registrationReqDetailsHolder.getMdmUserDetails().getUserName();
            LOGGER.info("getEnrollmentUserNameWithAwDomainIfNeeded: mdmUserName is {}", mdmUserName);
            if (StringUtils.hasText(mdmUserName)) {
                enrollmentUserName = mdmUserName;
            }
        }
        String directoryName = userDetails.getDirectoryName();
        LOGGER.info("getEnrollmentUserNameWithAwDomainIfNeeded: directoryName is {}", directoryName);
        String airwatchDomain = mdmAdapterAttributes.getAirwatchDomainName(userDetails.getDomainName(), directoryName, parentGroupId);
        LOGGER.info("getEnrollmentUserNameWithAwDomainIfNeeded: airwatchDomain is {}", airwatchDomain);
        if (StringUtils.hasText(airwatchDomain)) {
            // Only picks the label and value for the log line (directory when non-blank, else
            // domain); it does not change the returned name.
            Pair<String, String> domainOrDirectoryPrefixAndValuePair = StringUtils.hasText(directoryName) ?
                    Pair.of("directory", directoryName) : Pair.of("domain", userDetails.getDomainName());

            LOGGER.info("Airwatch domain {} found for idm {} {} with group id {} for user {}",
                    airwatchDomain, domainOrDirectoryPrefixAndValuePair.getLeft(),
                    domainOrDirectoryPrefixAndValuePair.getRight(), parentGroupId, enrollmentUserName);
            // The Java literal "\\" is a single backslash, so exactly one separator goes between
            // domain and user name.
            enrollmentUserName = new StringBuilder(airwatchDomain).append("\\").append(enrollmentUserName).toString();
        }
        return enrollmentUserName;
    }

    /**
     * For a device already MDM-enrolled, fetches its MDM device record and resolves the group of
     * its location. The register details are then rebuilt: app group and platform details are
     * copied, null goes in the second position and the MDM group id in the third. Registration
     * therefore follows the group MDM already holds rather than the request's ids. If MDM returns
     * no device details, the request's details stay unchanged.
     */
    private void handleMdmEnrolledDevicesIfNeeded(RegistrationReqDetailsHolder registrationReqDetailsHolder) {

        boolean isDeviceMdmEnrolled = registrationReqDetailsHolder.getDeviceMgmtDetails().isDeviceMdmEnrolled();
        LOGGER.info("Device udid: {} isMDMEnrolled: {}", registrationReqDetailsHolder.getDeviceRegisterDetails().getDevicePlatformDetails()
                .getDeviceUdid(), isDeviceMdmEnrolled);
        if (isDeviceMdmEnrolled) {
            MdmAdapterAttributes mdmAdapterAttributes = registrationReqDetailsHolder.getTenantAdapters().getAttributes(MdmAdapterAttributes.class);

            Optional<MdmDeviceDetails> mdmDeviceDetailsOptional = mdmAdapter.getMdmDeviceDetails(mdmAdapterAttributes,
                    registrationReqDetailsHolder.getDeviceRegisterDetails().getDevicePlatformDetails().getDeviceUdid(), registrationReqDetailsHolder.getLocale());

            mdmDeviceDetailsOptional.ifPresent(mdmDeviceDetails -> {
                String mdmGroupId = mdmAdapter.getGroupId(mdmAdapterAttributes, mdmDeviceDetails.getLocationGroupId(), registrationReqDetailsHolder.getLocale());
                DeviceRegisterDetails deviceRegisterDetails =
                        new DeviceRegisterDetails(registrationReqDetailsHolder.getDeviceRegisterDetails().getAppGroup(), null, mdmGroupId,
                                registrationReqDetailsHolder.getDeviceRegisterDetails().getDevicePlatformDetails());

                registrationReqDetailsHolder.setDeviceRegisterDetails(deviceRegisterDetails);
            });
        }
    }

    /**
     * Uses the preferred user details, which authenticate has ensured are non-null. When direct
     * enrollment applies, doDirectEnrollment either throws DirectEnrollmentUrlException, ending
     * registration, or returns so the chain continues.
     */
    private void handleDirectEnrollmentIfNeeded(RegistrationReqDetailsHolder registrationReqDetailsHolder) {
        UserDetails userDetails = getUserDetails(registrationReqDetailsHolder);

        if (isDirectEnrollmentNeeded(registrationReqDetailsHolder.getUserAgent(), registrationReqDetailsHolder.getTenantAdapters(),
                registrationReqDetailsHolder.getDeviceMgmtDetails(), userDetails)) {
            MdmAdapterAttributes mdmAdapterAttributes =
                    registrationReqDetailsHolder.getTenantAdapters().getAttributes(MdmAdapterAttributes.class);
            doDirectEnrollment(mdmAdapterAttributes, userDetails, registrationReqDetailsHolder.getDeviceRegisterDetails(),
                    registrationReqDetailsHolder.getLocale());
        }
    }

    /**
     * For a container-managed device, resolves the group the device is registered in on MDM. If
     * the MDM user has no auth error, a group id and a user name, and that group differs from the
     * user's own group and is one of the user's child groups, the details are rebuilt with the
     * registered group and no parent. In every other case the details stay as they were. Example:
     * user group "G1", device in child "G1-A" gives "G1-A"; device in unrelated "G2" is left
     * alone.
     */
    private void handleContainerDeviceEnrollmentIfNeeded(RegistrationReqDetailsHolder registrationReqDetailsHolder) {

        if (isContainerManagedDevice(registrationReqDetailsHolder)) {
            DevicePlatformDetails devicePlatformDetails = registrationReqDetailsHolder.getDeviceRegisterDetails().getDevicePlatformDetails();
            MdmAdapterAttributes mdmAdapterAttributes =
                    registrationReqDetailsHolder.getTenantAdapters().getAttributes(MdmAdapterAttributes.class);
            Optional<MdmDeviceDetails> mdmDeviceDetailsOptional = mdmAdapter.getMdmDeviceDetails(mdmAdapterAttributes,
                    devicePlatformDetails.getDeviceUdid(), registrationReqDetailsHolder.getLocale());

            mdmDeviceDetailsOptional.ifPresent(mdmDeviceDetails -> {
                String registeredGroupId = mdmAdapter.getGroupId(mdmAdapterAttributes, mdmDeviceDetails.getLocationGroupId(), registrationReqDetailsHolder.getLocale());

                // The presence check runs first and short-circuits, so getMdmUserDetails() is
                // non-null with a group id before the comparison.
                if (areMdmGroupIdAndUserNameBothPresent(registrationReqDetailsHolder) && !registeredGroupId.equals(registrationReqDetailsHolder.getMdmUserDetails().getGroupId())) {
                    if (isEnrolledToChildGroup(mdmAdapterAttributes, registrationReqDetailsHolder, registeredGroupId)) {
                        DeviceRegisterDetails deviceRegisterDetails =
                                new DeviceRegisterDetails(registrationReqDetailsHolder.getDeviceRegisterDetails().getAppGroup(), registeredGroupId, NO_PARENT_GROUP_ID, devicePlatformDetails);

                        registrationReqDetailsHolder.setDeviceRegisterDetails(deviceRegisterDetails);
                    }
                }
            });
        }
    }

    private boolean isContainerManagedDevice(RegistrationReqDetailsHolder registrationReqDetailsHolder) {
        return registrationReqDetailsHolder.getDeviceMgmtDetails().isContainerManaged(registrationReqDetailsHolder.getDeviceMgmtDetails().getDeviceMgmtType());
    }

    /**
     * Asks MDM for the child groups available under the user's MDM group for that user name, and
     * returns true only if one has exactly the registered group id; an empty list yields false.
     */
    private boolean isEnrolledToChildGroup(MdmAdapterAttributes mdmAdapterAttributes,
            RegistrationReqDetailsHolder registrationReqDetailsHolder, String registeredMdmGroupId) {
        List<ChildGroupDetails> childGroupDetailsList = mdmAdapter.getChildGroupsForDeviceReg(mdmAdapterAttributes,
                Optional.of(registrationReqDetailsHolder.getMdmUserDetails().getGroupId()), registrationReqDetailsHolder.getMdmUserDetails().getUserName(),
                registrationReqDetailsHolder.getLocale());

        Optional<ChildGroupDetails> childGroupDetail =
                childGroupDetailsList.stream().filter(childGrpDetail -> childGrpDetail.getGroupId().equals(registeredMdmGroupId)).findAny();

        return childGroupDetail.isPresent();
    }

    private boolean areMdmGroupIdAndUserNameBothPresent(RegistrationReqDetailsHolder registrationReqDetailsHolder) {
        // isNoMdmAuthError is evaluated first, so the group id and user name getters never run on
        // null MDM details.
        return isNoMdmAuthError(registrationReqDetailsHolder) && StringUtils.hasText(registrationReqDetailsHolder.getMdmUserDetails().getGroupId())
                && StringUtils.hasText(registrationReqDetailsHolder.getMdmUserDetails().getUserName());
    }

    /**
     * Runs the first chain for its side effects on the holder, then the second for the result. Any
     * step may throw and stop everything before MDM registration, including blocked devices,
     * failed authentication, validation errors and direct enrollment. A tenant with direct
     * enrollment enabled for this user ends with DirectEnrollmentUrlException instead of a return
     * value.
     */
    @Override
    public DeviceRegisterConfirmationDetails registerContainerDevice(TenantAdapters tenantAdapters,
            DeviceRegisterDetails deviceRegisterDetails,
            Optional<String> accessTokenOptional, String baseUrl, String userAgent, Locale locale) {
        RegistrationReqDetailsHolder registrationReqDetailsHolder
                = new RegistrationReqDetailsHolder(tenantAdapters, deviceRegisterDetails, accessTokenOptional, baseUrl,
                userAgent, locale);

        validateAndGetDeviceMgmDetails.andThen(this::authenticate).andThen(this::initializeWithAdditionalRegDetails)
                .andThen(this::switchUserIfDep).andThen(this::handleMdmEnrolledDevicesIfNeeded).andThen(this::handleDirectEnrollmentIfNeeded)
                .andThen(this::handleContainerDeviceEnrollmentIfNeeded).accept(registrationReqDetailsHolder);

        // Reached only if every step of the first chain returned normally; the cache is cleared
        // and preferences are saved only after MDM registration returned.
        return registerDevice.andThen(this::clearCache).andThen(this::saveUserContextPref).apply(registrationReqDetailsHolder);
    }

    // DEP APIs for switch user
    private Predicate<RegistrationReqDetailsHolder> checkDepSwitchUserNeeded() {
        // Guava's Predicates.and tests the conditions in order and stops at the first false. The
        // cheap user agent and device checks therefore run before the toggle lookup and before the
        // preconditions that dereference user details.
        return registrationReqDetailsHolder -> Predicates.and(this::isGarnet30AndAbove, this::isAppleDevice, this::isSwitchUserEnabled,
                this::isDepFlowSupportedByMdm, this::isSwitchUserPreConditionsMet).test(registrationReqDetailsHolder);
    }

    private boolean isDepFlowSupportedByMdm(RegistrationReqDetailsHolder registrationReqDetailsHolder) {
        TenantAdapters tenantAdapters = registrationReqDetailsHolder.getTenantAdapters();
        MdmAdapterAttributes mdmAdapterAttributes = tenantAdapters.getAttributes(MdmAdapterAttributes.class);
        return mdmAdapterAttributes.isDepSupported();
    }

    private boolean isGarnet30AndAbove(RegistrationReqDetailsHolder registrationReqDetailsHolder) {
        return UserAgentResolver.isGarnet30AndAbove(registrationReqDetailsHolder.getUserAgent());
    }

    private boolean isSwitchUserPreConditionsMet(RegistrationReqDetailsHolder registrationReqDetailsHolder) {
        // isNoMdmAuthError comes first, so isMultiStagingUser and isExternalIdMismatch never see
        // null MDM details; isWsUserWithExternalId precedes isExternalIdMismatch for the same
        // reason.
        return Predicates.and(this::isNoMdmAuthError, this::isMultiStagingUser, this::isWsUserWithExternalId, this::isExternalIdMismatch)
                .test(registrationReqDetailsHolder);
    }

    private boolean isMultiStagingUser(RegistrationReqDetailsHolder registrationReqDetailsHolder) {
        // Only MDM users in MULTIPLE_USER_STAGING mode qualify for the DEP switch.
        return MdmUserMode.MULTIPLE_USER_STAGING == registrationReqDetailsHolder.getMdmUserDetails().getMdmUserMode();
    }

    private boolean isNoMdmAuthError(RegistrationReqDetailsHolder registrationReqDetailsHolder) {
        return Objects.nonNull(registrationReqDetailsHolder.getMdmUserDetails()) && Objects.isNull(registrationReqDetailsHolder.getMdmUserDetails().getAuthErrorType());
    }

    private boolean isWsUserWithExternalId(RegistrationReqDetailsHolder registrationReqDetailsHolder) {
        return Objects.nonNull(registrationReqDetailsHolder.getWsUserDetails())
                && StringUtils.hasText(registrationReqDetailsHolder.getWsUserDetails().getExternalUserId());
    }

    /**
     * Returns false only when both external ids are present and equal. For example, Workspace
     * "abc" with MDM "abc" gives false and no switch; Workspace "abc" with MDM "xyz" or blank
     * gives true.
     */
    private boolean isExternalIdMismatch(RegistrationReqDetailsHolder registrationReqDetailsHolder) {
        if (StringUtils.hasText(registrationReqDetailsHolder.getMdmUserDetails().getExternalUserId())) {
            return !registrationReqDetailsHolder.getWsUserDetails().getExternalUserId().equals(registrationReqDetailsHolder.getMdmUserDetails().getExternalUserId());
        } else {
            return true;
        }
    }

    private boolean isAppleDevice(RegistrationReqDetailsHolder registrationReqDetailsHolder) {
        // Compares the DeviceType derived from the platform type, so every platform type that maps
        // to DeviceType.APPLE passes, not just one enum value.
        return DeviceType.APPLE == registrationReqDetailsHolder.getDeviceRegisterDetails().getDevicePlatformDetails().getDevicePlatformType()
                .getDeviceType();
    }

    /**
     * Resolves the MDM device id from the udid and the MDM user id from the user name; both must
     * be resolved before the switch call, which takes these ids rather than the udid and name.
     */
    private void executeDepFlow(MdmAdapterAttributes mdmAdapterAttributes, String deviceUdid, String userName,
            Locale locale) {
        String deviceId = mdmAdapter.getMdmDeviceInfo(mdmAdapterAttributes, deviceUdid, locale).getDeviceIdFromMdmDeviceInfo();
        String userId = mdmAdapter.getMdmUserInfo(mdmAdapterAttributes, userName, locale, deviceUdid).getUserId();
        mdmAdapter.switchStagingUserToEnrollmentUser(mdmAdapterAttributes, locale, deviceId, userId);
    }

    // APIs for DirectEnrollment
    private boolean isDirectEnrollmentNeeded(String userAgent, TenantAdapters tenantAdapters,
            DeviceMgmtDetails deviceMgmtDetails, UserDetails userDetails) {
        MdmAdapterAttributes mdmAdapterAttributes = tenantAdapters.getAttributes(MdmAdapterAttributes.class);

        // All four must hold: MDM supports direct enrollment, the user agent passes
        // isGarnet32AndAbove, the device is neither container- nor MDM-enrolled, and the user has
        // an external id.
        return mdmAdapterAttributes.isDirectEnrollmentSupported()
                && UserAgentResolver.isGarnet32AndAbove(userAgent) && !deviceMgmtDetails.isDeviceContainerOrMdmEnrolled()
                && userDetails.isExternalIdPresent();
    }

    // APIs for MultiOrgGroupSetup
    private void saveUserContextPref(MdmAdapterAttributes mdmAdapterAttributes, TenantAdapters tenantAdapters,
            DeviceRegisterDetails deviceRegisterDetails, String wsUserName) {
        // Tenants without a multi org group setup store nothing; for the others, the details saved
        // are those left after any group rewrite earlier in the chain.
        if (mdmAdapterAttributes.isMultiOrgGroupSetup()) {
            UserContextSettings userContextSettings =
                    createUserContextPref(wsUserName, tenantAdapters, deviceRegisterDetails);
            catalogRepository.saveUserContextPref(userContextSettings);
        }
    }

    private void doDirectEnrollment(MdmAdapterAttributes mdmAdapterAttributes, UserDetails userDetails,
            DeviceRegisterDetails deviceRegisterDetails, Locale locale) {
        // Prefers the request's group id and falls back to the parent group id; for example group
        // id "" and parent "P1" give "P1", while group id "G1" gives "G1".
        String groupCode = StringUtils.hasText(deviceRegisterDetails.getGroupId()) ? deviceRegisterDetails.getGroupId() : deviceRegisterDetails.getParentGroupId();
        String externalUserId = userDetails.getExternalUserId();

        String airWatchDomain = resolveAirWatchDomain(userDetails, groupCode, mdmAdapterAttributes);
        LOGGER.info("AirWatch Domain name : {} , Groupcode : {} ", airWatchDomain, groupCode);

        // Settings are requested for the chosen group code, the external user id, the platform
        // details and the resolved domain; the enrollment call below uses the organization group
        // code these settings return, not the request's code.
        DirectEnrollmentSettings directEnrollmentSettings = mdmAdapter
                .getDirectEnrollmentSettings(mdmAdapterAttributes, groupCode, externalUserId,
                        deviceRegisterDetails.getDevicePlatformDetails(), locale, airWatchDomain);

        LOGGER.info(
                "Direct Enrollment Settings returned by MDM for userUuid: {} are - isEnabled: {}, groupCode: {}, "
                        + "androidEnrollmentTargetMode: {}",
                externalUserId, directEnrollmentSettings.isEnabled(),
                directEnrollmentSettings.getEnrollmentOrganizationGroupCode(),
                directEnrollmentSettings.getAndroidEnrollmentTargetMode());

        // Disabled settings return normally and registration proceeds; enabled settings always
        // throw, carrying the enrollment URL map and the device udid to the caller.
        if (directEnrollmentSettings.isEnabled()) {
            MdmEnrollmentInitiationDetails mdmEnrollmentInitiationDetails =
                    mdmAdapter.obtainMdmDirectEnrollmentDetails(mdmAdapterAttributes, externalUserId,
                            directEnrollmentSettings.getEnrollmentOrganizationGroupCode(), deviceRegisterDetails, locale);

            LOGGER.info("Direct Enrollment URL returned for userUuid: {} is {}", externalUserId,
                    mdmEnrollmentInitiationDetails.getMdmEnrollmentUrl());
            throw new DirectEnrollmentUrlException(
                    getDirectEnrollmentMap(directEnrollmentSettings, mdmEnrollmentInitiationDetails),
                    deviceRegisterDetails.getDevicePlatformDetails().getDeviceUdid());
        }
    }

    /**
     * Same domain lookup as getEnrollmentUserNameWithAwDomainIfNeeded, with argument order domain,
     * directory, group, but keyed by the direct-enrollment group code instead of the parent group
     * id.
     */
    private String resolveAirWatchDomain(UserDetails userDetails, String groupCode,
            MdmAdapterAttributes mdmAdapterAttributes) {
        String directory = userDetails.getDirectoryName();
        String domainName = userDetails.getDomainName();

        LOGGER.info("Directory : {} , Domain : {} ", directory, domainName);

        return mdmAdapterAttributes.getAirwatchDomainName(domainName, directory, groupCode);
    }

    private Map<String, Object> getDirectEnrollmentMap(DirectEnrollmentSettings directEnrollmentSettings,
            MdmEnrollmentInitiationDetails mdmDirectEnrollmentDetails) {
        // A HashMap accepts null values, so missing settings fields still appear under their keys.
        Map<String, Object> directEnrollmentMap = new HashMap<>();
        directEnrollmentMap.put(MDM_ENROLLMENT_URL_KEY, mdmDirectEnrollmentDetails.getMdmEnrollmentUrl());
        directEnrollmentMap.put(ANDROID_ENROLLMENT_TARGETMODE_KEY, directEnrollmentSettings.getAndroidEnrollmentTargetMode());
        directEnrollmentMap.put(ENROLLMENT_ORGANIZATION_GROUPCODE_KEY, directEnrollmentSettings.getEnrollmentOrganizationGroupCode());
        return directEnrollmentMap;
    }

    /**
     * Validates input and resolves the user (from the context, else from the token), then fetches
     * management details. Device token info is fetched only when a platform type is given, that
     * type is APPLE or ANDROID, and the device is container- or MDM-enrolled. Otherwise the result
     * holds management details only; for example APPLETV, or no type at all, skips the token
     * lookup.
     */
    @Override
    public DeviceRegistrationDetails getDeviceRegistrationDetails(TenantAdapters tenantAdapters,
            Optional<UserContext> userContextOpt,
            String deviceId, Optional<DevicePlatformType> devicePlatformTypeOptional,
            Optional<String> accessToken, String userAgent, Locale locale) {

        Preconditions.checkArgument(deviceId != null, "Device udid is null.");
        validateParameters(tenantAdapters, userContextOpt, accessToken, userAgent);
        // The returned user name is discarded; the call only rejects a token whose user cannot be
        // resolved, and with a UserContext present the token is not inspected at all.
        validateAccessToken(userContextOpt, accessToken, tenantAdapters);

        MdmAdapterAttributes mdmAdapterAttributes = tenantAdapters.getAttributes(MdmAdapterAttributes.class);
        DeviceMgmtDetails deviceMgmtDetails = getDeviceMgmtDetails(mdmAdapterAttributes, deviceId, locale);

        // Null management details are tolerated here by the nonNull check, and they fall through
        // to the management-only result.
        Optional<DeviceRegistrationInfo> deviceRegistrationInfoOptional = devicePlatformTypeOptional.filter(
                devicePlatformType -> isPlatformTypeSupportedForDeviceTokensAPI(devicePlatformType) &&
                        Objects.nonNull(deviceMgmtDetails) && deviceMgmtDetails.isDeviceContainerOrMdmEnrolled()
        ).flatMap(devicePlatformType -> getDeviceTokenDetails(mdmAdapterAttributes, deviceId,
                devicePlatformType.getPlatformType(), locale));

        return deviceRegistrationInfoOptional
                .map(deviceRegistrationInfo -> new DeviceRegistrationDetails(deviceMgmtDetails, deviceRegistrationInfo))
                .orElseGet(() -> new DeviceRegistrationDetails(deviceMgmtDetails));
    }

    /**
     * Returns whether MDM accepted the unregistration. Cached entitlements and events are cleared
     * only when a UserContext is supplied, and regardless of the accepted flag, so token-only
     * calls leave caches untouched.
     */
    @Override
    public boolean unregisterDevice(TenantAdapters tenantAdapters,
            Optional<UserContext> userContextOpt,
            String deviceId,
            Optional<String> accessToken,
            String userAgent,
            Locale locale) {
        Preconditions.checkArgument(deviceId != null, "Device udid is null.");
        validateParameters(tenantAdapters, userContextOpt, accessToken, userAgent);
        validateAccessToken(userContextOpt, accessToken, tenantAdapters);
        boolean actionAccepted = mdmAdapter.unregisterDevice(
                tenantAdapters.getAttributes(MdmAdapterAttributes.class),
                deviceId,
                togglesService.getToggles(tenantAdapters.getTenantId()),
                locale);
        LOGGER.info("Device {} has been submitted for unregistration with MDM", deviceId);

        userContextOpt.ifPresent(userContext -> {
            entitlementsCacheService.removeCachedEntitlements(userContext);
            eventService.deleteEvents(userContext);
            LOGGER.info("After unregistering the device {}, the associated entitlement and events cache " +
                    "was also cleared. The associated cache id is {}", deviceId, userContext.getCacheUserId());
        });
        return actionAccepted;
    }

    /**
     * Requires non-null adapters, user agent and context, and rejects agents failing
     * isGarnet22AndAbove with InvalidUserAgentException. The user name and locale come from the
     * context; the parent group Optional is passed on as given.
     */
    @Override
    public List<ChildGroupDetails> getChildGroupsForDeviceReg(TenantAdapters tenantAdapters,
            UserContext userContext, Optional<String> parentGroupId, String userAgent) {
        Preconditions.checkArgument(tenantAdapters != null, TENANT_ADAPTERS_IS_NULL);
        Preconditions.checkArgument(userAgent != null, USER_AGENT_IS_NULL);
        Preconditions.checkArgument(userContext != null, "User Context is null.");
        if (!UserAgentResolver.isGarnet22AndAbove(userAgent)) {
            throw new InvalidUserAgentException(userAgent);
        }
        return mdmAdapter.getChildGroupsForDeviceReg(tenantAdapters.getAttributes(MdmAdapterAttributes.class),
                parentGroupId, userContext.getAuthenticatedUserName(), userContext.getLocale());
    }

    private DeviceMgmtDetails getDeviceMgmtDetails(MdmAdapterAttributes mdmAdapterAttributes, String deviceId,
            Locale locale) {
        return mdmAdapter.getDeviceMgmtDetails(mdmAdapterAttributes, deviceId, locale);
    }

    private Optional<DeviceRegistrationInfo> getDeviceTokenDetails(MdmAdapterAttributes mdmAdapterAttributes, String deviceId,
            int devicePlatformType, Locale locale) {
        return mdmAdapter.getDeviceRegDetails(mdmAdapterAttributes, deviceId, devicePlatformType, locale);
    }

    /**
     * Only isDeviceBlocked decides the outcome: a blocked device is logged as an error and throws
     * DeviceBlacklistedException with its management and enroll status; any other status is only
     * logged at debug level.
     */
    private void checkDeviceStatusAndThrowExcp(String deviceId, DeviceMgmtDetails deviceMgmtDetails) {
        if (deviceMgmtDetails.isDeviceBlocked()) {
            LOGGER.error(
                    "The device is blacklisted. From MDM response, we see that the device management is done by {} " +
                            "and enroll status is {}", deviceMgmtDetails.getDeviceMgmtType(),
                    deviceMgmtDetails.getDeviceEnrollStatusType());
            throw new DeviceBlacklistedException(deviceId, deviceMgmtDetails.getDeviceMgmtType(),
                    deviceMgmtDetails.getDeviceEnrollStatusType());
        } else {
            LOGGER.debug("From MDM response, we see that the device management is done by {} and enroll status is {}. " +
                            "Proceeding with device registration", deviceMgmtDetails.getDeviceMgmtType(),
                    deviceMgmtDetails.getDeviceEnrollStatusType());
        }
    }

    /**
     * Checks run in this order: null adapters and null agent fail with IllegalArgumentException,
     * an absent token fails with AccessTokenNotFoundException, and an agent failing
     * isGarnetAndAbove fails with InvalidUserAgentException.
     */
    private void validateRegistrationParameters(TenantAdapters tenantAdapters, Optional<String> accessToken, String userAgent) {
        Preconditions.checkArgument(tenantAdapters != null, TENANT_ADAPTERS_IS_NULL);
        Preconditions.checkArgument(userAgent != null, USER_AGENT_IS_NULL);
        if (!accessToken.isPresent()) {
            throw new AccessTokenNotFoundException();
        }
        if (!UserAgentResolver.isGarnetAndAbove(userAgent)) {
            throw new InvalidUserAgentException(userAgent);
        }
    }

    /**
     * Unlike the registration check, an absent token is accepted when a UserContext is present;
     * only both missing fail. The Optionals themselves must be non-null.
     */
    private void validateParameters(TenantAdapters tenantAdapters, Optional<UserContext> userContextOpt,
            Optional<String> accessToken, String userAgent) {
        Preconditions.checkArgument(tenantAdapters != null, TENANT_ADAPTERS_IS_NULL);
        Preconditions.checkArgument(userAgent != null, USER_AGENT_IS_NULL);
        Preconditions.checkArgument(userContextOpt.isPresent() || accessToken.isPresent(),
                "UserContext and AccessToken are both missing.");
        if (!UserAgentResolver.isGarnetAndAbove(userAgent)) {
            throw new InvalidUserAgentException(userAgent);
        }
    }

    /**
     * A present UserContext supplies the name directly. Otherwise the token is read by the MDM
     * service in MDM-only mode and by the Workspace service in every other mode, and a null name
     * fails with IllegalArgumentException. accessToken.get() runs only without a context, and
     * validateParameters has ensured a token exists then.
     */
    private String validateAccessToken(Optional<UserContext> userContextOpt, Optional<String> accessToken,
            TenantAdapters tenantAdapters) {
        return userContextOpt.map(UserContext::getAuthenticatedUserName)
                .orElseGet(() -> {
                    String userName = null;
                    if (tenantAdapters.isMdmOnlyMode()) {
                        userName =
                                mdmAuthenticationService.getUserNameFromAccessToken(accessToken.get(),
                                        tenantAdapters.getAttributes(MdmAdapterAttributes.class));
                    } else {
                        userName = wsAuthenticationService.getUserNameFromAccessToken(accessToken.get(),
                                tenantAdapters.getAttributes(WorkspaceAdapterAttributes.class));
                    }
                    Preconditions.checkArgument(userName != null,
                            "Access token is invalid as user name could not be retrieved.");
                    return userName;
                });
    }

    private Optional<UserDetails> getWsUserDetailsOptional(AuthContext authContext, TenantAdapters tenantAdapters) {
        return wsAuthenticationService.authenticate(authContext,
                tenantAdapters.getAttributes(WorkspaceAdapterAttributes.class));
    }

    /**
     * Passes the tenant's MDM-only flag along with the MDM attributes to the MDM authentication
     * service.
     */
    private Optional<UserDetails> getMdmUserDetailsOptional(AuthContext authContext, TenantAdapters tenantAdapters) {
        return mdmAuthenticationService.authenticate(authContext,
                tenantAdapters.getAttributes(MdmAdapterAttributes.class),
                tenantAdapters.isMdmOnlyMode());
    }

    /**
     * Apple platform types need a model identifier and ANDROID needs OEM info; any other platform
     * type passes without checks.
     */
    private void validateDevicePlatformDetails(DevicePlatformDetails devicePlatformDetails) {
        if (APPLE_PLATFORMS.contains(devicePlatformDetails.getDevicePlatformType())) {
            Preconditions.checkArgument(devicePlatformDetails.getDeviceModelIdentifier() != null,
                    "Device Model Identifier is null for Apple device.");
        } else if (DevicePlatformType.ANDROID == devicePlatformDetails.getDevicePlatformType()) {
            Preconditions.checkArgument(devicePlatformDetails.getDeviceOemInfo() != null,
                    "Device OEM Info is null for Android device.");
        }
    }

    /**
     * Builds the cache id from tenant, user name, udid and device type name, and saves it with the
     * tenant id and the parent group id of the details it receives.
     */
    private UserContextSettings createUserContextPref(String wsUserName, TenantAdapters tenantAdapters,
            DeviceRegisterDetails deviceRegisterDetails) {
        return new UserContextSettings(tenantAdapters.getTenantId(),
                UniqueIdCreator.createCacheId(tenantAdapters.getTenantId(),
                        wsUserName, deviceRegisterDetails.getDevicePlatformDetails().getDeviceUdid(),
                        deviceRegisterDetails.getDevicePlatformDetails().getDevicePlatformType().getDeviceType().getName()),
                deviceRegisterDetails.getParentGroupId());
    }

    private boolean isSwitchUserEnabled(
            RegistrationReqDetailsHolder registrationReqDetailsHolder) {
        // Reads the DEP feature toggle for the tenant; a disabled toggle stops the switch-user
        // chain before any MDM user precondition is tested.
        return togglesService.isFeatureEnabled(registrationReqDetailsHolder.getTenantAdapters().getTenantId(), FeatureType.DEP);
    }

    private boolean isUseAWUserNameForDeviceRegistrationEnabled(
            RegistrationReqDetailsHolder registrationReqDetailsHolder) {
        return togglesService.isFeatureEnabled(registrationReqDetailsHolder.getTenantAdapters().getTenantId(), FeatureType.USE_AW_USER_NAME_FOR_DEVICE_REG);
    }

    private boolean isPlatformTypeSupportedForDeviceTokensAPI(DevicePlatformType devicePlatformType) {
        // Matches exactly APPLE and ANDROID, so APPLEOSX and APPLETV are excluded here even though
        // APPLE_PLATFORMS groups them with APPLE.
        return DevicePlatformType.APPLE == devicePlatformType || DevicePlatformType.ANDROID == devicePlatformType;
    }

    /**
     * Mutable state for one registration request, created in registerContainerDevice and passed
     * through both chains. Final fields are the call's inputs. The other fields stay null until a
     * step sets them, or are replaced by a step, so a step that reads one must run after the step
     * that sets it.
     */
    private static class RegistrationReqDetailsHolder {

        private final TenantAdapters tenantAdapters;
        /**
         * Not final because handleMdmEnrolledDevicesIfNeeded and
         * handleContainerDeviceEnrollmentIfNeeded may replace it with rebuilt details.
         */
        private DeviceRegisterDetails deviceRegisterDetails;
        private final Optional<String> accessTokenOptional;
        private final String baseUrl;
        private final String userAgent;
        /**
         * Set by authenticate only after user details were resolved;
         * initializeWithAdditionalRegDetails relies on it.
         */
        private AuthContext authContext;
        /**
         * Set by authenticate when Workspace is configured; when present, it wins over the MDM
         * details in getUserDetails.
         */
        private UserDetails wsUserDetails;
        /**
         * Set by authenticate when MDM is configured, and possibly overwritten by
         * initializeWithAdditionalRegDetails.
         */
        private UserDetails mdmUserDetails;
        /**
         * Set by validateAndGetDeviceMgmDetails before the blocked-device check; null until then.
         */
        private DeviceMgmtDetails deviceMgmtDetails;
        private Locale locale;

        public RegistrationReqDetailsHolder(TenantAdapters tenantAdapters, DeviceRegisterDetails deviceRegisterDetails,
                Optional<String> accessTokenOptional, String baseUrl, String userAgent, Locale locale) {
            this.tenantAdapters = tenantAdapters;
            this.deviceRegisterDetails = deviceRegisterDetails;
            this.accessTokenOptional = accessTokenOptional;
            this.baseUrl = baseUrl;
            this.userAgent = userAgent;
            this.locale = locale;
        }

        public TenantAdapters getTenantAdapters() {
            return tenantAdapters;
        }

        public DeviceRegisterDetails getDeviceRegisterDetails() {
            return deviceRegisterDetails;
        }

        public void setDeviceRegisterDetails(DeviceRegisterDetails deviceRegisterDetails) {
            this.deviceRegisterDetails = deviceRegisterDetails;
        }

        public Optional<String> getAccessTokenOptional() {
            return accessTokenOptional;
        }

        public String getBaseUrl() {
            return baseUrl;
        }

        public String getUserAgent() {
            return userAgent;
        }

        public AuthContext getAuthContext() {
            return authContext;
        }

        public void setAuthContext(AuthContext authContext) {
            this.authContext = authContext;
        }

        public UserDetails getWsUserDetails() {
            return wsUserDetails;
        }

        public void setWsUserDetails(UserDetails wsUserDetails) {
            this.wsUserDetails = wsUserDetails;
        }

        public UserDetails getMdmUserDetails() {
            return mdmUserDetails;
        }

        public void setMdmUserDetails(UserDetails mdmUserDetails) {
            this.mdmUserDetails = mdmUserDetails;
        }

        public DeviceMgmtDetails getDeviceMgmtDetails() {
            return deviceMgmtDetails;
        }

        public void setDeviceMgmtDetails(DeviceMgmtDetails deviceMgmtDetails) {
            this.deviceMgmtDetails = deviceMgmtDetails;
        }

        public Locale getLocale() {
            return locale;
        }

        public void setLocale(Locale locale) {
            this.locale = locale;
        }
    }
}
