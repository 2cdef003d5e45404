/*
 * Immutable cache record of ThinApp-specific data. A ThinApp fills in its file name, package app
 * id and package name, while a ThinApp package fills in the set of ThinApp ids. Jackson writes the
 * fields under short keys, leaves out empty values, and reads them back through the Builder's
 * withJson setters.
 */
package com.vmware.endusercatalog.cache.client.cacheable.catalog;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.google.common.base.Preconditions;

import java.util.HashSet;
import java.util.Set;

/**
 * Represents App state specific to ThinApp.
 *
 */
@JsonDeserialize(builder = CacheableThinAppState.Builder.class)
public class CacheableThinAppState {
  @JsonProperty("cv")
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  private final String cacheVersion;
  @JsonProperty("a")
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  private final String appFileName;
  @JsonProperty("p")
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  private final String packageAppId;
  @JsonProperty("pn")
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  private final String packageName;
  /**
   * NON_EMPTY leaves an empty set out of the JSON. When the t key is absent on reading, the
   * builder keeps its new empty set, so the record ends up with an empty set, not null.
   */
  @JsonProperty("t")
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  private final Set<String> thinAppIds;

  public CacheableThinAppState(Builder builder) {
    Preconditions.checkArgument(builder != null, "Builder cannot be null");
    this.packageAppId = builder.packageAppId;
    this.packageName = builder.packageName;
    this.thinAppIds = builder.thinAppIds;
    this.cacheVersion = builder.cacheVersion;
    this.appFileName = builder.appFileName;
  }

  public String getPackageName() {
    return packageName;
  }

  public String getPackageAppId() {
    return packageAppId;
  }

  public Set<String> getThinAppIds() {
    return thinAppIds;
  }

  public String getAppFileName() {
    return appFileName;
  }

  /**
   * Jackson maps pn to withJsonPn and t to withJsonT, and ignores unknown keys.
   */
  @JsonPOJOBuilder(buildMethodName = "build", withPrefix = "withJson")
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class Builder {
    /**
     * Defaults to 1 for records built in code.
     */
    private String cacheVersion = "1";
    private String appFileName;
    private String packageName;
    private String packageAppId;
    /**
     * Starts empty so that withThinAppId and withThinAppIds can add to it. Both add rather than
     * replace, so withThinAppId x followed by withThinAppIds y gives the set x, y.
     */
    private Set<String> thinAppIds = new HashSet<>();

    public Builder withAppFileName(String appFileName) {
      this.appFileName = appFileName;
      return this;
    }

    public Builder withJsonA(String appFileName) {
      return withAppFileName(appFileName);
    }

    public Builder withPackageAppId(String packageAppId) {
      this.packageAppId = packageAppId;
      return this;
    }

    public Builder withJsonP(String packageAppId) {
      return withPackageAppId(packageAppId);
    }

    public Builder withPackageName(String packageName) {
      this.packageName = packageName;
      return this;
    }

    public Builder withJsonPn(String packageName) {
      return withPackageName(packageName);
    }

    public Builder withThinAppId(String thinAppId) {
      this.thinAppIds.add(thinAppId);
      return this;
    }

    public Builder withThinAppIds(Set<String> thinAppIds) {
      this.thinAppIds.addAll(thinAppIds);
      return this;
    }

    /**
     * Unlike the in-code setters, this JSON setter replaces the whole set with the one that was
     * read.
     */
    public Builder withJsonT(Set<String> thinAppIds) {
      this.thinAppIds = thinAppIds;
      return this;
    }

    public Builder withJsonCv(String cacheVersion) {
      this.cacheVersion = cacheVersion;
      return this;
    }

    public CacheableThinAppState build() {
      return new CacheableThinAppState(this);
    }
  }
}
