/*
 * Immutable catalog entry with name, id, subtype, category names, icon URL and display type.
 * Lombok generates the Builder and toBuilder. The Builder is declared here so that Jackson
 * annotations can be added: JSON properties map to builder methods named after the fields, with no
 * prefix, and unknown properties are ignored. The constructor is package-private, so code outside
 * the package creates instances through the Builder.
 */
package com.vmware.endusercatalog.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.Set;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

@AllArgsConstructor(access = AccessLevel.PACKAGE)
@lombok.Builder(builderClassName = "Builder", toBuilder = true)
@JsonDeserialize(builder = AppCatalogItem.Builder.class)
@Getter
@ToString
public class AppCatalogItem {
  private final String name;
  private final String appId;
  private final AppSubType subType;

  private final Set<String> categoryNames;
  private final String iconUrl;
  private final String displayType;

  @JsonPOJOBuilder(withPrefix = "")
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class Builder {
    private String name;
    private String appId;
    private AppSubType subType;
    private Set<String> categoryNames;
    private String iconUrl;

    private String displayType;
  }

}
