/*
 * Declares the operations a backend adapter can perform for the catalog: entitlements, app and
 * profile installs, launches, device registration and MDM enrollment, passwords and the password
 * vault, user lookups, terms of use and announcements. Every method takes the AdapterAttributes
 * for the connection, so the adapter type is always at hand to build the
 * AdapterImplementationNotFoundException that each default throws. Most methods also take the
 * caller's UserContext, while many device and MDM methods take a device id and a Locale instead.
 * The interface holds no state and enforces no call order. Any sequencing lives in the classes
 * that implement it and the code that calls it.
 */
package com.vmware.endusercatalog.adapters;

import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.endusercatalog.domain.AdapterAppDetailsListWrapper;
import com.vmware.endusercatalog.domain.AdapterAttributes;
import com.vmware.endusercatalog.domain.AdapterDetails;
import com.vmware.endusercatalog.domain.AdapterImplementationNotFoundException;
import com.vmware.endusercatalog.domain.AppDetails;
import com.vmware.endusercatalog.domain.AppKey;
import com.vmware.endusercatalog.domain.AppSubType;
import com.vmware.endusercatalog.domain.ChildGroupDetails;
import com.vmware.endusercatalog.domain.ClientIpResponse;
import com.vmware.endusercatalog.domain.DeviceType;
import com.vmware.endusercatalog.domain.EnrollmentSettings;
import com.vmware.endusercatalog.domain.InstallAppDetails;
import com.vmware.endusercatalog.domain.OTA;
import com.vmware.endusercatalog.domain.PasswordChangeRequestDetails;
import com.vmware.endusercatalog.domain.PasswordChangeResponseWrapper;
import com.vmware.endusercatalog.domain.PasswordPolicyResponse;
import com.vmware.endusercatalog.domain.Profile;
import com.vmware.endusercatalog.domain.TenantCustomizations;
import com.vmware.endusercatalog.domain.TermsOfUseResponseWrapper;
import com.vmware.endusercatalog.domain.User;
import com.vmware.endusercatalog.domain.UserAnnouncement;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.domain.UserList;
import com.vmware.endusercatalog.domain.UserOrgHierarchy;
import com.vmware.endusercatalog.domain.UserSearchCriteria;
import com.vmware.endusercatalog.domain.ViewBrokerSso;
import com.vmware.endusercatalog.domain.brand.BrandingDetails;
import com.vmware.endusercatalog.domain.devices.DeviceInfo;
import com.vmware.endusercatalog.domain.devices.DeviceMgmtDetails;
import com.vmware.endusercatalog.domain.devices.DevicePlatformDetails;
import com.vmware.endusercatalog.domain.devices.DeviceRegisterConfirmationDetails;
import com.vmware.endusercatalog.domain.devices.DeviceRegisterDetails;
import com.vmware.endusercatalog.domain.devices.DeviceRegistrationInfo;
import com.vmware.endusercatalog.domain.devices.MdmDeviceDetails;
import com.vmware.endusercatalog.domain.mdm.DirectEnrollmentSettings;
import com.vmware.endusercatalog.domain.mdm.MdmDeviceInfo;
import com.vmware.endusercatalog.domain.mdm.MdmEnrollmentInitiationDetails;
import com.vmware.endusercatalog.domain.mdm.MdmUserInfo;
import com.vmware.endusercatalog.domain.toggles.FeatureType;
import com.vmware.endusercatalog.domain.workspace.Modules;
import com.vmware.endusercatalog.domain.workspace.PasswordVaultAppCredentials;
import com.vmware.endusercatalog.domain.workspace.TermsOfUseAcceptanceStatus;
import com.vmware.endusercatalog.domain.workspace.WorkspaceUserDevice;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.springframework.http.ResponseEntity;

/**
 * Resource adapter API interface definition. Resource adapter implementations override the methods of the features
 * they support. Every method that an implementation does not override throws an
 * AdapterImplementationNotFoundException for the adapter type.
 */

public interface ResourceAdapter {

  /**
   * Provide list of all the applications that the user is entitled to.
   *
   * @param adapterAttributes connection attributes.
   * @param userContext user context.
   * @return AdapterAppDetailsListWrapper wrapper for list of all AdapterAppDetails.
   */
  default AdapterAppDetailsListWrapper getUserEntitlements(AdapterAttributes adapterAttributes, UserContext userContext) {
    // The exception is built from adapterAttributes.getAdapterType(). A null adapterAttributes
    // therefore ends in a NullPointerException before this exception is created, and the same
    // holds for every default below.
    throw new AdapterImplementationNotFoundException(adapterAttributes.getAdapterType());
  }


