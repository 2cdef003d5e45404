/*
 * Pairs a FeatureType toggle with its on or off state, and Jackson writes it as featureName and
 * enabled. The Jackson creator turns the name into an enum constant with valueOf. The static from
 * method is a lenient path that gives an empty Optional for unknown names. Both paths reject a
 * null name.
 */
package com.vmware.endusercatalog.domain.toggles;

import static com.google.common.base.Preconditions.checkArgument;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Enums;

import java.io.Serializable;
import java.util.Optional;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@EqualsAndHashCode
@ToString
public class FeatureInfo implements Serializable {

    private static final String FEATURE_TYPE_CANT_BE_NULL = "Feature type can't be null.";

    private static final long serialVersionUID = -6802815250472458374L;

    /**
     * This field is written as the enum constant's name, which is exactly the string the creator's
     * valueOf reads back.
     */
    @JsonProperty("featureName")
    private final FeatureType featureType;
    @JsonProperty("enabled")
    private final boolean enabled;

    @JsonCreator
    public FeatureInfo(@JsonProperty("featureName") String featureName, @JsonProperty("enabled") boolean enabled) {
        checkArgument(featureName != null, FEATURE_TYPE_CANT_BE_NULL);

        // valueOf is case-sensitive and throws IllegalArgumentException when no constant matches
        // the name, so such JSON fails to deserialize.
        this.featureType = FeatureType.valueOf(featureName);
        this.enabled = enabled;
    }

    private FeatureInfo(FeatureType featureType, boolean enabled) {
        checkArgument(featureType != null, FEATURE_TYPE_CANT_BE_NULL);

        this.featureType = featureType;
        this.enabled = enabled;
    }

    public @JsonIgnore FeatureType getFeatureType() {
        return this.featureType;
    }

    public @JsonIgnore boolean isEnabled() {
        return this.enabled;
    }

    public static Optional<FeatureInfo> from(String featureName, boolean enabled) {
        checkArgument(featureName != null, FEATURE_TYPE_CANT_BE_NULL);

        // Guava's getIfPresent returns absent instead of throwing, so "OKTA_INTEGRATION" gives a
        // present FeatureInfo while "okta_integration" gives an empty Optional.
        return Enums.getIfPresent(FeatureType.class, featureName).toJavaUtil()
            .map(featureType -> Optional.of(new FeatureInfo(featureType, enabled)))
            .orElseGet(Optional::empty);
    }
}
