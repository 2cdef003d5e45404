/*
 * Holds the MDM device services and console URLs as a Lombok data class; Jackson builds it through
 * the nested Builder, matching property names without a with prefix and skipping unknown ones.
 */
package com.vmware.endusercatalog.domain.mdm;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import lombok.Data;

@Data
@lombok.Builder(builderClassName = "Builder", toBuilder = true)
@JsonDeserialize(builder = MdmSiteUrls.Builder.class)
public class MdmSiteUrls {

  private String deviceserviceUrl;
  private String consoleUrl;

  public static Builder builder() {
    return new Builder();
  }

  @JsonPOJOBuilder(withPrefix = "")
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class Builder {
  }
}
