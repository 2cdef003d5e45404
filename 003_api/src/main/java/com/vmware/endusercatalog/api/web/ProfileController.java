/*
 * Builds the HAL response for GET /services/api/profiles. It fetches the user's profiles from
 * ProfileService, turns each into a ProfileResource carrying install, app-details and icon links,
 * and wraps the list with a self link. An empty result takes a separate path so that the JSON
 * still contains an empty collection.
 */
package com.vmware.endusercatalog.api.web;

import com.vmware.endusercatalog.api.service.ProfileService;
import com.vmware.endusercatalog.api.web.resources.BaseWebResource;
import com.vmware.endusercatalog.api.web.resources.ProfileResource;
import com.vmware.endusercatalog.api.web.resources.ProfileResourcesWrapper;
import com.vmware.endusercatalog.domain.Profile;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.hateoas.Link;
import org.springframework.hateoas.Resource;
import org.springframework.hateoas.Resources;
import org.springframework.hateoas.core.EmbeddedWrapper;
import org.springframework.hateoas.core.EmbeddedWrappers;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/services/api/profiles")
@Api(tags = "")
public class ProfileController extends BaseController {
  /**
   * Link relation names attached to every profile resource.
   */
  private static final String INSTALL_URL_KEY = "install";
  private static final String ICON_URL_KEY = "icon";
  private static final String APP_DETAILS_URL_KEY = "appDetails";

  @Autowired
  private ProfileService profileService;

  private static final String RESPONSE_TYPE = "application/hal+json";

  @RequestMapping(produces = RESPONSE_TYPE, method = RequestMethod.GET)
  @ApiOperation(value = "getProfiles", notes = "", response = Resource.class)
  public Resource<ProfileResourcesWrapper> getProfiles(HttpServletRequest request) {
    final List<Profile> profiles = profileService
        .getProfile(getUserContext(request), getTenantContext(request));

    // The API request is resolved again for every profile inside the lambda, and each profile gets
    // exactly three links.
    List<ProfileResource> profilesResources = profiles.stream().map(profile -> {
      ProfileResource profileResource = new ProfileResource(profile);

      // Add resources to each media item.
      final ApiRequest apiRequest = getApiRequest(request);
      // appId comes from the profile's AppKey and keys both relative links.
      final String appId = profile.getAppKey().getAppId();

      // The install and app-details links are relative to the request's base URL, whereas the icon
      // link below uses the profile's icon URL unchanged as its href.
      profileResource.add(BaseWebResource
          .createRelativeInstallLink(apiRequest.getBaseUrl(), appId, INSTALL_URL_KEY));
      profileResource.add(BaseWebResource
          .createRelativeAppDetailsLink(apiRequest.getBaseUrl(), appId, APP_DETAILS_URL_KEY));

      // Link to the profile icon.
      profileResource.add(new Link(profile.getIconUrl(), ICON_URL_KEY));

      return profileResource;
    }).collect(Collectors.toList());

    // With no profiles, a HAL Resources built from an empty list would leave out the embedded
    // collection. A single wrapper from emptyCollectionOf(ProfileResource.class) is used instead,
    // so an empty array is rendered under the relation for ProfileResource.
    if (profilesResources.isEmpty()) {
      //Workaround: Trying to generate empty list of HAL resources within "_embedded" object.
      EmbeddedWrappers wrappers = new EmbeddedWrappers(false);
      final EmbeddedWrapper wrapper = wrappers.emptyCollectionOf(ProfileResource.class);
      Resources<EmbeddedWrapper> resources =
          new Resources<EmbeddedWrapper>(Collections.singletonList(wrapper));
      Resource<ProfileResourcesWrapper> resource = new Resource<ProfileResourcesWrapper>(
          new ProfileResourcesWrapper(resources));
      resource.add(BaseWebResource.createSelfLink(getApiRequest(request)));
      return resource;
    }
    // This is the non-empty case. Both branches add the same self link built from the API request.
    Resource<ProfileResourcesWrapper> resource = new Resource<ProfileResourcesWrapper>(
        new ProfileResourcesWrapper(new Resources<ProfileResource>(profilesResources)));
    resource.add(BaseWebResource.createSelfLink(getApiRequest(request)));
    return resource;
  }

}