  /**
   * Install the corresponding app for selected user on his device.
   *
   * @param adapterAttributes connection attributes.
   * @param context user context.
   * @param appKey app key and user data.
   * @return Install details including the confirmation/feedback in case of success/failure scenarios.
   */
  default InstallAppDetails installApplication(AdapterAttributes adapterAttributes, UserContext context, AppKey appKey) {
    // Each default is independent. An implementation that overrides getUserEntitlements but not
    // this method still throws here when asked to install.
    throw new AdapterImplementationNotFoundException(adapterAttributes.getAdapterType());
  }

  /**
   * Get application details of the app for selected user.
   *
   * @param adapterAttributes connection attributes.
   * @param userContext user context.
   * @param appKey app key and user data.
   * @return App details
   */
  default AppDetails getAppDetails(AdapterAttributes adapterAttributes, UserContext userContext, final AppKey appKey) {
    // Shares the AppDetails return type with getProfileDetails, but they are separate defaults, so
    // overriding one leaves the other throwing.
    throw new AdapterImplementationNotFoundException(adapterAttributes.getAdapterType());
  }

  /**
   * Get install details that redirect the user to the enrollment url.
   *
   * @param adapterAttributes connection attributes.
   * @param userContext user context.
   * @return Install details including the confirmation/feedback in case of success/failure scenarios.
   */
  default InstallAppDetails redirectToEnrollmentUrl(AdapterAttributes adapterAttributes, UserContext userContext) {
    // Takes no AppKey, unlike installApplication, so an override has only the connection
    // attributes and user context to build its result from.
    throw new AdapterImplementationNotFoundException(adapterAttributes.getAdapterType());
  }

  /**
   * Reject the install request for already pending applications for selected user on his device.
   *
   * @param adapterAttributes connections attributes.
   * @param context user context.
   * @param appKeys keys of the applications to reject.
   */
  default void rejectInstallApplications(AdapterAttributes adapterAttributes, UserContext context, List<AppKey> appKeys) {
    // Being void, this default has no return value to signal lack of support, so the throw is its
    // only signal. A normal return can only come from an override.
    throw new AdapterImplementationNotFoundException(adapterAttributes.getAdapterType());
  }

  /**
   * Accept the eula for the corresponding app for selected user on his device.
   *
   * @param adapterAttributes connection attributes.
   * @param userContext user context.
   * @param appKey app key and user data.
   * @param eulaContentId for which eula content is being accepted.
   * @return Eula details including the confirmation/feedback in case of success/failure scenarios.
   */
  default InstallAppDetails acceptEula(AdapterAttributes adapterAttributes, UserContext userContext, AppKey appKey,
                                       String eulaContentId) {
    // eulaContentId identifies the accepted text separately from the app in appKey. The default
    // reads neither of them.
    throw new AdapterImplementationNotFoundException(adapterAttributes.getAdapterType());
  }

  /**
   * Has the same parameters and return type as installApplication, with the AppKey naming the
   * profile to install.
   */
  default InstallAppDetails installProfile(AdapterAttributes adapterAttributes, UserContext context, AppKey appKey) {
    throw new AdapterImplementationNotFoundException(adapterAttributes.getAdapterType());
  }

  /**
   * Keyed by the profile's AppKey and returns the same AppDetails type as getAppDetails.
   */
  default AppDetails getProfileDetails(AdapterAttributes adapterAttributes, UserContext context, AppKey appKey) {
    throw new AdapterImplementationNotFoundException(adapterAttributes.getAdapterType());
  }

  /**
   * Returns a plain List rather than an Optional, so an override must express "no profiles" as an
   * empty list. The default throws instead.
   */
  default List<Profile> getProfiles(AdapterAttributes adapterAttributes, UserContext context) {
    throw new AdapterImplementationNotFoundException(adapterAttributes.getAdapterType());
  }

  /**
   * Takes only adapterAttributes and no user context. The default throws rather than returning
   * Optional.empty(), so an empty Optional can only come from an override.
   */
  default Optional<BrandingDetails> getBrandingDetails(AdapterAttributes adapterAttributes) {
    throw new AdapterImplementationNotFoundException(adapterAttributes.getAdapterType());
  }

