/*
 * Holds the identity, device, locale and feature toggles of the user behind a request, plus a few
 * mutable per-request values such as the access token and session id. Instances come only from the
 * nested Builder, either through the plain with-methods or through Jackson, which reads the short
 * JSON keys via the withJson-prefixed methods. The constructor validates required values, fills
 * defaults and then derives two identifiers: greenBoxUserId from tenant and user id, and
 * cacheUserId from those plus the device fields. Equality and hashCode use only locale and
 * greenBoxUserId, so contexts for the same tenant, user and locale compare equal even when their
 * device or agent differ.
 */
package com.vmware.endusercatalog.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.google.common.base.Enums;
import com.google.common.base.Preconditions;
import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;
import com.vmware.endusercatalog.domain.toggles.FeatureType;
import com.vmware.endusercatalog.utils.UniqueIdCreator;
import com.vmware.endusercatalog.utils.UrlUtils;
import com.vmware.endusercatalog.utils.UserAgentResolver;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import lombok.EqualsAndHashCode;

import org.springframework.util.StringUtils;

/**
 * Encapsulates all the information for the current user requesting the data.
 * Used to uniquely identify a (tenant, user) given a user session.
 */
@EqualsAndHashCode(of = {"locale", "greenBoxUserId"})
@JsonDeserialize(builder = UserContext.Builder.class)
public class UserContext {

    // Returned by getDeviceUdid and getDeviceType in place of null, so callers never see null for
    // those two values.
    private static final String EMPTY_STRING = "";
    /**
     * Cache version; the builder defaults it to "1".
     */
    @JsonProperty("cv")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private final String cacheVersion;

    @JsonProperty("a")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private final String authenticatedUserId;

    @JsonProperty("au")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private final String authenticatedUserUUID;

    @JsonProperty("at")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private final String authenticatedUserName;


    @JsonProperty("ae")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private final AuthErrorType authErrorType;

    @JsonProperty("du")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private final String deviceUdid;

    @JsonProperty("dt")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private final String deviceType;

    // Primitive boolean with no inclusion rule, so "e" is written even when false.
    @JsonProperty("e")
    private final boolean enrolled;

    @JsonIgnore
    private final Locale locale;

    @JsonProperty("t")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private final String tenantCode;

    // Read-only view from Collections.unmodifiableMap; always written as "tg", even when empty.
    @JsonProperty("tg")
    private final Map<FeatureType, Boolean> toggles;

    // Not final: setUserIdMismatch can change it after construction, and it is written as "u" even
    // when false.
    @JsonProperty("u")
    private boolean userIdMismatch;

    @JsonProperty("ua")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private final String userAgent;

    @JsonProperty("gi")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private final String groupId;

    @JsonProperty("pg")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private final String parentGroupId;

    @JsonProperty("ud")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private final String domainName;

    // The JsonIgnore fields here and below are never serialized; setters fill the mutable ones
    // after construction, and the constructor fills the two derived ids.
    @JsonIgnore
    private int expiryTime;

    @JsonIgnore
    private String accessToken;

    @JsonIgnore
    private String sessionId;
    
    @JsonIgnore
    private String greenBoxUserId;

    @JsonIgnore
    private String cacheUserId;

    @JsonIgnore
    private String xForwardedFor;

    @JsonProperty("dn")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private final String directoryName;

    @JsonProperty("idp")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private AdapterType authAdapter;

    @JsonProperty("admin")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private final AdminDetails adminDetails;

    @JsonProperty("ou")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private String oktaUserId;

    @JsonProperty("isp")
    private boolean isOktaUserChangePasswordAllowed;

    @JsonProperty("isa")
    private final boolean isAdminUser;


