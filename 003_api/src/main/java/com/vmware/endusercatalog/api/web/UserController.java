/*
 * Exposes read-only user endpoints under /services/api: the current user, a user by id, a paged
 * user search, a user's reporting hierarchy, and the adapter details available to the caller. Each
 * handler takes the user and tenant contexts from the inherited base controller and passes them to
 * UserService or AdapterServiceImpl. It then wraps the result in a HAL resource built with the
 * request's API details. Two media types are in use: a plain HAL type for the current user and
 * adapters, and a user-specific HAL type for lookup, search and hierarchy.
 */
package com.vmware.endusercatalog.api.web;

import com.vmware.endusercatalog.api.service.UserService;
import com.vmware.endusercatalog.api.service.impl.AdapterServiceImpl;
import com.vmware.endusercatalog.api.web.resources.AdapterDetailsResource;
import com.vmware.endusercatalog.api.web.resources.UserOrgHierarchyResource;
import com.vmware.endusercatalog.api.web.resources.UserResource;
import com.vmware.endusercatalog.api.web.resources.UsersResource;
import com.vmware.endusercatalog.domain.AdapterDetails;
import com.vmware.endusercatalog.domain.AdapterType;
import com.vmware.endusercatalog.domain.User;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.domain.UserList;
import com.vmware.endusercatalog.domain.UserOrgHierarchy;
import com.vmware.endusercatalog.domain.UserSearchCriteria;
import com.vmware.endusercatalog.repositories.TenantAdapters;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/services/api")
@Api(tags = {"user"})
public class UserController extends BaseController {
    @SuppressFBWarnings(justification = "generated code")
    private static final Logger LOGGER = LoggerFactory.getLogger(UserController.class);

    // Query parameter names for the search endpoint; the strings are the names clients must send.
    private static final String USER_START_INDEX = "startIndex";
    private static final String USER_COUNT = "count";
    private static final String USER_FILTER = "userFilter";
    private static final String VISITED_USERS = "visitedUsers";

    @Autowired
    private UserService userService;

    @Autowired
    private AdapterServiceImpl adapterService;

    private static final String RESPONSE_TYPE = "application/hal+json";
    // Vendor media type used by the lookup, search and hierarchy endpoints, so clients must accept
    // it rather than plain HAL.
    private static final String USER_RESPONSE_TYPE = "application/vnd.vmware.catalog.user-hal+json";

    @Deprecated
    @RequestMapping(value = "/user", produces = RESPONSE_TYPE, method = RequestMethod.GET)
    @ApiOperation(value = "getUserDetails", notes = "")
    public UserResource getUserDetails(HttpServletRequest request) {

        // Logged on every call, so heavy use of this route fills the warning log.
        LOGGER.warn("../api/user REST API is deprecated, this API will be removed soon");

        // Same service call as getUserCurrent; the response differs only in the resource
        // constructor used.
        User userDetails = userService.getUserCurrent(getUserContext(request), getTenantContext(request));
        return new UserResource(userDetails, getApiRequest(request));
    }

    @RequestMapping(value = "/users/current", produces = RESPONSE_TYPE, method = RequestMethod.GET)
    @ApiOperation(value = "getUserCurrent", notes = "This API will give the details of the current logged-in user.")
    public UserResource getUserCurrent(HttpServletRequest request) {
        User userDetails = userService.getUserCurrent(getUserContext(request), getTenantContext(request));
        // Unlike the deprecated route, this passes the API base URL as well, which the resource
        // receives for building its output.
        return new UserResource(userDetails, getApiRequest(request), getApiRequest(request).getBaseUrl());
    }

    @RequestMapping(value = "/user/adapters", method = RequestMethod.GET, produces = RESPONSE_TYPE)
    @ResponseBody
    @ApiOperation(value = "getAdaptersDetails", notes = "")
    public AdapterDetailsResource getAdaptersDetails(HttpServletRequest request) {

        TenantAdapters tenantAdapters = getTenantContext(request);

        UserContext userContext = getUserContext(request);
        // Details come back keyed by adapter type, with one entry per adapter type the service
        // returns for this user and tenant.
        Map<AdapterType, AdapterDetails> adapters = adapterService.getAdapterDetails(userContext, tenantAdapters);
        return new AdapterDetailsResource(adapters, getApiRequest(request));
    }

    @RequestMapping(value = "/users/{userId}", method = RequestMethod.GET, produces = USER_RESPONSE_TYPE)
    @ApiOperation(value = "getUser", notes = "This api will be used to fetch complete user details given a userID")
    public UserResource getUser(HttpServletRequest request,
                                @ApiParam @PathVariable(value = "userId") String userId) {

        // The userId is passed as given in the path; resolving or rejecting it is left to the
        // service.
        User userDetails = userService.getUser(getUserContext(request), getTenantContext(request), userId);
        return new UserResource(userDetails, getApiRequest(request), getApiRequest(request).getBaseUrl());
    }

    // Paging values arrive as raw strings and are not parsed here; any missing optional parameter
    // is null, except visitedUsers, which defaults to false.
    @RequestMapping(value = "/users", method = RequestMethod.GET, produces = USER_RESPONSE_TYPE)
    @ApiOperation(value = "searchUsers", notes = "")
    public UsersResource searchUsers(HttpServletRequest request,
                                     @ApiParam @RequestParam(value = USER_START_INDEX, required = false) String startIndex,
                                     @ApiParam @RequestParam(value = USER_COUNT, required = false) String count,
                                     @ApiParam @RequestParam(value = USER_FILTER, required = false) String userFilter,
                                     @ApiParam @RequestParam(value = VISITED_USERS, required = false, defaultValue = "false") boolean visitedUsers) {
        UserList userList = userService.searchUsers(getUserContext(request), getTenantContext(request),
                getUserSearchCriteria(startIndex, count, userFilter, visitedUsers));

        // Paging figures come from the service's result rather than the request, so the response
        // shows what the service actually applied.
        return new UsersResource(userList.getTotalResults(), userList.getItemsPerPage(),
                userList.getStartIndex(), userList.getUsers(), getApiRequest(request));
    }

    // Builds the criteria by copying all four values unchanged, including nulls for parameters the
    // client left out.
    private UserSearchCriteria getUserSearchCriteria(String startIndex, String count, String userFilter, boolean visitedUsers) {

        UserSearchCriteria.Builder searchCriteriaBuilder = UserSearchCriteria.builder();

        searchCriteriaBuilder.startIndex(startIndex).count(count).userFilter(userFilter).visitedUsers(visitedUsers);

        return searchCriteriaBuilder.build();
    }

    @RequestMapping(value = "/users/{userId}/orgHierarchy", method = RequestMethod.GET, produces = USER_RESPONSE_TYPE)
    @ApiOperation(value = "getUserOrgHierarchy", notes = "")
    public UserOrgHierarchyResource getUserOrgHierarchy(HttpServletRequest request,
                                                        @ApiParam @PathVariable(value = "userId") String userId) {

        // The hierarchy holds two user lists, the direct reports and the management chain, and
        // both go into the resource in that order.
        UserOrgHierarchy userOrgHierarchy = userService.getUserOrgHierarchy(getUserContext(request), getTenantContext(request), userId);
        return new UserOrgHierarchyResource(userOrgHierarchy.getDirectReportUsers(),
                userOrgHierarchy.getManagementHierarchyUsers(),
                getApiRequest(request));
    }
}
