package com.vmware.endusercatalog.api.web.resources;

import com.vmware.endusercatalog.api.web.ApiRequest;

import org.springframework.hateoas.Link;

/**
 * The WebResource that provides the URL that should be called to toggle the visibility of an app.
 */
public class AppVisibilityResource extends BaseWebResource {
   /**
    * Holds a single self link. For appId "a1" and visible true the path is
    * "/services/api/launcher/a1?visible=true" on the request base URL.
    */
   public AppVisibilityResource(String appId, boolean visible, ApiRequest apiRequest) {
      StringBuilder selfUrl = new StringBuilder(apiRequest.getBaseUrl());
      selfUrl.append("/services/api/launcher").append('/').append(appId);
      selfUrl.append("?visible=").append(visible);
      add(new Link(selfUrl.toString()));
   }
}
