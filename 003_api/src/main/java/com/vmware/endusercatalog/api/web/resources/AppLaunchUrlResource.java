/*
 * Returns the launch URL map it was given. The map is stored by reference, so later changes to it
 * show through.
 */
package com.vmware.endusercatalog.api.web.resources;

import java.util.Map;

/**
 * Web resource holding app launch urls.
 */
public class AppLaunchUrlResource extends BaseWebResource {

  private final Map<String,String> launchUrls;

  public AppLaunchUrlResource(Map<String,String> launchUrls){
    this.launchUrls = launchUrls;
  }

  public Map<String, String> getLaunchUrls() {
    return launchUrls;
  }

}
