/*
 * Holds per-entity customization details in two string-keyed maps, one for applications and one
 * for categories. Without @JsonDeserialize, Jackson creates it with the no-args constructor and
 * setters, so the Builder annotations have no effect on reading JSON.
 */
package com.vmware.endusercatalog.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.io.Serializable;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@Builder(builderClassName = "Builder", toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class CustomizationEntityDetails implements Serializable {
   /**
    * The JSON key APPLICATION matches the CustomizationEntityType constant name. Jackson applies
    * this renaming to the getter and setter as well.
    */
   @JsonProperty("APPLICATION")
   private Map<String, AppCustomizationEntityDetails> appCustomizationEntityDetailsMap;
   @JsonProperty("CATEGORY")
   private Map<String, CategoryCustomizationEntityDetails> categoryCustomizationEntityDetailsMap;

   @JsonPOJOBuilder(withPrefix = "")
   @JsonIgnoreProperties(ignoreUnknown = true)
   public static class Builder {
   }
}