  /**
   * Obtain the OTA details required for installing the agent on the user's device.
   *
   * @param adapterAttributes adapter connection attributes.
   * @param userContext user context.
   * @param url url used to obtain the OTA details.
   * @return OTA details.
   */
  default OTA obtainOta(AdapterAttributes adapterAttributes, UserContext userContext, String url) {
    // The url comes from the caller and is not derived from adapterAttributes. The default never
    // reads it.
    throw new AdapterImplementationNotFoundException(adapterAttributes.getAdapterType());
  }

  /**
   * Common method used while retrieving user data.
   *
   * @param userContext user context.
   * @param adapterAttributes connection attributes.
   * @return user data.
   */
  default User getUserData(UserContext userContext, AdapterAttributes adapterAttributes) {
    // The order here is userContext first and adapterAttributes second, the reverse of most
    // methods in this interface.
    throw new AdapterImplementationNotFoundException(adapterAttributes.getAdapterType());
  }

  /**
   * This overload is keyed by device UDID. Because String and UserContext are unrelated reference
   * types, a call to getUserData with a bare null first argument is ambiguous and needs a cast to
   * compile.
   */
  default User getUserData(String deviceUdid, AdapterAttributes adapterAttributes) {
    throw new AdapterImplementationNotFoundException(adapterAttributes.getAdapterType());
  }

  /**
   * userId names the user to look up, separately from the caller in userContext, so the two can
   * differ.
   */
  default User getUser(UserContext userContext, AdapterAttributes adapterAttributes, String userId) {
    throw new AdapterImplementationNotFoundException(adapterAttributes.getAdapterType());
  }

  /**
   * Provide the tenant customization details for the corresponding tenant.
   *
   * @param adapterAttributes connection attributes.
   * @param tenantId tenant id.
   * @param refreshCache whether the cached details should be refreshed.
   * @return TenantCustomizations
   */
  default Optional<TenantCustomizations> getTenantCustomizations(AdapterAttributes adapterAttributes, String tenantId,
                                                                 boolean refreshCache) {
    // refreshCache is part of the signature, but the default reads neither it nor tenantId.
    throw new AdapterImplementationNotFoundException(adapterAttributes.getAdapterType());
  }

  /**
   * Uses the same reversed order as getUserData: userContext first, then adapterAttributes.
   */
  default Optional<Modules> getModules(UserContext userContext, AdapterAttributes adapterAttributes) {
    throw new AdapterImplementationNotFoundException(adapterAttributes.getAdapterType());
  }

  /**
   * Takes the feature toggle map, user agent and locale alongside the registration details and
   * user name. The default uses none of them.
   */
  default DeviceRegisterConfirmationDetails registerContainerDevice(AdapterAttributes adapterAttributes,
                                                                    DeviceRegisterDetails deviceRegisterDetails,
                                                                    String userName,
                                                                    final Map<FeatureType, Boolean> featureToggleMap,
                                                                    String userAgent, Locale locale) {
    throw new AdapterImplementationNotFoundException(adapterAttributes.getAdapterType());
  }

  /**
   * The lookup is by deviceId plus locale, with no user context.
   */
  default DeviceMgmtDetails getDeviceMgmtDetails(AdapterAttributes adapterAttributes, final String deviceId,
                                                 Locale locale) {
    throw new AdapterImplementationNotFoundException(adapterAttributes.getAdapterType());
  }

  /**
   * Combines a group code, a user UUID, platform details, the locale and a domain name. None of
   * them are read by the default.
   */
  default DirectEnrollmentSettings getDirectEnrollmentSettings(AdapterAttributes adapterAttributes, String groupCode,
                                                               final String userUuid, final DevicePlatformDetails devicePlatformDetails, Locale locale, String domainName) {
    throw new AdapterImplementationNotFoundException(adapterAttributes.getAdapterType());
  }

  /**
   * userId and groupId are both plain Strings next to each other, so swapping them at a call site
   * still compiles.
   */
  default MdmEnrollmentInitiationDetails obtainMdmDirectEnrollmentDetails(AdapterAttributes adapterAttributes,
                                                                          final String userId,
                                                                          final String groupId,
                                                                          final DeviceRegisterDetails deviceRegisterDetails, Locale locale) {
    throw new AdapterImplementationNotFoundException(adapterAttributes.getAdapterType());
  }

  /**
   * devicePlatformType is a raw int, and the interface places no range on it.
   */
  default Optional<DeviceRegistrationInfo> getDeviceRegDetails(AdapterAttributes adapterAttributes, String deviceId,
                                                               int devicePlatformType, Locale locale) {
    throw new AdapterImplementationNotFoundException(adapterAttributes.getAdapterType());
  }

