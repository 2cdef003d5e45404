/*
 * Groups the full hub branding: logo, welcome text, the navigation bar, body and tab bar sections
 * (each a type in this package), and a customized flag. Jackson reads it through the builder.
 * Getters, setters and toBuilder let callers either change this instance or copy it after it is
 * built.
 */
package com.vmware.endusercatalog.domain.brand.hub;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Serializable;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@JsonDeserialize(builder = HubBrandingDetails.Builder.class)
@ToString
@Getter
@lombok.Builder(toBuilder = true, builderClassName = "Builder")
@Setter
@AllArgsConstructor(access = AccessLevel.PACKAGE, onConstructor = @__(@SuppressFBWarnings(justification = "generated code")))
public class HubBrandingDetails implements Serializable {
    private static final long serialVersionUID = -6300763604345996196L;

    // NON_EMPTY on this field and those below drops null or empty strings and null section objects
    // when writing JSON.
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private String companyLogo;
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private String welcomeText;
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private NavigationBarBranding navigationBar;
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private BodyBranding body;
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private TabBarBranding tabBar;
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private boolean customized;

    // Unknown JSON keys are skipped, and a missing customized key leaves the flag false.
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonPOJOBuilder(withPrefix = "")
    public static class Builder {
        private String companyLogo;
        private String welcomeText;
        private NavigationBarBranding navigationBar;
        private BodyBranding body;
        private TabBarBranding tabBar;
        private boolean customized;
    }
}
