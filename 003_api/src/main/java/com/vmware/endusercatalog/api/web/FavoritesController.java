/*
 * Exposes REST endpoints that change a user's favorite apps and the order of their bookmarks. Each
 * handler resolves the user and tenant from the request through BaseController helpers and passes
 * them to EntitlementService, which does the actual work. The endpoints differ in whether they act
 * on a single app, a list of apps, or an ordering.
 */
package com.vmware.endusercatalog.api.web;

import com.vmware.endusercatalog.api.service.EntitlementService;
import com.vmware.endusercatalog.api.web.resources.AppActivationFailed;
import com.vmware.endusercatalog.api.web.resources.FavoriteAppResource;
import com.vmware.endusercatalog.domain.AppKey;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.repositories.TenantAdapters;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/services/api/favorites")
@Api(tags = {""})
public class FavoritesController extends BaseController {

    private static final String RESPONSE_MEDIA_TYPE =
            "application/hal+json";
    private static final String BOOKMARKS_REORDER_REQUEST_API_CONTENT_TYPE = "application/vnd.vmware.catalog.bookmarks.reorder+json";
    private static final String FAVORITE_APPS_REQUEST_API_CONTENT_TYPE = "application/vnd.vmware.catalog.bookmarks.favorite+json";

    // Name of the request parameter that carries the favorite flag; it is also a mapping
    // condition.
    private static final String FAVORITE_PARAM = "favorite";

    @Autowired
    private EntitlementService entitlementService;


    // Because of params = FAVORITE_PARAM, this mapping matches only when the favorite parameter is
    // present.
    @RequestMapping(value = "/{appId}", params = FAVORITE_PARAM,
            produces = RESPONSE_MEDIA_TYPE, method = RequestMethod.POST)
    @ApiOperation(value = "changeFavoriteStatus", notes = "", response = FavoriteAppResource.class)
    public FavoriteAppResource changeFavoriteStatus(@ApiParam @PathVariable("appId") String appId,
                                                    @ApiParam @RequestParam(FAVORITE_PARAM) boolean favorite,
                                                    HttpServletRequest request) {

        UserContext userContext = getUserContext(request);
        TenantAdapters tenantAdapters = getTenantContext(request);
        // The raw path id is turned into an AppKey, and the response echoes the id from that key
        // rather than the raw path value.
        AppKey appKey = AppKey.createAppKey(appId);

        entitlementService.visitForFavorite(userContext, tenantAdapters, appKey, favorite);
        // The resource is built with the negation of the requested flag, so a request with
        // favorite=true produces false in this argument.
        return new FavoriteAppResource(appKey.getAppId(), !favorite, getApiRequest(request));
    }

    // Takes the complete bookmark id list in its new order and answers 204 with no body.
    @RequestMapping(consumes = BOOKMARKS_REORDER_REQUEST_API_CONTENT_TYPE, method = RequestMethod.PATCH)
    @ApiOperation(value = "reorderBookmarks", notes = "")
    public void reorderBookmarks(@ApiParam @RequestBody List<String> reorderedBookmarkIds,
                                 HttpServletRequest request, HttpServletResponse response) {
        TenantAdapters tenantAdapters = getTenantContext(request);
        UserContext userContext = getUserContext(request);

        entitlementService.reorderBookmarks(userContext, tenantAdapters, reorderedBookmarkIds);
        response.setStatus(HttpStatus.NO_CONTENT.value());
    }

    // Applies one favorite flag to every listed app and returns the failures reported by the
    // service.
    @RequestMapping(consumes = FAVORITE_APPS_REQUEST_API_CONTENT_TYPE, produces = RESPONSE_MEDIA_TYPE, method = RequestMethod.POST)
    @ApiOperation(value = "changeFavoriteStatusForApps", notes = "")
    public List<AppActivationFailed> changeFavoriteStatusForApps(@ApiParam @RequestBody List<String> appIds,
                                                                 @ApiParam @RequestParam(FAVORITE_PARAM) boolean favorite,
                                                                 HttpServletRequest request) {
        TenantAdapters tenantAdapters = getTenantContext(request);
        UserContext userContext = getUserContext(request);
        return entitlementService.setFavoriteStatus(userContext, tenantAdapters, appIds, favorite);
    }
}
