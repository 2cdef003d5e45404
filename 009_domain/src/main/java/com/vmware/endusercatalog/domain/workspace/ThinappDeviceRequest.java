package com.vmware.endusercatalog.domain.workspace;

import com.google.common.base.Preconditions;

import java.io.Serializable;

/**
 * Holds one device request; built only through Builder, whose values are checked once at
 * construction. All fields are final, so a request cannot change afterwards.
 */
public class ThinappDeviceRequest implements Serializable {

  private static final long serialVersionUID = -5246609623277018573L;

  private final String machineName;
  private final String activationState;
  private final String userDeviceId;
  private final String requestId;
  private final String message;

  public ThinappDeviceRequest(Builder builder) {
    // Only userDeviceId and machineName are required. activationState, requestId and message may
    // stay null. Only null is rejected, so empty strings pass.
    Preconditions.checkArgument(builder != null, "Builder cannot be null");
    Preconditions.checkArgument(builder.userDeviceId != null, "userDeviceId can't be null");
    Preconditions.checkArgument(builder.machineName != null, "machineName can't be null");

    this.machineName = builder.machineName;
    this.userDeviceId = builder.userDeviceId;
    this.activationState = builder.activationState;
    this.message = builder.message;
    this.requestId = builder.requestId;
  }

  /**
   * @return the machineName
   */
  public String getMachineName() {
    return machineName;
  }

  /**
   * @return the activationState
   */
  public String getActivationState() {
    return activationState;
  }

  /**
   * @return the userDeviceId
   */
  public String getUserDeviceId() {
    return userDeviceId;
  }

  /**
   * @return the requestId
   */
  public String getRequestId() {
    return requestId;
  }

  /**
   * @return the message
   */
  public String getMessage() {
    return message;
  }

  /**
   * Setters may be called in any order and repeated. Each build() reads the builder's current
   * values, so later setter calls do not affect requests built earlier.
   */
  public static class Builder {

    String machineName;
    String activationState;
    String userDeviceId;
    String requestId;
    String message;

    /**
     * @param activationState
     *          the activationState to set
     */
    public Builder setActivationState(String activationState) {
      this.activationState = activationState;
      return this;
    }

    /**
     * @param requestId
     *          the requestId to set
     */
    public Builder setRequestId(String requestId) {
      this.requestId = requestId;
      return this;
    }

    /**
     * @param message
     *          the message to set
     */
    public Builder setMessage(String message) {
      this.message = message;
      return this;
    }

    /**
     *
     * @param machineName
     *          the machineName on the device
     * @return the builder object
     */
    public Builder setMachineName(String machineName) {
      this.machineName = machineName;
      return this;
    }

    /**
     *
     * @param userDeviceId
     *          the userDeviceId to set
     * @return the builder
     */
    public Builder setUserDeviceId(String userDeviceId) {
      this.userDeviceId = userDeviceId;
      return this;
    }

    public ThinappDeviceRequest build() {
      return new ThinappDeviceRequest(this);
    }

  }

}
