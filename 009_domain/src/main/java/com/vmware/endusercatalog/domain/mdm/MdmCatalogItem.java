/*
 * Maps one MDM application catalog entry, whose JSON uses capitalized property names, into an
 * object read through Lombok getters. Jackson deserializes it via the nested Builder; its fields
 * repeat the JSON names because the Lombok builder methods have no with prefix, and unknown
 * properties are ignored at both levels.
 */
package com.vmware.endusercatalog.domain.mdm;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import lombok.Getter;

/**
 * DTO for deserializing mdm application catalog element.
 *
 */
@Getter
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(builder = MdmCatalogItem.Builder.class)
public class MdmCatalogItem {

  @JsonProperty("ApplicationName")
  private String applicationName;

  @JsonProperty("Platform")
  private int platformType;

  @JsonProperty("AppType")
  private String appType;

  /**
   * Nested object; the id string sits under its Value property.
   */
  @JsonProperty("Id")
  private MdmCatalogItemId appId;

  /**
   * Nested object whose Category property holds the list of categories.
   */
  @JsonProperty("CategoryList")
  private MdmCatalogItemCategoryList categoryList;


  /**
   * Lombok fills the Builder declared below. A platformType not set on the builder defaults
   * to 0.
   */
  @lombok.Builder(builderClassName = "Builder")
  public MdmCatalogItem(String applicationName,
                        int platformType,
                        String appType,
                        MdmCatalogItemId appId,
                        MdmCatalogItemCategoryList categoryList) {
    this.applicationName = applicationName;
    this.platformType = platformType;
    this.appType = appType;
    this.appId = appId;
    this.categoryList = categoryList;
  }

  /**
   * Leaves every field null or 0; there are no setters, so such an instance stays empty unless
   * Jackson fills the annotated fields.
   */
  public MdmCatalogItem() {
  }

  @JsonPOJOBuilder(withPrefix = "")
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class Builder {
    @JsonProperty("ApplicationName")
    private String applicationName;

    @JsonProperty("Platform")
    private int platformType;

    @JsonProperty("AppType")
    private String appType;

    @JsonProperty("Id")
    private MdmCatalogItemId appId;

    @JsonProperty("CategoryList")
    private MdmCatalogItemCategoryList categoryList;
  }
}
