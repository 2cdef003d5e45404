package com.vmware.endusercatalog.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

/**
 * The response body returned containing the password policy.
 */
@Getter
@ToString
@Builder(builderClassName = "Builder")
@JsonDeserialize(builder = PasswordPolicyResponse.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PasswordPolicyResponse {

    /**
     * The minimum acceptable length of a password.
     */
    private final Integer minLen;

    /**
     * The minimum number of lower case characters that must be included in a password.
     */
    private final Integer minLower;

    /**
     * The minimum number of upper case characters that must be included in a password.
     */
    private final Integer minUpper;

    /**
     * The minimum number of digit characters that must be included in a password.
     */
    private final Integer minDigit;

    /**
     * The minimum number of special characters that must be included in a password.
     */
    private final Integer minSpecial;

    /**
     * The number of previous passwords the new password is checked against when a
     * user changes a password.
     */
    private final Integer history;

    /**
     * How long the temporary password is valid for, after which the user
     * must set a new password.
     */
    private final Integer tempPasswordTtl;

    /**
     * Maximum number of consecutive identical characters allowed in the password.
     */
    private final Integer maxConsecutiveIdenticalCharacters;

    /**
     * Number of hours a user's password is valid for, after which the user must
     * update his password.
     */
    private final Long passwordTtlInHours;

    /**
     * How long before the password expiration date the user starts being
     * notified about the expiration.
     */
    private final Long notificationThreshold;

    /**
     * Interval at which a password expiration notification is resent.
     */
    private final Long notificationInterval;

    /**
     * Flag to determine whether the system will check if the password contains
     * the user's username.
     */
    private final boolean excludeUsername;

    /**
     * Maximum number of days to retain the same password. Password will expire after.
     */
    private final Integer maxAgeDays;

    /**
     * Number of days before a password expires that the user is warned.
     */
    private final Integer expireWarnDays;

    /**
     * The minimum password age, in minutes, before the same user may change
     * the password again.
     */
    private final Integer minAgeMinutes;

    /**
     * Allowed number of failed attempts at logging in with a password.
     */
    private final Integer maxAttempts;

    /**
     * Time (in minutes) after which the account will automatically be unlocked.
     */
    private final Integer autoUnlockMinutes;

    /**
     * Boolean flag used to decide whether failures due to account lockout should be shown
     */
    private final boolean showLockoutFailures;

    /**
     * Lombok fills this Builder with one method per field, named after the field with no prefix,
     * such as minLen(...); withPrefix "" lets Jackson call those methods when reading JSON.
     * Unknown properties are ignored rather than failing deserialization. Because of NON_NULL,
     * null Integer and Long fields are left out when this object is written. excludeUsername and
     * showLockoutFailures are primitives, so they are always written and read as false when
     * absent.
     */
    @JsonPOJOBuilder(withPrefix = "")
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Builder {
    }
}
