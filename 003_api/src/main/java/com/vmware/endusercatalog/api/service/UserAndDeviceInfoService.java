/*
 * Converts a UserContext to and from a colon-delimited string holding tenant id, user id, user
 * UUID, device id and device type, and uses the same compiled pattern to validate such strings and
 * to pick tenant adapters for them. The constructor assembles one regex of named groups, and each
 * parsing method matches the whole input against it, returns an empty Optional on mismatch and
 * reads fields back by group name. Parsing also loads the tenant's toggles and derives a user
 * agent from the adapter mode. getTenantAdapters loads the tenant from the repository and switches
 * to MDM-only adapters when a mixed tenant's record carries no user UUID. A null string or context
 * throws IllegalArgumentException.
 */
package com.vmware.endusercatalog.api.service;

import com.google.common.base.Preconditions;
import com.vmware.endusercatalog.domain.AdapterType;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.domain.mdm.MdmAdapterAttributes;
import com.vmware.endusercatalog.domain.toggles.FeatureType;
import com.vmware.endusercatalog.repositories.CatalogRepository;
import com.vmware.endusercatalog.repositories.TenantAdapters;
import com.vmware.endusercatalog.toggles.TogglesService;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * This class provides methods for user and device information such as:
 *  - Getting a delimited user and device string
 *  - Getting the user context from the delimited string
 */
@Service
public class UserAndDeviceInfoService {
  /**
   * The same delimiter joins the fields when building and separates the groups in the parsing
   * pattern, so changing it changes both the format and the parser.
   */
  public static final String USER_AND_DEVICE_INFO_DELIMITER = ":";
  private static final String TENANT_ID_GROUP_NAME         = "tenantId";
  private static final String USER_ID_GROUP_NAME           = "userId";
  private static final String USER_UUID_GROUP_NAME         = "userUuid";
  private static final String DEVICE_ID_GROUP_NAME         = "deviceId";
  private static final String DEVICE_TYPE_GROUP_NAME       = "deviceType";
  /**
   * Tenant id starts with a letter, is followed by up to 62 letters, digits or hyphens (1 to 63
   * characters in all), and the lookbehind rejects a trailing hyphen: "acme-1" matches, while
   * "acme-" and "1acme" do not.
   */
  private static final String TENANT_ID_PATTERN            = "[a-zA-Z][a-zA-Z0-9-]{0,62}(?<!-)";
  /**
   * One or more characters outside Unicode category C, so the user id group can never be empty.
   */
  private static final String PRINTABLE_CHARACTER_PATTERN  = "\\P{C}+";
  /**
   * Zero or more such characters, which lets the UUID, device id and device type fields be empty.
   */
  private static final String PRINTABLE_CHARACTER_OPTIONAL_PATTERN = "\\P{C}*";
  /**
   * These four pieces wrap a name and a sub-pattern into a named group of the form
   * "(?<name>pattern)".
   */
  private static final String GROUP_NAME_REGEX_PREFIX      = "?<";
  private static final String GROUP_REGEX_PREFIX           = "(";
  private static final String GROUP_NAME_REGEX_SUFFIX      = ">";
  private static final String GROUP_REGEX_SUFFIX           = ")";

  /**
   * Compiled once in the constructor and shared by all calls; each call creates its own Matcher.
   */
  private final Pattern delimitedUserAndDeviceInfoPattern;

  /**
   * Injected by Spring after construction; only the parsing method uses it, to load per-tenant
   * toggles.
   */
  @Autowired
  private TogglesService togglesService;

  /**
   * Injected by Spring; only getTenantAdapters uses it.
   */
  @Autowired
  private CatalogRepository catalogRepository;