  /**
   * The default throws rather than returning false, so a false result can only come from an
   * override.
   */
  default boolean unregisterDevice(AdapterAttributes adapterAttributes, String deviceId,
                                   final Map<FeatureType, Boolean> featureToggleMap, Locale locale) {
    throw new AdapterImplementationNotFoundException(adapterAttributes.getAdapterType());
  }

  /**
   * Unlike unregisterDevice, this takes a user context but no locale or feature toggles, and
   * returns nothing.
   */
  default void unlinkDevice(AdapterAttributes adapterAttributes, UserContext userContext,
                            String deviceId) {
    throw new AdapterImplementationNotFoundException(adapterAttributes.getAdapterType());
  }

  /**
   * Wraps a List in an Optional, so an empty Optional and an Optional holding an empty list are
   * distinct results for callers.
   */
  default Optional<List<WorkspaceUserDevice>> getDevices(AdapterAttributes adapterAttributes,
                                                         UserContext userContext, AppSubType appSubType) {
    throw new AdapterImplementationNotFoundException(adapterAttributes.getAdapterType());
  }

  /**
   * The target deviceId is passed explicitly alongside the AppKey instead of being taken from the
   * user context.
   */
  default InstallAppDetails requestThinAppOnDevice(AdapterAttributes adapterAttributes,
                                                   UserContext context, AppKey appKey, String deviceId) {
    throw new AdapterImplementationNotFoundException(adapterAttributes.getAdapterType());
  }

  /**
   * Returns nothing, so an override can only report a failed reset by throwing.
   */
  default void resetDesktop(AdapterAttributes adapterAttributes, UserContext userContext, AppKey appKey) {
    throw new AdapterImplementationNotFoundException(adapterAttributes.getAdapterType());
  }

  /**
   * The password arrives as a plain String. The default neither reads nor keeps it.
   */
  default void setAppPassword(AdapterAttributes adapterAttributes, UserContext userContext, AppKey appKey,
                              String password) {
    throw new AdapterImplementationNotFoundException(adapterAttributes.getAdapterType());
  }

  /**
   * Unlike setAppPassword, this returns a response wrapper rather than void.
   */
  default PasswordChangeResponseWrapper changePassword(AdapterAttributes adapterAttributes, UserContext userContext,
      PasswordChangeRequestDetails passwordChangeRequestDetails) {
    throw new AdapterImplementationNotFoundException(adapterAttributes.getAdapterType());
  }

  /**
   * Takes the user context, so an override can vary the policies it returns by user.
   */
  default PasswordPolicyResponse getPasswordPolicies(AdapterAttributes adapterAttributes, UserContext userContext) {
    throw new AdapterImplementationNotFoundException(adapterAttributes.getAdapterType());
  }

  /**
   * clientIpAddress is supplied by the caller. getClientIpInfo is a separate default that takes no
   * address at all.
   */
  default List<ViewBrokerSso> getViewBrokerSsos(AdapterAttributes adapterAttributes, UserContext userContext,
                                             String clientIpAddress) {
    throw new AdapterImplementationNotFoundException(adapterAttributes.getAdapterType());
  }

  /**
   * A single boolean covers both showing and hiding the app, and appName travels alongside appKey.
   */
  default void setAppVisible(AdapterAttributes adapterAttributes, UserContext userContext, AppKey appKey,
                             boolean visible, final String appName) {
    throw new AdapterImplementationNotFoundException(adapterAttributes.getAdapterType());
  }

  /**
   * Returns a String-to-String map rather than a single URL, and receives the user's password. The
   * default reads neither.
   */
  default Map<String, String> getViewLaunchUrlWithSAML(AdapterAttributes adapterAttributes, UserContext userContext,
                                                       AppKey appKey, String userPassword) {
    throw new AdapterImplementationNotFoundException(adapterAttributes.getAdapterType());
  }

  /**
   * The ResponseEntity<JsonNode> return type lets an override carry a status, headers and a JSON
   * body together.
   */
  default ResponseEntity<JsonNode> getLaunchUrlForVirtualApp(AdapterAttributes adapterAttributes,
                                                             UserContext userContext, AppKey appKey,
                                                             String userPassword) {
    throw new AdapterImplementationNotFoundException(adapterAttributes.getAdapterType());
  }

