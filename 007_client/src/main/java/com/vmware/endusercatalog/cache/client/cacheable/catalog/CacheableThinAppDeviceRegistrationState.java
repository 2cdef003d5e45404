/*
 * Immutable cache record of one device's ThinApp activation: activation state, message, request id
 * and user device id, plus a cache version. Jackson writes each field under a one- or two-letter
 * key and leaves out empty values. It reads the record back through the nested Builder, whose
 * withJson-prefixed setters forward to the named setters.
 */
package com.vmware.endusercatalog.cache.client.cacheable.catalog;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.google.common.base.Preconditions;

/**
 * A Cacheable object holding the ThinappDeviceActivationState of a thinapp device
 *
 */
@JsonDeserialize(builder = CacheableThinAppDeviceRegistrationState.Builder.class)
public class CacheableThinAppDeviceRegistrationState {
  /**
   * Has no getter. It is written to JSON under cv and read back only through withJsonCv.
   */
  @JsonProperty("cv")
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  private final String cacheVersion;
  @JsonProperty("a")
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  private final String activationState;
  @JsonProperty("m")
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  private final String message;
  @JsonProperty("r")
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  private final String requestId;
  @JsonProperty("u")
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  private final String userDeviceId;

  public CacheableThinAppDeviceRegistrationState(Builder builder) {
    // A null builder fails with IllegalArgumentException. Values are taken exactly as set, nulls
    // included, and NON_EMPTY then keeps null or empty strings out of the JSON.
    Preconditions.checkArgument(builder != null, "Builder cannot be null");
    this.activationState = builder.activationState;
    this.userDeviceId = builder.userDeviceId;
    this.requestId = builder.requestId;
    this.message = builder.message;
    this.cacheVersion = builder.cacheVersion;
  }

  public String getActivationState() {
    return activationState;
  }

  public String getMessage() {
    return message;
  }

  public String getRequestId() {
    return requestId;
  }

  public String getUserDeviceId() {
    return userDeviceId;
  }

  /**
   * Jackson maps a key to withJson plus that key with its first letter capitalized, so a goes to
   * withJsonA, and calls build at the end. Unknown keys are skipped, so JSON that carries extra
   * fields still loads.
   */
  @JsonPOJOBuilder(buildMethodName = "build", withPrefix = "withJson")
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class Builder {
    /**
     * Records built in code always carry version 1; only withJsonCv changes it, when the JSON has
     * a cv key.
     */
    private String cacheVersion = "1";
    private String activationState;
    private String userDeviceId;
    private String requestId;
    private String message;

    public Builder withActivationState(String activationState) {
      this.activationState = activationState;
      return this;
    }

    public Builder withJsonA(String activationState) {
      return withActivationState(activationState);
    }

    public Builder withMessage(String message) {
      this.message = message;
      return this;
    }

    public Builder withJsonM(String message) {
      return withMessage(message);
    }

    public Builder withRequestId(String requestId) {
      this.requestId = requestId;
      return this;
    }

    public Builder withJsonR(String requestId) {
      return withRequestId(requestId);
    }

    public Builder withUserDeviceId(String userDeviceId) {
      this.userDeviceId = userDeviceId;
      return this;
    }

    public Builder withJsonU(String userDeviceId) {
      return withUserDeviceId(userDeviceId);
    }

    public Builder withJsonCv(String cacheVersion) {
      this.cacheVersion = cacheVersion;
      return this;
    }

    public CacheableThinAppDeviceRegistrationState build() {
      return new CacheableThinAppDeviceRegistrationState(this);
    }
  }
}
