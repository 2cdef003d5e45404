/*
 * Serializable container that groups a catalog's customizations with their entity details and
 * error details. Jackson reads it through the Lombok builder, and toBuilder() lets a caller copy
 * an instance and change single parts.
 */
package com.vmware.endusercatalog.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.io.Serializable;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@Builder(builderClassName = "Builder", toBuilder = true)
@JsonDeserialize(builder = CompositeCatalogCustomizations.Builder.class)
public class CompositeCatalogCustomizations implements Serializable {   
   private CatalogCustomizations catalogCustomizations;
   private CustomizationEntityDetails customizationEntityDetails;
   private CustomizationErrorDetails customizationErrorDetails;
   
   /**
    * Lombok fills this body. An empty prefix makes Jackson call builder methods named exactly like
    * the JSON properties, and unknown properties are skipped instead of failing.
    */
   @JsonPOJOBuilder(withPrefix = "")
   @JsonIgnoreProperties(ignoreUnknown = true)
   public static class Builder {
   }
}
