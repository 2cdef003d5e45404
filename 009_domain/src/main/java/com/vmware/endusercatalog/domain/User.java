/*
 * Carries a user's profile as a value that Jackson reads through the Lombok-generated builder and
 * writes through the Lombok getters. Only the change-password flag can change after construction.
 * Every other field is final and set once by build().
 */
package com.vmware.endusercatalog.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Builder(builderClassName = "Builder")
@JsonDeserialize(builder = User.Builder.class)
@ToString
public class User {
    /**
     * NON_EMPTY leaves this property out of written JSON when the value is null or an empty
     * string, and the same rule repeats on each String field below.
     */
    @JsonInclude(Include.NON_EMPTY)
    private final String id;

    @JsonInclude(Include.NON_EMPTY)
    private final String employeeNumber;

    @JsonInclude(Include.NON_EMPTY)
    private final String userName;

    @JsonInclude(Include.NON_EMPTY)
    private final String firstName;

    @JsonInclude(Include.NON_EMPTY)
    private final String lastName;

    @JsonInclude(Include.NON_EMPTY)
    private final String emailAddress;

    @JsonInclude(Include.NON_EMPTY)
    private final String phoneNumber;

    @JsonInclude(Include.NON_EMPTY)
    private final String title;

    @JsonInclude(Include.NON_EMPTY)
    private final String address;

    @JsonInclude(Include.NON_EMPTY)
    private final String alternatePhoneNumber;

    @JsonInclude(Include.NON_EMPTY)
    private final String externalId;

    @JsonInclude(Include.NON_EMPTY)
    private final String internalUserType;

    @JsonInclude(Include.NON_EMPTY)
    private final String imageURL;

    @JsonInclude(Include.NON_EMPTY)
    private final String userPrincipalName;

    /**
     * The two primitive flags have no inclusion rule, so they are always written, and they default
     * to false when the builder never sets them.
     */
    private final boolean adminUser;

    private final boolean localUser;

    /**
     * This field is non-final so the setter can change it after build. Lombok names the accessors
     * isChangePasswordAllowed() and setChangePasswordAllowed(), so Jackson writes the property as
     * changePasswordAllowed.
     */
    @Setter
    private boolean isChangePasswordAllowed;

    @JsonInclude(Include.NON_EMPTY)
    private final String mobile;

    @JsonInclude(Include.NON_EMPTY)
    private final String country;

    @JsonInclude(Include.NON_EMPTY)
    private final String postalCode;

    @JsonInclude(Include.NON_EMPTY)
    private final String locality;

    @JsonInclude(Include.NON_EMPTY)
    private final String region;

    @JsonInclude(Include.NON_EMPTY)
    private final String slack;

    @JsonInclude(Include.NON_EMPTY)
    private final String skypeForBusiness;

    @JsonInclude(Include.NON_EMPTY)
    private final String socialCast;

    @JsonInclude(Include.NON_EMPTY)
    private final String linkedInProfileUrl;

    @JsonInclude(Include.NON_EMPTY)
    private final String physicalDeliveryOfficeName;

    @JsonInclude(Include.NON_EMPTY)
    private final String costCenter;

    @JsonInclude(Include.NON_EMPTY)
    private final String businessUnit;

    @JsonInclude(Include.NON_EMPTY)
    private final String managerDN;

    @JsonInclude(Include.NON_EMPTY)
    private final String distinguishedName;

    @JsonInclude(Include.NON_EMPTY)
    private final String skills;

    /**
     * With an empty prefix, Jackson matches each JSON property to the builder method of the same
     * name. ignoreUnknown drops properties that match no method instead of failing.
     */
    @JsonPOJOBuilder(withPrefix = "")
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Builder {
        /**
         * Lombok names the generated builder method after the field, isChangePasswordAllowed. This
         * alias lets the changePasswordAllowed property that the getter writes be read back in.
         */
        public Builder changePasswordAllowed(boolean changePasswordAllowed) {
            return isChangePasswordAllowed(changePasswordAllowed);
        }
    }
}