  public UserAndDeviceInfoService() {
    // Pattern to validate and parse delimited string:
    //   "^(?<tenantId>[a-zA-Z][a-zA-Z0-9-]{0,62}(?<!-)):(?<userId>\P{C}+):(?<userUuid>\P{C}*):
    //      (?<deviceId>\P{C}*):(?<deviceType>\P{C}*)$"
    // Note: \P{C} matches printable characters, i.e., does not match control characters or other invisible characters.
    String tenantIdGroupRegex   = buildGroupRegex(TENANT_ID_GROUP_NAME, TENANT_ID_PATTERN);
    String userIdGroupRegex     = buildGroupRegex(USER_ID_GROUP_NAME, PRINTABLE_CHARACTER_PATTERN);
    String userUuidGroupRegex   = buildGroupRegex(USER_UUID_GROUP_NAME, PRINTABLE_CHARACTER_OPTIONAL_PATTERN);
    String deviceIdGroupRegex   = buildGroupRegex(DEVICE_ID_GROUP_NAME, PRINTABLE_CHARACTER_OPTIONAL_PATTERN);
    String deviceTypeGroupRegex = buildGroupRegex(DEVICE_TYPE_GROUP_NAME, PRINTABLE_CHARACTER_OPTIONAL_PATTERN);

    // No anchors are added because every caller uses matches(), which must consume the whole
    // input.
    this.delimitedUserAndDeviceInfoPattern = Pattern.compile(
        String.join(
            USER_AND_DEVICE_INFO_DELIMITER,
            tenantIdGroupRegex, userIdGroupRegex, userUuidGroupRegex, deviceIdGroupRegex, deviceTypeGroupRegex));
  }

  /**
   * Constructs a delimited string representation of a user and device. Uses colon (:) as the delimiter. For example:
   * "<tenantId>:<userId>:<userUuid>:<deviceId>:<deviceType>".
   */
  public String getDelimitedUserAndDeviceInfo(UserContext userContext) {
    validateUserContext(userContext);

    // Null optional fields become empty strings so the output always has five fields; tenant "t1",
    // user "u1" and no UUID, device or type give "t1:u1:::".
    String authenticatedUserUuid = StringUtils.defaultString(userContext.getAuthenticatedUserUUID());
    String deviceId              = StringUtils.defaultString(userContext.getDeviceUdid());
    String deviceType            = StringUtils.defaultString(userContext.getDeviceType());

    return String.join(
        USER_AND_DEVICE_INFO_DELIMITER,
        userContext.getTenantCode(),
        userContext.getAuthenticatedUserId(),
        authenticatedUserUuid,
        deviceId,
        deviceType);
  }

  private void validateUserContext(UserContext userContext) {
    Preconditions.checkArgument(userContext != null, "UserContext can't be null");
  }

  /**
   * Deconstructs a delimited representation of a user and device. The input is of the form:
   * "<tenantId>:<userId>:<userUuid>:<deviceId>:<deviceType>".
   */
  public Optional<UserContext> getUserContextFromDelimitedUserAndDeviceInfo(
      TenantAdapters tenantAdapters, String delimitedUserAndDeviceInfo, Locale userLocale) {
    validateDelimitedUserAndDeviceInfo(delimitedUserAndDeviceInfo);

    // All five groups are mandatory parts of the pattern, so after a match, reading a group that
    // matched nothing yields "" rather than null.
    Matcher matcher = delimitedUserAndDeviceInfoPattern.matcher(delimitedUserAndDeviceInfo);
    if (!matcher.matches()) {
      return Optional.empty();
    }

    String tenantId = getGroupValue(matcher, TENANT_ID_GROUP_NAME);
    String deviceId = getGroupValue(matcher, DEVICE_ID_GROUP_NAME);

    // Toggles are fetched on every parse for the parsed tenant, not cached here.
    Map<FeatureType, Boolean> toggles = togglesService.getToggles(tenantId);

    // The delimited form carries no user name, so the builder gets an empty name.
    UserContext userContext = new UserContext.Builder()
        .withTenantCode(tenantId)
        .withAuthenticatedUserId(getGroupValue(matcher, USER_ID_GROUP_NAME))
        .withAuthenticatedUserUUID(getGroupValue(matcher, USER_UUID_GROUP_NAME))
        .withDeviceUdid(deviceId)
        .withDeviceType(getGroupValue(matcher, DEVICE_TYPE_GROUP_NAME))
        .withAuthenticatedUserName("")
        .withUserAgent(getUserAgent(tenantAdapters, deviceId))
        .withToggles(toggles)
        .withUserLocale(userLocale)
        .build();

    return Optional.of(userContext);
  }

  /**
   * A method to check if a delimited string representation of a user and device is valid or not.
   */
  public boolean isValidDelimitedUserAndDeviceInfo(String delimitedUserAndDeviceInfo) {
    validateDelimitedUserAndDeviceInfo(delimitedUserAndDeviceInfo);

    return delimitedUserAndDeviceInfoPattern.matcher(delimitedUserAndDeviceInfo).matches();
  }