    // Each Preconditions failure throws IllegalArgumentException with the given message, so a
    // Builder missing tenant, user id, user name, user agent or toggles cannot produce an
    // instance.
    public UserContext(Builder builder) {

        Preconditions.checkArgument(builder.tenantCode != null, "Tenant code is null.");
        Preconditions.checkArgument(builder.authenticatedUserId != null, "Authenticated userId  is null.");
        Preconditions.checkArgument(builder.authenticatedUserName != null, "Authenticated user name cannot be null");
        Preconditions.checkArgument(builder.userAgent != null, "User Agent is null");
        Preconditions.checkArgument(builder.toggles != null, "toggles can't be null");

        this.tenantCode = builder.tenantCode;
        this.deviceUdid = builder.deviceUdid;
        this.authenticatedUserId = builder.authenticatedUserId;
        this.authenticatedUserUUID = builder.authenticatedUserUUID;
        this.authenticatedUserName = builder.authenticatedUserName;
        this.deviceType = builder.deviceType;
        this.enrolled = builder.enrolled;
        this.userIdMismatch = builder.userIdMismatch;
        // A missing locale falls back to English, so getLocaleAsString yields "en" and never hits
        // a null locale.
        this.locale = builder.locale == null ? Locale.ENGLISH : builder.locale;
        this.userAgent = builder.userAgent;
        this.toggles = Collections.unmodifiableMap(builder.toggles);
        // The builder keeps the error type as its enum name; valueOf turns it back and throws
        // IllegalArgumentException for a name that is not an AuthErrorType constant.
        this.authErrorType = builder.authErrorType == null ? null : AuthErrorType.valueOf(builder.authErrorType);
        this.cacheVersion = builder.cacheVersion;
        this.groupId = builder.groupId;
        this.parentGroupId = builder.parentGroupId;
        this.domainName = builder.domainName;
        this.directoryName = builder.directoryName;
        this.authAdapter = builder.authAdapter;
        this.adminDetails = builder.adminDetails;
        this.isAdminUser = builder.isAdminUser;
        this.oktaUserId = builder.oktaUserId;
        this.isOktaUserChangePasswordAllowed = builder.isOktaUserChangePasswordAllowed;

        // Must run after tenantCode, authenticatedUserId, deviceUdid and deviceType are assigned,
        // because both derivations read those fields; moving these calls above the assignments
        // would hash nulls.
        createGreenBoxUserId();
        createCacheUserId();

    }
    
    /**
     * Create a URL-encoded Base64 SHA-1 hash of the tenant code and user id
     */
    @SuppressWarnings({ "deprecation" })
    private void createGreenBoxUserId() {
        // Guava marks Hashing.sha1 as deprecated, which is what the SuppressWarnings on this
        // method silences.
        final Hasher hasher = Hashing.sha1().newHasher();
        // Tenant bytes are fed first, then user id bytes, both as UTF-8, so the same pair always
        // yields the same hash.
        hasher.putBytes(this.getTenantCode().getBytes(StandardCharsets.UTF_8));
        hasher.putBytes(this.getAuthenticatedUserId().getBytes(StandardCharsets.UTF_8));
        // SHA-1 gives 20 bytes, which standard Base64 turns into 28 characters ending in one "="
        // and possibly containing "+" or "/". The result then goes through UrlUtils.urlEncode.
        this.greenBoxUserId = UrlUtils.urlEncode(Base64.getEncoder().encodeToString(hasher.hash().asBytes()));
    }

    /**
     * Create the unique ID for the cache from the tenant code, user id, device UDID and device type
     */
    private void createCacheUserId() {
        // Reads the raw device fields, which may be null, not the getters that substitute an empty
        // string.
        cacheUserId = UniqueIdCreator.createCacheId(tenantCode, authenticatedUserId, deviceUdid, deviceType);
    }

    @JsonIgnore
    public String getGreenBoxUserId() {
        // Derived in the constructor and never reassigned, so it stays in step with tenantCode and
        // authenticatedUserId; together with locale it drives equals and hashCode.
        return this.greenBoxUserId;
    }

    public String getOktaUserId() {
        return oktaUserId;
    }

    public void setOktaUserId(final String oktaUserId) {
        // Changing this after construction does not touch greenBoxUserId or cacheUserId.
        this.oktaUserId = oktaUserId;
    }

    public void setOktaUserChangePasswordAllowed(final boolean oktaUserChangePasswordAllowed) {
        this.isOktaUserChangePasswordAllowed = oktaUserChangePasswordAllowed;
    }

