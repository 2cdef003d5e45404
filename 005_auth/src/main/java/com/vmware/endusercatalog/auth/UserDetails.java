/*
 * Holds either the identity of an authenticated user (external id, user name, domain, group, type,
 * directory and UUID) or only an authentication error. Every constructor except the error one
 * chains down to the seven-argument constructor, which rejects a null external id or user name.
 * The group id and MDM mode are assigned after chaining, because the chained constructors do not
 * set them or reset them to null.
 */
package com.vmware.endusercatalog.auth;

import com.google.common.base.Preconditions;
import com.vmware.endusercatalog.domain.AuthErrorType;
import com.vmware.endusercatalog.domain.MdmUserMode;
import com.vmware.endusercatalog.domain.UserType;

import org.springframework.util.StringUtils;

/**
 * Value Object for Active Directory User details including the Externally assigned User Id and Username
 */
public class UserDetails {

    private final String externalUserId;
    private final String userName;
    private final String domainName;
    private String groupId;
    private UserType userType;
    private boolean externalIdPresent;
    private final AuthErrorType authErrorType;
    private MdmUserMode mdmUserMode;
    private String directoryName;
    private String userUUID;

    /**
     * All non-error instances pass through here, so their external id and user name are never
     * null, while authErrorType and mdmUserMode start as null.
     */
    public UserDetails(String externalUserId, String userUUid, String userName, UserType userType, String domainName,
            boolean externalIdPresent, String directoryName) {
        Preconditions.checkArgument(externalUserId != null, "External user ID can't be null.");
        Preconditions.checkArgument(userName != null, "MDM user ID can't be null.");
        this.externalUserId = externalUserId;
        this.userName = userName;
        this.domainName = domainName;
        this.userType = userType;
        this.authErrorType = null;
        this.externalIdPresent = externalIdPresent;
        this.mdmUserMode = null;
        this.directoryName = directoryName;
        this.userUUID = userUUid;
    }

    public UserDetails(String externalUserId, String userName, UserType userType, String domainName,
            boolean externalIdPresent) {
        this(externalUserId, null, userName, userType, domainName, externalIdPresent, null);
    }

    public UserDetails(String externalUserId, String userName, boolean externalIdPresent) {
        this(externalUserId, userName, null, externalIdPresent);
    }

    public UserDetails(String externalUserId, String userName) {
        this(externalUserId, userName, null, false);
    }

    public UserDetails(String externalUserId, String userName, String groupId, boolean externalIdPresent) {
        this(externalUserId, userName, groupId, null, externalIdPresent);
    }

    public UserDetails(String externalUserId, String userName, String groupId, MdmUserMode mdmUserMode) {
        // externalIdPresent is derived, not passed: it is true only when the external id contains
        // non-whitespace text, so "" or "  " gives false.
        this(externalUserId, userName, groupId, null, StringUtils.hasText(externalUserId));
        // This must follow the chained call, which ends in the base constructor that sets
        // mdmUserMode to null.
        this.mdmUserMode = mdmUserMode;
    }

    public UserDetails(String externalUserId, String userName, String groupId, UserType userType, boolean externalIdPresent) {
        this(externalUserId, userName, userType, null, externalIdPresent);
        // groupId is assigned here because the constructor it chains to takes no group id; the
        // four-argument constructors reach groupId only through this one.
        this.groupId = groupId;
    }

    /**
     * An error-only instance skips the null checks: every identity field is null,
     * externalIdPresent is false, and userType is null, so all type checks return false.
     */
    public UserDetails(AuthErrorType authErrorType) {
        this.externalUserId = null;
        this.userName = null;
        this.groupId = null;
        this.authErrorType = authErrorType;
        this.domainName = null;
    }

    public String getExternalUserId() {
        return externalUserId;
    }

    /**
     * A null userType makes this method, isJitUser and isOperatorUser all return false.
     */
    public boolean isLocalUser() {
        return userType == UserType.LOCAL;
    }

    public boolean isJitUser() {
        return userType == UserType.JIT;
    }


    public boolean isOperatorUser() {
        return userType == UserType.OPERATOR;
    }

    public boolean isExternalIdPresent() {
        return externalIdPresent;
    }

    public String getUserName() {
        return userName;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getDomainName() {
        return domainName;
    }

    public AuthErrorType getAuthErrorType() {
        return authErrorType;
    }

    public MdmUserMode getMdmUserMode() {
        return mdmUserMode;
    }

	public String getDirectoryName() {
		return directoryName;
	}

	public String getUserUUID() {
		return userUUID;
	}

}
