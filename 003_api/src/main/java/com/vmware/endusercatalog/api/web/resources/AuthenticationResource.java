/*
 * Returns the user context's session id as eucToken. It also adds a self link and an "eucToken"
 * link that points at that token.
 */
package com.vmware.endusercatalog.api.web.resources;

import com.vmware.endusercatalog.api.web.ApiRequest;
import com.vmware.endusercatalog.domain.UserContext;

public class AuthenticationResource extends BaseWebResource {

  private final String eucToken;

  public AuthenticationResource(UserContext userContext, ApiRequest apiRequest){

    this.eucToken = userContext.getSessionId();
    add(createSelfLink(apiRequest));
    // For a session id "abc", the link path is "/services/auth/eucTokens/abc", relative to the
    // request's base URL.
    add(createRelativeLink(apiRequest.getBaseUrl(), new StringBuilder("/services/auth/eucTokens").append("/").append(eucToken).toString(), "eucToken"));


  }

  public String getEucToken() {
    return eucToken;
  }
}
