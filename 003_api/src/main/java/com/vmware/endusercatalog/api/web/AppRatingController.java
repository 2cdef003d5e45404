/*
 * Stores a user's rating for an app. A PUT to a path carrying both the app id and the rating
 * passes them, together with the user and tenant taken from the request, to the rating service and
 * answers 204 No Content with no body.
 */
package com.vmware.endusercatalog.api.web;

import com.vmware.endusercatalog.api.service.AppRatingService;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.repositories.TenantAdapters;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Both path values come from this class-level mapping, so the method mapping adds nothing to the
 * path.
 */
@RestController
@RequestMapping(value = "/services/api/apps/{appId}/appRating/{rating}")
@Api(tags = "AppRating")
public class AppRatingController extends BaseController {

  private static final String RATING = "rating";
  public static final String APP_ID = "appId";

  @Autowired
  private AppRatingService appRatingService;

  @PutMapping
  @ApiOperation(value = "Updates user rating for application", notes = "")
  public void updateAppRating(
      @ApiParam("Application Id") @PathVariable("appId") String appId,
      @ApiParam(name = "User rating for application") @PathVariable("rating") int appRating,
      HttpServletRequest request, HttpServletResponse response) {
    UserContext userContext = getUserContext(request);
    TenantAdapters tenantAdapters = getTenantContext(request);

    appRatingService.updateAppRating(tenantAdapters, userContext, appId, appRating);
    // The method returns void, so the status is set directly on the response; this line is reached
    // only if the service call returns without throwing.
    response.setStatus(HttpServletResponse.SC_NO_CONTENT);
  }

}
