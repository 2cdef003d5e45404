package com.vmware.endusercatalog.auth.token;

import io.jsonwebtoken.impl.DefaultClaims;

import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Represents the additional set of claims besides the standard claims supported
 * by {@link io.jsonwebtoken.Claims}.
 */
public class AuthTokenClaims extends DefaultClaims {
    /**
     * Initialize a new instance with no initial values.
     */
    public AuthTokenClaims() {
    }

    /**
     * Initialize a new instance from existing claims.
     * @param claims the claims from which to initialize the new instance.
     */
    public AuthTokenClaims(final Map<String, Object> claims) {
        // Starts from the given claim entries, so custom and registered claims read back through
        // the getters.
        super(claims);
    }

    /**
     * Get the device Id.
     * @return the device Id.
     */
    public String getDeviceId() {
        return getString(AuthTokenConstants.CLAIM_DEVICE_ID);
    }

    /**
     * Set the device Id.
     * @param deviceId the device Id to set.
     * @return the AuthTokenClaims instance after the operation.
     */
    public AuthTokenClaims setDeviceId(final String deviceId) {
        // Each setter returns this so calls can chain, as addMandatoryClaims does.
        setValue(AuthTokenConstants.CLAIM_DEVICE_ID, deviceId);
        return this;
    }

    /**
     * Get the device type.
     * @return the device type.
     */
    public String getDeviceType() {
        return getString(AuthTokenConstants.CLAIM_DEVICE_TYPE);
    }

    /**
     * Set the device type.
     * @param deviceType the device type to set.
     * @return the AuthTokenClaims instance after the operation.
     */
    public AuthTokenClaims setDeviceType(final String deviceType) {
        setValue(AuthTokenConstants.CLAIM_DEVICE_TYPE, deviceType);
        return this;
    }

    /**
     * Get the principal.
     * @return the principal.
     */
    public String getPrincipal() {
        return getString(AuthTokenConstants.CLAIM_PRINCIPAL);
    }

    /**
     * Set the principal.
     * @param principal the principal to set.
     * @return the AuthTokenClaims instance after the operation.
     */
    public AuthTokenClaims setPrincipal(final String principal) {
        setValue(AuthTokenConstants.CLAIM_PRINCIPAL, principal);
        return this;
    }

    /**
     * Get the principal type.
     * @return the principal type.
     */
    public String getPrincipalType() {
        return getString(AuthTokenConstants.CLAIM_PRINCIPAL_TYPE);
    }

    /**
     * Set the principal type.
     * @param principalType the principal type to set.
     * @return the AuthTokenClaims instance after the operation.
     */
    public AuthTokenClaims setPrincipalType(final String principalType) {
        setValue(AuthTokenConstants.CLAIM_PRINCIPAL_TYPE, principalType);
        return this;
    }

    /**
     * Get the domain.
     * @return the domain.
     */
    public String getDomain() {
        return getString(AuthTokenConstants.CLAIM_DOMAIN);
    }

    /**
     * Set the domain.
     * @param domain the domain to set.
     * @return the AuthTokenClaims instance after the operation.
     */
    public AuthTokenClaims setDomain(final String domain) {
        setValue(AuthTokenConstants.CLAIM_DOMAIN, domain);
        return this;
    }

    /**
     * Get the external user Id.
     * @return the external user Id.
     */
    public String getExternalUserId() {
        return getString(AuthTokenConstants.CLAIM_EXTERNAL_USER_ID);
    }

    /**
     * Set the external user Id.
     * @param externalUserId the external user Id to set.
     * @return the AuthTokenClaims instance after the operation.
     */
    public AuthTokenClaims setExternalUserId(final String externalUserId) {
        setValue(AuthTokenConstants.CLAIM_EXTERNAL_USER_ID, externalUserId);
        return this;
    }

    /**
     * Get the email.
     * @return the email.
     */
    public String getEmail() {
        return getString(AuthTokenConstants.CLAIM_EMAIL);
    }

    /**
     * Set the email.
     * @param email the email to set.
     * @return the AuthTokenClaims instance after the operation.
     */
    public AuthTokenClaims setEmail(final String email) {
        setValue(AuthTokenConstants.CLAIM_EMAIL, email);
        return this;
    }