  /**
   * Has the same ResponseEntity<JsonNode> shape as getLaunchUrlForVirtualApp, but takes no AppKey.
   */
  default ResponseEntity<JsonNode> getPasswordVaultRootApi(AdapterAttributes adapterAttributes,
                                                           UserContext userContext) {
    throw new AdapterImplementationNotFoundException(adapterAttributes.getAdapterType());
  }

  /**
   * Reads credentials for the same AppKey that setPasswordVaultAppCredentials writes. The default
   * throws instead of returning Optional.empty().
   */
  default Optional<PasswordVaultAppCredentials> getPasswordVaultAppCredentials(AdapterAttributes adapterAttributes,
                                                                               UserContext userContext,
                                                                               AppKey appKey) {
    throw new AdapterImplementationNotFoundException(adapterAttributes.getAdapterType());
  }

  /**
   * Write counterpart of getPasswordVaultAppCredentials. The default throws without touching
   * pvAppCredentials.
   */
  default void setPasswordVaultAppCredentials(AdapterAttributes adapterAttributes, UserContext userContext,
                                              AppKey appKey, PasswordVaultAppCredentials pvAppCredentials) {
    throw new AdapterImplementationNotFoundException(adapterAttributes.getAdapterType());
  }

  /**
   * parentGroupId is an Optional parameter, so callers pass Optional.empty() when there is no
   * parent. A null passed here would reach an override as null.
   */
  default List<ChildGroupDetails> getChildGroupsForDeviceReg(AdapterAttributes adapterAttributes,
                                                             Optional<String> parentGroupId,
                                                             String userName,
                                                             Locale locale) {
    throw new AdapterImplementationNotFoundException(adapterAttributes.getAdapterType());
  }

  /**
   * The order here is tenantId, userContext, adapterAttributes, unlike most methods in this
   * interface.
   */
  default AdapterDetails getAdapterDetails(String tenantId, UserContext userContext,
                                           AdapterAttributes adapterAttributes) {
    throw new AdapterImplementationNotFoundException(adapterAttributes.getAdapterType());
  }

  /**
   * Overload for callers without a user context. Both overloads throw the same exception by
   * default.
   */
  default AdapterDetails getAdapterDetails(String tenantId, AdapterAttributes adapterAttributes) {
    throw new AdapterImplementationNotFoundException(adapterAttributes.getAdapterType());
  }

  /**
   * Takes no IP argument, unlike getViewBrokerSsos, so an override must find the address from the
   * context or connection.
   */
  default ClientIpResponse getClientIpInfo(AdapterAttributes adapterAttributes, UserContext userContext) {
    throw new AdapterImplementationNotFoundException(adapterAttributes.getAdapterType());
  }

  /**
   * The order is groupId, deviceType, userName, so the two Strings sit on either side of
   * deviceType.
   */
  default EnrollmentSettings getEnrollmentSettings(AdapterAttributes adapterAttributes, UserContext userContext,
                                                   String groupId, DeviceType deviceType, String userName) {
    throw new AdapterImplementationNotFoundException(adapterAttributes.getAdapterType());
  }

  /**
   * Takes no device id parameter, so the device can only be identified through the user context.
   */
  default DeviceInfo getDeviceInfo(AdapterAttributes adapterAttributes, UserContext userContext) {
    throw new AdapterImplementationNotFoundException(adapterAttributes.getAdapterType());
  }

  /**
   * getTermsOfUse and getTermsOfUseAcceptanceStatus take identical arguments, but overriding one
   * does not provide the other.
   */
  default TermsOfUseResponseWrapper getTermsOfUse(AdapterAttributes adapterAttributes, UserContext userContext) {
    throw new AdapterImplementationNotFoundException(adapterAttributes.getAdapterType());
  }

  default TermsOfUseAcceptanceStatus getTermsOfUseAcceptanceStatus(AdapterAttributes adapterAttributes,
                                                                   UserContext userContext) {
    throw new AdapterImplementationNotFoundException(adapterAttributes.getAdapterType());
  }

  /**
   * Keyed by device UDID and locale, with no user context.
   */
  default MdmDeviceInfo getMdmDeviceInfo(AdapterAttributes adapterAttributes, String deviceUdid, Locale locale) {
    throw new AdapterImplementationNotFoundException(adapterAttributes.getAdapterType());
  }