  /**
   * A method to get Tenant Adapters based on the userDeviceRecord.
   */
  public Optional<TenantAdapters> getTenantAdapters(String tenantId, String userDeviceRecord) {
    // hasText is false for null, empty and whitespace-only ids, and each of these throws
    // IllegalArgumentException.
    Preconditions.checkArgument(org.springframework.util.StringUtils.hasText(tenantId), "Tenant id cannot be null");

    validateDelimitedUserAndDeviceInfo(userDeviceRecord);

    Matcher userDeviceRecordMatcher = delimitedUserAndDeviceInfoPattern.matcher(userDeviceRecord);
    if (!userDeviceRecordMatcher.matches()) {
      return Optional.empty();
    }

    // An unknown tenant yields an empty result, the same as a record that doesn't match.
    Optional<TenantAdapters> tenantAdaptersOpt = catalogRepository.getTenant(tenantId);
    if (!tenantAdaptersOpt.isPresent()) {
      return Optional.empty();
    }

    TenantAdapters tenantAdapters = tenantAdaptersOpt.get();
    // The UUID field of the record is what decides between Workspace and MDM authentication below.
    String idmUserId = getGroupValue(userDeviceRecordMatcher, USER_UUID_GROUP_NAME);

    // A user authenticated by MDM on a tenant with both Workspace and MDM configured gets MDM only adapters.
    AdapterType authAdapterType = findAuthAdapterType(tenantAdapters, idmUserId);
    // Example: a tenant with both configured and the record "t1:u1::d1:ios" has an empty UUID, so
    // it resolves to MDM and gets MDM-only adapters.
    if (authAdapterType == AdapterType.MDM && bothWorkspaceAndMdmConfigured(tenantAdapters)) {
      return Optional.of(TenantAdapters.convertToMdmOnlyTenantAdapters(tenantAdapters));
    }

    return tenantAdaptersOpt;
  }

  /**
   * A single-mode tenant decides the type on its own; only a mixed tenant looks at the UUID, where
   * non-blank means WORKSPACE and blank or null means MDM.
   */
  private AdapterType findAuthAdapterType(TenantAdapters tenantAdapters, String idmUserId) {
    if (tenantAdapters.isMdmOnlyMode()) {
      return AdapterType.MDM;
    } else if (tenantAdapters.isWorkspaceOnlyMode()) {
      return AdapterType.WORKSPACE;
    }

    if (org.springframework.util.StringUtils.hasText(idmUserId)) {
      return AdapterType.WORKSPACE;
    }
    return AdapterType.MDM;
  }

  private boolean bothWorkspaceAndMdmConfigured(TenantAdapters tenantAdapters) {
    return tenantAdapters.isWorkspaceConfigured() && tenantAdapters.isMdmConfigured();
  }

  private void validateDelimitedUserAndDeviceInfo(String delimitedUserAndDeviceInfo) {
    Preconditions.checkArgument(delimitedUserAndDeviceInfo != null, "Delimited user and device info can't be null");
  }

  private String buildGroupNameRegex(String groupName) {
    return StringUtils.join(GROUP_NAME_REGEX_PREFIX, groupName, GROUP_NAME_REGEX_SUFFIX);
  }

  /**
   * Example: "deviceId" with the optional printable pattern becomes "(?<deviceId>\P{C}*)".
   */
  private String buildGroupRegex(String groupName, String pattern) {
    return StringUtils.join(GROUP_REGEX_PREFIX, buildGroupNameRegex(groupName), pattern, GROUP_REGEX_SUFFIX);
  }

  private String getGroupValue(Matcher matcher, String groupName) {
    return matcher.group(groupName);
  }

  /**
   * A blank device id gives an empty user agent before any mode check, so the adapters are not
   * consulted in that case.
   */
  private String getUserAgent(TenantAdapters tenantAdapters, String deviceId) {
    if (StringUtils.isBlank(deviceId)) {
      return "";
    }

    if (tenantAdapters.isWorkspaceOnlyMode()) {
      return "awjade";
    }

    // Reached only for tenants that are not Workspace-only; the MDM attribute for hub catalog
    // support picks "awjade (HubApp)" over the plain value.
    MdmAdapterAttributes mdmAdapterAttributes = tenantAdapters.getAttributes(MdmAdapterAttributes.class);
    if (mdmAdapterAttributes.isHubCatalogSupported()) {
      return "awjade (HubApp)";
    }

    return "awjade";
  }
}