    /**
     * Get the group Id.
     * @return the group Id.
     */
    public String getGroupId() {
        return getString(AuthTokenConstants.CLAIM_GROUP_ID);
    }

    /**
     * Set the group Id.
     * @param groupId the group Id to set.
     * @return the AuthTokenClaims instance after the operation.
     */
    public AuthTokenClaims setGroupId(final String groupId) {
        setValue(AuthTokenConstants.CLAIM_GROUP_ID, groupId);
        return this;
    }

    /**
     * Get the identity provider.
     * @return the identity provider.
     */
    public String getIdentityProvider() {
        return getString(AuthTokenConstants.CLAIM_IDENTITY_PROVIDER);
    }

    /**
     * Set the identity provider.
     * @param identityProvider the identity provider to set.
     * @return the AuthTokenClaims instance after the operation.
     */
    public AuthTokenClaims setIdentityProvider(final String identityProvider) {
        setValue(AuthTokenConstants.CLAIM_IDENTITY_PROVIDER, identityProvider);
        return this;
    }

    /**
     * Get the scope.
     * @return the scope.
     */
    public String getScope() {
        return getString(AuthTokenConstants.CLAIM_SCOPE);
    }

    /**
     * Set the scope.
     * @param scope the scope to set.
     * @return the AuthTokenClaims instance after the operation.
     */
    public AuthTokenClaims setScope(final String scope) {
        setValue(AuthTokenConstants.CLAIM_SCOPE, scope);
        return this;
    }

    /**
     * Covers the registered claims plus every custom claim here, matching the fields in equals, so
     * equal claims hash equally. Any other key in the map is ignored.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder(AuthTokenConstants.INITIAL_ODD_NUMBER_TO_GENERATE_HASH,
                AuthTokenConstants.MULTIPLIER_ODD_NUMBER_TO_GENERATE_HASH)
                .append(getIssuer())
                .append(getSubject())
                .append(getAudience())
                .append(getExpiration())
                .append(getNotBefore())
                .append(getIssuedAt())
                .append(getId())
                .append(getDeviceId())
                .append(getDeviceType())
                .append(getPrincipal())
                .append(getPrincipalType())
                .append(getIdentityProvider())
                .append(getScope())
                .append(getDomain())
                .append(getExternalUserId())
                .append(getGroupId())
                .append(getEmail()).build();
    }

    /**
     * Replaces the base class's map equality. Only the listed claims are compared, so two
     * instances differing in any other key are equal.
     */
    @Override
    public boolean equals(final Object o) {
        if (Objects.isNull(o)) {
            return false;
        }
        // instanceof lets a subclass instance compare equal to this one.
        if (!(o instanceof AuthTokenClaims)) {
            return false;
        }

        final AuthTokenClaims otherClaims = (AuthTokenClaims) o;
        // Fields are compared through their getters, so a missing key and a null value compare the
        // same.
        return new EqualsBuilder()
                .append(getIssuer(), otherClaims.getIssuer())
                .append(getSubject(), otherClaims.getSubject())
                .append(getAudience(), otherClaims.getAudience())
                .append(getExpiration(), otherClaims.getExpiration())
                .append(getNotBefore(), otherClaims.getNotBefore())
                .append(getIssuedAt(), otherClaims.getIssuedAt())
                .append(getId(), otherClaims.getId())
                .append(getDeviceId(), otherClaims.getDeviceId())
                .append(getDeviceType(), otherClaims.getDeviceType())
                .append(getPrincipal(), otherClaims.getPrincipal())
                .append(getPrincipalType(), otherClaims.getPrincipalType())
                .append(getIdentityProvider(), otherClaims.getIdentityProvider())
                .append(getScope(), otherClaims.getScope())
                .append(getDomain(), otherClaims.getDomain())
                .append(getExternalUserId(), otherClaims.getExternalUserId())
                .append(getGroupId(), otherClaims.getGroupId())
                .append(getEmail(), otherClaims.getEmail()).build();
    }
}
