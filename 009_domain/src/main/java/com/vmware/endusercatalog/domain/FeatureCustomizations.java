/*
 * Holds one map from customizable feature type to its customization settings, and can be
 * serialized and read from JSON. Jackson deserializes it through the nested Builder, whose single
 * property method has the same name as the field. Callers create instances with builder(), or copy
 * an existing one with toBuilder() and then replace the map.
 */
package com.vmware.endusercatalog.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Serializable;
import java.util.Map;

@JsonDeserialize(builder = FeatureCustomizations.Builder.class)
public class FeatureCustomizations implements Serializable {
  private static final long serialVersionUID = 4948603393990010549L;
  private Map<FeatureCustomizationType, FeatureCustomization> featureCustomizationMap;

  /**
   * Package-private so outside code goes through the Builder; the map is stored as given, with no
   * copy and no null check.
   */
  @SuppressFBWarnings(justification = "generated code")
  FeatureCustomizations(Map<FeatureCustomizationType, FeatureCustomization> featureCustomizationMap) {
    this.featureCustomizationMap = featureCustomizationMap;
  }

  @SuppressFBWarnings(justification = "generated code")
  public static Builder builder() {
    return new Builder();
  }

  @SuppressFBWarnings(justification = "generated code")
  public Builder toBuilder() {
    // The new builder gets the same map reference, so later changes to that map are seen by both
    // the copy and the original.
    return new Builder().featureCustomizationMap(featureCustomizationMap);
  }

  @Override
  @SuppressFBWarnings(justification = "generated code")
  public String toString() {
    return "FeatureCustomizations(featureCustomizationMap=" + getFeatureCustomizationMap() + ")";
  }

  @SuppressFBWarnings(justification = "generated code")
  public Map<FeatureCustomizationType, FeatureCustomization> getFeatureCustomizationMap() {
    return featureCustomizationMap;
  }

  @SuppressFBWarnings(justification = "generated code")
  public void setFeatureCustomizationMap(
      Map<FeatureCustomizationType, FeatureCustomization> featureCustomizationMap) {
    this.featureCustomizationMap = featureCustomizationMap;
  }

  /**
   * With an empty prefix, the JSON property featureCustomizationMap maps to the method of that
   * name, and unknown JSON properties are skipped instead of failing the read.
   */
  @JsonPOJOBuilder(withPrefix = "")
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class Builder {
    @SuppressFBWarnings(justification = "generated code")
    private Map<FeatureCustomizationType, FeatureCustomization> featureCustomizationMap;

    @SuppressFBWarnings(justification = "generated code")
    public Builder featureCustomizationMap(
        Map<FeatureCustomizationType, FeatureCustomization> featureCustomizationMap) {
      this.featureCustomizationMap = featureCustomizationMap;
      return this;
    }

    @SuppressFBWarnings(justification = "generated code")
    public FeatureCustomizations build() {
      return new FeatureCustomizations(featureCustomizationMap);
    }

    @Override
    @SuppressFBWarnings(justification = "generated code")
    public String toString() {
      return "FeatureCustomizations.Builder(featureCustomizationMap=" + featureCustomizationMap + ")";
    }
  }
}