    @JsonIgnore
    public String getCacheUserId() {
        // Not serialized; a context rebuilt from JSON derives it again from the deserialized
        // tenant, user and device fields.
        return cacheUserId;
    }

    /**
     * The organization-id of the current organization
     *
     * @return Organization-ID string
     */
    @JsonIgnore
    public String getTenantCode() {
        return tenantCode;
    }

    /**
     * The UDID of the device used for the request
     *
     * @return UDID string, empty if unknown
     */
    @JsonIgnore
    public String getDeviceUdid() {
        return deviceUdid == null ? EMPTY_STRING : deviceUdid;
    }

    /**
     * The user ID of the user associated with the current user
     *
     * @return User ID string
     */
    @JsonIgnore
    public String getAuthenticatedUserId() {
        return authenticatedUserId;
    }

    @JsonIgnore
    public String getAuthenticatedUserUUID() {
        return authenticatedUserUUID;
    }

    /**
     * The user name of the user associated with the current user
     *
     * @return User name string
     */
    @JsonIgnore
    public String getAuthenticatedUserName() {
        return authenticatedUserName;
    }

    /**
     * The Type of the device used for the request
     *
     * @return device type string, empty if unknown
     */
    @JsonIgnore
    public String getDeviceType() {
        return deviceType == null ? EMPTY_STRING : deviceType;
    }

    @JsonIgnore
    public Locale getLocale() {
        return locale;
    }

    @JsonProperty("l")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public String getLocaleAsString() {
        // Serialized as "l"; Builder.withJsonL accepts it on the way back as a Locale.
        return locale.toString();
    }

    @JsonIgnore
    public String getUserAgent() {
        return userAgent;
    }

    @JsonIgnore
    public boolean isEnrolled() {
        return enrolled;
    }

    @JsonIgnore
    public boolean isUserIdMismatch() {
        return userIdMismatch;
    }

    @JsonIgnore
    public Map<FeatureType, Boolean> getToggles() {
        return toggles;
    }


    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    @JsonIgnore
    public String getAccessToken() {
        return this.accessToken;
    }

    @JsonIgnore
    public String getXForwardedFor() {
        return xForwardedFor;
    }

    public void setXForwardedFor(String xForwardedFor) {
        this.xForwardedFor = xForwardedFor;
    }

    @JsonIgnore
    public String getSessionId() {
        return this.sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }


    @JsonIgnore
    public int getExpiryTime() {
        return this.expiryTime;
    }

    public void setExpiryTime(int expiryTime) {
        this.expiryTime = expiryTime;
    }

    @JsonIgnore
    public AuthErrorType getAuthErrorType() {
        return authErrorType;
    }

    @JsonIgnore
    public boolean isToggleEnabled(final FeatureType featureType) {
        // An absent toggle counts as disabled, so withJsonTg dropping an unknown name leaves that
        // feature off.
        return toggles.getOrDefault(featureType, Boolean.FALSE);
    }

    @JsonIgnore
    public String getGroupId() {
        return groupId;
    }

    @JsonIgnore
    public String getParentGroupId() {
        return parentGroupId;
    }

    @JsonIgnore
    public String getDomainName() { return this.domainName; }

    @JsonIgnore
    public String getDirectoryName() { return this.directoryName; }

    @JsonIgnore
    public AdapterType getAuthAdapter() {
        return authAdapter;
    }

    @JsonIgnore
    public void setAuthAdapter(final AdapterType authAdapter) {
        this.authAdapter = authAdapter;
    }

    @JsonIgnore
    public AdminDetails getAdminDetails() {
        return this.adminDetails;
    }

    @JsonIgnore
    public boolean isAdminUser() {
        return this.isAdminUser;
    }

    @JsonIgnore
    public boolean isOktaUserChangePasswordAllowed() {
        return this.isOktaUserChangePasswordAllowed;
    }

    public void setUserIdMismatch(final boolean userIdMismatch) {
        this.userIdMismatch = userIdMismatch;
    }

    @JsonIgnore
    public boolean isHubApp() {
        return UserAgentResolver.isHubApp(userAgent);
    }

