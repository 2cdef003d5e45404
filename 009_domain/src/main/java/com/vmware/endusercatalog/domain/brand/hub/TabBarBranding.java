/*
 * Holds a tab bar text and icon color string and the boolean useNavigationBarTypeAndIconColor.
 * Unlike its sibling types it has no builder, so Jackson creates it with the no-args constructor
 * and ignores unknown keys.
 */
package com.vmware.endusercatalog.domain.brand.hub;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

@JsonDeserialize
@ToString
@Getter
@JsonIgnoreProperties(ignoreUnknown = true)
@AllArgsConstructor(onConstructor = @__(@SuppressFBWarnings(justification = "generated code")))
@NoArgsConstructor(onConstructor = @__(@SuppressFBWarnings(justification = "generated code")))
public class TabBarBranding implements Serializable {
    private static final long serialVersionUID = -2244935842598725036L;

    // When this key is absent from the input JSON, the flag stays false.
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private boolean useNavigationBarTypeAndIconColor;
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private String typeAndIconColor;
}
