/*
 * Immutable record of how a client IP address was worked out: the X-Forwarded-For header entries,
 * the load balancer count, the ignore list as configured and the resulting IP. It is built only
 * through the nested Builder, whose setters may be called in any order before build() hands the
 * collected values to the constructor.
 */
package com.vmware.endusercatalog.domain;

import com.google.common.base.Preconditions;

import java.util.List;

public class ClientIpResponse {

   private final List<String> xffHeaderIpList;

   /**
    * A boxed Integer, so it stays null when the builder never set it, unlike an int, which would
    * default to zero.
    */
   private final Integer numberOfLoadBalancers;

   private final String configuredIpToIgnoreList;

   private final String clientIpDetermined;

   /**
    * A null builder fails here with IllegalArgumentException. Values the builder never set are
    * copied over as null.
    */
   public ClientIpResponse(Builder builder) {
      Preconditions.checkArgument(builder != null, "Builder cannot be null");

      this.xffHeaderIpList         = builder.xffHeaderIpList;
      this.numberOfLoadBalancers   = builder.numberOfLoadBalancers;
      this.configuredIpToIgnoreList = builder.configuredIpToIgnoreList;
      this.clientIpDetermined      = builder.clientIpDetermined;
   }

   public List<String> getXffHeaderIpList() {
      return xffHeaderIpList;
   }

   public Integer getNumberOfLoadBalancers() {
      return numberOfLoadBalancers;
   }

   public String getConfiguredIpToIgnoreList() {
      return configuredIpToIgnoreList;
   }

   public String getClientIpDetermined() {
      return clientIpDetermined;
   }

   /**
    * Each setter returns the same builder so calls can chain. build() may be called more than
    * once, and each call creates a new response from the values held at that moment.
    */
   public static class Builder {

      List<String> xffHeaderIpList;

      Integer numberOfLoadBalancers;

      String configuredIpToIgnoreList;

      String clientIpDetermined;

      public Builder withXffHeaderList(List<String> xffHeaderIpList) {
         this.xffHeaderIpList = xffHeaderIpList;
         return this;
      }

      public Builder withNumberOfLoadBalancers(Integer numberOfLoadBalancers) {
         this.numberOfLoadBalancers = numberOfLoadBalancers;
         return this;
      }

      public Builder withConfiguredIpToIgnoreList(String configuredIpToIgnoreList) {
         this.configuredIpToIgnoreList = configuredIpToIgnoreList;
         return this;
      }

      public Builder withClientIpDetermined(String clientIpDetermined) {
         this.clientIpDetermined = clientIpDetermined;
         return this;
      }

      public ClientIpResponse build() {
         return new ClientIpResponse(this);
      }
   }
}
