/*
 * Serializable result of checking customizations: a flag, general messages and messages grouped by
 * string key. Null, empty sets and empty maps are left out of the JSON, and reading goes through
 * the builder.
 */
package com.vmware.endusercatalog.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@Builder(builderClassName = "Builder", toBuilder = true)
@JsonDeserialize(builder = CustomizationErrorDetails.Builder.class)
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class CustomizationErrorDetails implements Serializable {
   /**
    * A fixed value, so recompiling the class does not break Java deserialization of instances
    * already stored.
    */
   private static final long serialVersionUID = -8965459657502479468L;
   private boolean error;
   private Set<String> errorMessages;
   /**
    * Each key maps to a set, so a repeated message under the same key is stored only once.
    */
   private Map<String, Set<String>> customizationErrors;

   @JsonPOJOBuilder(withPrefix = "")
   @JsonIgnoreProperties(ignoreUnknown = true)
   public static class Builder {}
}