    @JsonIgnore
    public boolean isHubBrowser() {
        // True when the resolver does not classify the agent as a native app and the V2_HUB toggle
        // is on.
        return !UserAgentResolver.isNativeApp(userAgent) && isToggleEnabled(FeatureType.V2_HUB);
    }

    @JsonIgnore
    public boolean isHub() {
        // A request counts as Hub either from a Hub app agent or from the toggle-gated browser
        // case in isHubBrowser.
        return isHubApp() || isHubBrowser();
    }


    @JsonIgnore
    public boolean isWS1App() {
        // Native apps that the resolver also reports as Hub apps are excluded here.
        return UserAgentResolver.isNativeApp(userAgent) && !isHubApp();
    }

    // Jackson calls the methods named withJson plus a capitalized key, so "a" maps to withJsonA,
    // "tg" to withJsonTg and "isa" to withJsonIsa. Keys with no matching method, such as "cv" or
    // "au" fields absent from the class, are skipped because ignoreUnknown is set.
    @JsonPOJOBuilder(buildMethodName = "build", withPrefix = "withJson")
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Builder {

        /**
         * No with-method sets this field, so a built context keeps "1" unless same-package code
         * assigns the field directly; a "cv" key in JSON is skipped on read.
         */
        String cacheVersion = "1";
        String authenticatedUserId;
        String authenticatedUserUUID;
        String authenticatedUserName;
        String authErrorType;
        String deviceUdid;
        boolean enrolled;
        String deviceType;
        Locale locale;
        String tenantCode;
        boolean userIdMismatch;
        String userAgent;
        Map<FeatureType, Boolean> toggles;
        String groupId;
        String parentGroupId;
        String domainName;
        String directoryName;
        AdapterType authAdapter;
        AdminDetails adminDetails;
        boolean isAdminUser;
        String oktaUserId;
        boolean isOktaUserChangePasswordAllowed;

        public Builder withAuthenticatedUserId(final String authenticatedUserId) {
            this.authenticatedUserId = authenticatedUserId;
            return this;
        }

        public Builder withJsonA(final String authenticatedUserId) {
            return withAuthenticatedUserId(authenticatedUserId);
        }
	
        public Builder withAuthenticatedUserUUID(final String authenticatedUserUUID) {
            this.authenticatedUserUUID = authenticatedUserUUID;
            return this;
        }
	
	public Builder withJsonAu(final String authenticatedUserUUID) {
            return withAuthenticatedUserUUID(authenticatedUserUUID);
        }

        public Builder withJsonOu(final String oktaUserId) {
            return withOktaUserId(oktaUserId);
        }

        public Builder withAuthenticatedUserName(final String authenticatedUserName) {
            this.authenticatedUserName = authenticatedUserName;
            return this;
        }

        public Builder withJsonAt(final String authenticatedUserName) {
            return withAuthenticatedUserName(authenticatedUserName);
        }


        public Builder withAuthErrorType(AuthErrorType authErrorType) {
            // Stores the enum's name so that both Java callers and JSON reach the same string
            // field; the constructor converts it back with valueOf.
            return withJsonAe(authErrorType == null ? null : authErrorType.name());
        }

        public Builder withJsonAe(final String authErrorType) {
            this.authErrorType = authErrorType;
            return this;
        }

        public Builder withDeviceUdid(final String deviceUdid) {
            this.deviceUdid = deviceUdid;
            return this;
        }

        public Builder withJsonDu(final String deviceUdid) {
            return withDeviceUdid(deviceUdid);
        }

        public Builder withDeviceType(final String deviceType) {
            this.deviceType = deviceType;
            return this;
        }

        public Builder withJsonDt(final String deviceType) {
            return withDeviceType(deviceType);
        }

        public Builder withDeviceEnrolled(final boolean enrolled) {
            this.enrolled = enrolled;
            return this;
        }

        public Builder withJsonE(final boolean enrolled) {
            return withDeviceEnrolled(enrolled);
        }

        public Builder withUserLocale(final Locale locale) {
            // Both paths store the locale as given; a null here becomes English only in the
            // constructor.
            return withJsonL(locale);
        }

        public Builder withJsonL(final Locale locale) {
            this.locale = locale;
            return this;
        }

        public Builder withTenantCode(final String tenantCode) {
            this.tenantCode = tenantCode;
            return this;
        }

        public Builder withJsonT(final String tenantCode) {
            return withTenantCode(tenantCode);
        }

        public Builder withToggles(final Map<FeatureType, Boolean> toggles) {
            this.toggles = toggles;
            return this;
        }

        /**
         * Keeps only keys that name a FeatureType constant. For example, an entry for "V2_HUB" is
         * kept as FeatureType.V2_HUB, while a name that is not a constant is dropped instead of
         * failing deserialization.
         */
        public Builder withJsonTg(final Map<String, Boolean> toggles) {
            final HashMap<FeatureType, Boolean> validToggles = new HashMap<>();
            toggles.forEach((key, value) -> Enums.getIfPresent(FeatureType.class, key).toJavaUtil().ifPresent(featureType -> {
                validToggles.put(featureType, value);
            }));
            return withToggles(validToggles);
        }

        public Builder withUserIdMismatch(final boolean userIdMismatch) {
            this.userIdMismatch = userIdMismatch;
            return this;
        }

        public Builder withJsonU(final boolean userIdMismatch) {
            return withUserIdMismatch(userIdMismatch);
        }

        public Builder withUserAgent(final String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        public Builder withJsonUa(final String userAgent) {
            return withUserAgent(userAgent);
        }

        public Builder withGroupId(final String groupId) {
            this.groupId = groupId;
            return this;
        }

        public Builder withJsonGi(final String groupId) {
            return withGroupId(groupId);
        }

        public Builder withParentGroupId(final String parentGroupId) {
            this.parentGroupId = parentGroupId;
            return this;
        }

        public Builder withJsonPg(final String parentGroupId) {
            return withParentGroupId(parentGroupId);
        }

        public Builder withDomainName(final String domainName) {
            // Null or blank input is ignored and leaves any earlier value in place; otherwise the
            // name is lowercased using the JVM default locale.
            if(StringUtils.hasText(domainName))
                this.domainName = domainName.toLowerCase(Locale.getDefault());
            return this;
        }

        public Builder withJsonUd(final String domainName) {
            return withDomainName(domainName);
        }

        public Builder withDirectoryName(final String directoryName) {
            // Same rule as withDomainName: blank input keeps the earlier value. toLowerCase()
            // without an argument also uses the JVM default locale.
            if(StringUtils.hasText(directoryName))
                this.directoryName = directoryName.toLowerCase();
            return this;
        }

        public Builder withJsonDn(final String directoryName) {
            return withDirectoryName(directoryName);
        }

        public Builder withAuthAdapter(final AdapterType authAdapter) {
            this.authAdapter = authAdapter;
            return this;
        }

        public Builder withJsonIdp(final AdapterType authAdapter) {
            return withAuthAdapter(authAdapter);
        }

        public Builder withAdminDetails(final AdminDetails adminDetails) {
            this.adminDetails = adminDetails;
            return this;
        }

        public Builder withJsonAdmin(final AdminDetails adminDetails) {
            return withAdminDetails(adminDetails);
        }

        public Builder withIsAdminUser(final boolean isAdminUser) {
            this.isAdminUser = isAdminUser;
            return this;
        }

        public Builder withIsOktaUserChangePasswordAllowed(final boolean isOktaUserChangePasswordAllowed) {
            this.isOktaUserChangePasswordAllowed = isOktaUserChangePasswordAllowed;
            return this;
        }

        public Builder withOktaUserId(final String oktaUserId) {
            this.oktaUserId = oktaUserId;
            return this;
        }

        public Builder withJsonIsp(final boolean isOktaUserChangePasswordAllowed) {
            return withIsOktaUserChangePasswordAllowed(isOktaUserChangePasswordAllowed);
        }

        public Builder withJsonIsa(final boolean isAdminUser) {
            return withIsAdminUser(isAdminUser);
        }




        public UserContext build() {
            // All validation and defaulting happen in the UserContext constructor, so this throws
            // IllegalArgumentException when a required value is missing.
            return new UserContext(this);
        }
    }
}
