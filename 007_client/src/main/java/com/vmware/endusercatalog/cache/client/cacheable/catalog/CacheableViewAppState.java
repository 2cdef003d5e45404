/*
 * Immutable cache record of View app details: pool name, default launch client, supported clients
 * and protocols, and whether reset is allowed. The Builder tracks whether any setter received a
 * usable value, and build returns null when none did, so the result is either null or a record
 * holding some View data. Jackson writes the fields under short keys and leaves out empty values.
 * It reads them back through the withJson setters, which apply the same null and empty filters.
 */
package com.vmware.endusercatalog.cache.client.cacheable.catalog;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Optional;

/**
 * Cacheable representation of some handcrafted View app specific status for the user's entitled
 * view apps
 *
 */

@JsonDeserialize(builder = CacheableViewAppState.Builder.class)
public class CacheableViewAppState {
  @JsonProperty("cv")
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  private final String cacheVersion;
  @JsonProperty("a")
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  private final String viewAppPoolName;
  @JsonProperty("d")
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  private final String defaultLaunchClient;

  @JsonProperty("c")
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  private final List<String> supportedViewAppClients;
  @JsonProperty("p")
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  private final List<String> supportedViewProtocols;

  /**
   * The builder holds this as a primitive boolean, so records built from it always hold true or
   * false here. A record with reset never set holds false.
   */
  @JsonProperty("v")
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  private final Boolean viewAppResetAllowed;

  public List<String> getSupportedViewAppClients() {
    return supportedViewAppClients;
  }

  public List<String> getSupportedViewProtocols() {
    return supportedViewProtocols;
  }

  @JsonIgnore
  public boolean isViewAppResetAllowed() {
    return Optional.ofNullable(viewAppResetAllowed).orElse(Boolean.FALSE);
  }

  public String getViewAppPoolName() {
    return viewAppPoolName;
  }

  public String getDefaultLaunchClient() {
    return defaultLaunchClient;
  }

  /**
   * A null builder fails with IllegalArgumentException. Lists are stored as given; they are not
   * copied.
   */
  public CacheableViewAppState(Builder builder) {
    Preconditions.checkArgument(builder != null, "Builder cannot be null");
    this.supportedViewAppClients = builder.supportedViewAppClients;
    this.supportedViewProtocols = builder.supportedViewProtocols;
    this.viewAppResetAllowed = builder.viewAppResetAllowed;
    this.viewAppPoolName = builder.viewAppPoolName;
    this.defaultLaunchClient = builder.defaultLaunchClient;
    this.cacheVersion = builder.cacheVersion;
  }

  @JsonPOJOBuilder(buildMethodName = "build", withPrefix = "withJson")
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class Builder {
    /**
     * Defaults to 1; only withJsonCv changes it.
     */
    private String cacheVersion = "1";
    private List<String> supportedViewAppClients;
    private List<String> supportedViewProtocols;
    /**
     * Defaults to false. Passing false through withViewAppResetAllowed still counts as View data
     * and makes build return a record.
     */
    private boolean viewAppResetAllowed;
    private String viewAppPoolName;
    private String defaultLaunchClient;
    /**
     * Set by any setter that accepts its value. withJsonCv does not set it, so JSON holding only
     * cv gives a null result.
     */
    private boolean viewAppDataPresent;

    public Builder withViewAppPoolName(String viewAppPoolName) {
      // A null value is ignored and leaves both the field and the presence flag unchanged.
      if (viewAppPoolName != null) {
        this.viewAppPoolName = viewAppPoolName;
        viewAppDataPresent();
      }
      return this;
    }

    public Builder withDefaultLaunchClient(String defaultLaunchClient) {
      if (defaultLaunchClient != null) {
        this.defaultLaunchClient = defaultLaunchClient;
        viewAppDataPresent();
      }
      return this;
    }

    public Builder withJsonA(String viewAppPoolName) {
      return withViewAppPoolName(viewAppPoolName);
    }

    public Builder withJsonD(String defaultLaunchClient) {
      return withDefaultLaunchClient(defaultLaunchClient);
    }

    public Builder withSupportedViewAppClients(List<String> supportedViewAppClients) {
      // Null or empty lists are ignored, so an empty client list on its own does not make build
      // return a record.
      if (supportedViewAppClients != null && !supportedViewAppClients.isEmpty()) {
        this.supportedViewAppClients = supportedViewAppClients;
        viewAppDataPresent();
      }
      return this;
    }

    public Builder withJsonC(List<String> supportedViewAppClients) {
      return withSupportedViewAppClients(supportedViewAppClients);
    }

    public Builder withSupportedViewProtocols(List<String> supportedViewProtocols) {
      if (supportedViewProtocols != null && !supportedViewProtocols.isEmpty()) {
        this.supportedViewProtocols = supportedViewProtocols;
        viewAppDataPresent();
      }
      return this;
    }

    public Builder withJsonP(List<String> supportedViewProtocols) {
      return withSupportedViewProtocols(supportedViewProtocols);
    }

    public Builder withViewAppResetAllowed(Boolean viewAppResetAllowed) {
      if (viewAppResetAllowed != null) {
        this.viewAppResetAllowed = viewAppResetAllowed;
        viewAppDataPresent();
      }
      return this;
    }

    /**
     * Takes a primitive boolean, so any v value read from JSON is passed on as non-null and marks
     * View data as present.
     */
    public Builder withJsonV(boolean viewAppResetAllowed) {
      return withViewAppResetAllowed(viewAppResetAllowed);
    }

    public Builder withJsonCv(String cacheVersion) {
      this.cacheVersion = cacheVersion;
      return this;
    }

    private void viewAppDataPresent() {
      this.viewAppDataPresent = true;
    }

    /**
     * For example, a builder given only a null pool name and an empty protocol list returns null
     * here.
     */
    public CacheableViewAppState build() {
      if (viewAppDataPresent) {
        return new CacheableViewAppState(this);
      }
      return null;
    }
  }
}
