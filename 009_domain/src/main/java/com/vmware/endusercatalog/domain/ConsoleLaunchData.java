/*
 * Read-only bundle of credentials, URLs, app info and admin details for a console launch. Fields
 * are final and have only getters, so Jackson builds instances through the builder. On output each
 * property is left out when it is null or, for the strings, empty.
 */
package com.vmware.endusercatalog.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@Builder(builderClassName = "Builder")
@JsonDeserialize(builder = ConsoleLaunchData.Builder.class)
public class ConsoleLaunchData {
   /**
    * NON_EMPTY leaves out both null and "" values, so a blank credential never appears in the
    * JSON.
    */
   @JsonInclude(JsonInclude.Include.NON_EMPTY)
   private final String credentials;
   @JsonInclude(JsonInclude.Include.NON_EMPTY)
   private final String originationUrl;
   @JsonInclude(JsonInclude.Include.NON_EMPTY)
   private final String authenticationUrl;
   @JsonInclude(JsonInclude.Include.NON_EMPTY)
   private final String appInfo;
   @JsonInclude(JsonInclude.Include.NON_EMPTY)
   private final AdminDetails adminDetails;

   /**
    * With an empty prefix, JSON names map straight to builder methods, and unknown fields are
    * ignored.
    */
   @JsonPOJOBuilder(withPrefix = "")
   @JsonIgnoreProperties(ignoreUnknown = true)
   public static class Builder {
   }
}