  /**
   * The order is userName, locale, deviceUdid, with the Locale between the two Strings.
   */
  default MdmUserInfo getMdmUserInfo(AdapterAttributes adapterAttributes, String userName,
                                     Locale locale, String deviceUdid) {
    throw new AdapterImplementationNotFoundException(adapterAttributes.getAdapterType());
  }

  /**
   * deviceId comes before userId. Both are Strings, so swapping them at a call site still
   * compiles.
   */
  default void switchStagingUserToEnrollmentUser(AdapterAttributes adapterAttributes, Locale locale,
                                                 String deviceId, final String userId) {
    throw new AdapterImplementationNotFoundException(adapterAttributes.getAdapterType());
  }

  /**
   * Returns an Optional, whereas getMdmDeviceInfo returns MdmDeviceInfo directly from the same
   * UDID and locale inputs.
   */
  default Optional<MdmDeviceDetails> getMdmDeviceDetails(AdapterAttributes adapterAttributes,
                                                         final String deviceUdid, Locale locale) {
    throw new AdapterImplementationNotFoundException(adapterAttributes.getAdapterType());
  }

  /**
   * Takes a locationGroupId and returns a group id String.
   */
  default String getGroupId(AdapterAttributes adapterAttributes, String locationGroupId, Locale locale) {
    throw new AdapterImplementationNotFoundException(adapterAttributes.getAdapterType());
  }

  /**
   * Takes only adapterAttributes, so any result depends on the connection alone.
   */
  default String getLocationGroupId(AdapterAttributes adapterAttributes) {
    throw new AdapterImplementationNotFoundException(adapterAttributes.getAdapterType());
  }

  /**
   * Another connection-only lookup that returns a String.
   */
  default String getMdmDeviceServicesUrl(AdapterAttributes adapterAttributes) {
    throw new AdapterImplementationNotFoundException(adapterAttributes.getAdapterType());
  }

  /**
   * Read half of the announcement pair. dismissUserAnnouncement takes the same two arguments.
   */
  default UserAnnouncement getUserAnnouncement(AdapterAttributes adapterAttributes, UserContext userContext) {
    throw new AdapterImplementationNotFoundException(adapterAttributes.getAdapterType());
  }

  /**
   * The default throws rather than ignoring the request, so a dismissal never appears to succeed
   * without an override.
   */
  default void dismissUserAnnouncement(AdapterAttributes adapterAttributes, UserContext userContext) {
    throw new AdapterImplementationNotFoundException(adapterAttributes.getAdapterType());
  }

  /**
   * Uses the reversed order again: userContext, then adapterAttributes, then the search criteria.
   */
  default UserList searchUsers(UserContext userContext, AdapterAttributes adapterAttributes, UserSearchCriteria userSearchCriteria) {
    throw new AdapterImplementationNotFoundException(adapterAttributes.getAdapterType());
  }

  /**
   * userId names the user whose hierarchy is wanted, separately from the caller in userContext.
   */
  default UserOrgHierarchy getUserOrgHierarchy(UserContext userContext, AdapterAttributes adapterAttributes, String userId) {
    throw new AdapterImplementationNotFoundException(adapterAttributes.getAdapterType());
  }

  /**
   * Check if a one time access token is valid for a particular device udid.
   *
   * @param adapterAttributes connection attributes.
   * @param deviceUdid device udid.
   * @param token one time access token.
   * @return whether the token is valid.
   */
  default boolean isOneTimeAccessTokenValid(AdapterAttributes adapterAttributes, String deviceUdid, String token) {
    // The default throws rather than returning false, so it never itself reports a token as
    // invalid.
    throw new AdapterImplementationNotFoundException(adapterAttributes.getAdapterType());
  }

  /**
   * The order and any duplicates in userIdList are whatever the caller passes. The default reads
   * none of it.
   */
  default List<User> getRecentlyVisitedUserDetails(UserContext userContext, AdapterAttributes adapterAttributes, final List<String> userIdList) {
    throw new AdapterImplementationNotFoundException(adapterAttributes.getAdapterType());
  }

  /**
   * Takes no id argument, only adapterAttributes.
   */
  default String getGroupUuidById(AdapterAttributes adapterAttributes) {
    throw new AdapterImplementationNotFoundException(adapterAttributes.getAdapterType());
  }

  /**
   * groupUuid is a String, the same type that getGroupUuidById returns. The default reads only the
   * adapter type.
   */
  default String getMdmConsoleUrl(AdapterAttributes adapterAttributes, String groupUuid) {
    throw new AdapterImplementationNotFoundException(adapterAttributes.getAdapterType());
  }

}
