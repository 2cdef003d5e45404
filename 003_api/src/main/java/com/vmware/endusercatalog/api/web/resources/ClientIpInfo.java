/*
 * Presents four values read from a ClientIpResponse as a resource that carries no links.
 */
package com.vmware.endusercatalog.api.web.resources;

import com.google.common.base.Preconditions;
import com.vmware.endusercatalog.domain.ClientIpResponse;

import java.util.List;

public class ClientIpInfo extends BaseWebResource {

   public ClientIpInfo(ClientIpResponse clientIpResponse) {
      // A null response fails fast with an IllegalArgumentException carrying this message, before
      // any field is read.
      Preconditions.checkArgument(clientIpResponse != null, "clientIpResponse cannot be null");
      // Each value is read once here; the list reference is kept as returned, not copied.
      xffHeaderIpList = clientIpResponse.getXffHeaderIpList();
      numberOfLoadBalancers = clientIpResponse.getNumberOfLoadBalancers();
      configuredIpToIgnoreList = clientIpResponse.getConfiguredIpToIgnoreList();
      clientIpDetermined = clientIpResponse.getClientIpDetermined();
   }

   public List<String> getXffHeaderIpList() { return xffHeaderIpList; }

   /**
    * Boxed Integer, so it is null whenever the response supplies null.
    */
   public Integer getNumberOfLoadBalancers() {
      return numberOfLoadBalancers;
   }

   public String getConfiguredIpToIgnoreList() {
      return configuredIpToIgnoreList;
   }

   public String getClientIpDetermined() { return clientIpDetermined; }

   private final List<String> xffHeaderIpList;
   private final Integer numberOfLoadBalancers;
   private final String configuredIpToIgnoreList;
   private final String clientIpDetermined;
}
