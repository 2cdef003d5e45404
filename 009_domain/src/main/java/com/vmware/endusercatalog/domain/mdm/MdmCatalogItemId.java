/*
 * Wrapper for a catalog item's id, read from the JSON Value property and kept as given.
 */
package com.vmware.endusercatalog.domain.mdm;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;

@Getter
@JsonIgnoreProperties(ignoreUnknown = true)
public class MdmCatalogItemId {
  @JsonProperty("Value")
  private String appId;

  public MdmCatalogItemId(final String appId) {
    this.appId = appId;
  }

  public MdmCatalogItemId() {
  }
}
