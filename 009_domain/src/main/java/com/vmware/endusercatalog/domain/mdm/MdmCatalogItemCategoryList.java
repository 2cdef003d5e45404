/*
 * Wrapper for the JSON object whose Category property carries a catalog item's categories; the
 * no-argument constructor leaves the list null until Jackson sets it.
 */
package com.vmware.endusercatalog.domain.mdm;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Getter;

@Getter
@JsonIgnoreProperties(ignoreUnknown = true)
public class MdmCatalogItemCategoryList {

  @JsonProperty("Category")
  private List<MdmCatalogItemCategory> categoryList;

  public MdmCatalogItemCategoryList(final List<MdmCatalogItemCategory> categoryList) {
    this.categoryList = categoryList;
  }

  public MdmCatalogItemCategoryList() {
  }

}
