/*
 * One category of a catalog item, read from the JSON Name and CategoryId properties with unknown
 * ones ignored; the no-argument constructor lets Jackson fill the private fields.
 */
package com.vmware.endusercatalog.domain.mdm;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;

@Getter
@JsonIgnoreProperties(ignoreUnknown = true)
public class MdmCatalogItemCategory {

  @JsonProperty("Name")
  private String categoryName;

  @JsonProperty("CategoryId")
  private int categoryId;

  public MdmCatalogItemCategory(final String categoryName, final int categoryId) {
    this.categoryName = categoryName;
    this.categoryId = categoryId;
  }

  public MdmCatalogItemCategory(){

  }

}
