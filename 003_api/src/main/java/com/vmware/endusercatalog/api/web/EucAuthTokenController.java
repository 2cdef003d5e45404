/*
 * Issues and refreshes authentication tokens for tenants that have no workspace adapter. The POST
 * endpoint takes a token plus a device UDID and device type from the JSON body. The GET endpoint
 * takes a refresh token from the bearer Authorization header. Both validate first, then resolve
 * the tenant adapters and call the authentication service with the request's base URL, returning
 * its result with status 200. Validation throws AccessDeniedException for a missing token or a
 * configured workspace adapter, and InvalidRequestException for missing device fields.
 */
package com.vmware.endusercatalog.api.web;

import com.vmware.endusercatalog.adapters.InvalidRequestException;
import com.vmware.endusercatalog.auth.AccessDeniedException;
import com.vmware.endusercatalog.auth.EucAuthenticationService;
import com.vmware.endusercatalog.domain.AdapterAttributes;
import com.vmware.endusercatalog.domain.AdapterType;
import com.vmware.endusercatalog.domain.AuthTokensRequest;
import com.vmware.endusercatalog.domain.AuthTokensResponse;
import com.vmware.endusercatalog.repositories.TenantAdapters;
import com.vmware.endusercatalog.utils.WebUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.net.URISyntaxException;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Api(tags = {"auth"})
@SuppressWarnings({"LineLength", "checkstyle:linelength"})
public class EucAuthTokenController extends BaseController {

  @SuppressFBWarnings(justification = "generated code")
  private static final Logger LOGGER = LoggerFactory.getLogger(EucAuthTokenController.class);
  // Custom media types used in the mappings' consumes and produces, so the POST handler matches
  // only requests whose Content-Type is the request type.
  private static final String AUTH_API_REQUEST_VERSION_1 = "application/vnd.vmware.catalog.auth-tokens-request+json";
  private static final String AUTH_API_RESPONSE_VERSION_1 = "application/vnd.vmware.catalog.auth-tokens-response+json";

  @Autowired
  private EucAuthenticationService eucAuthenticationService;

  @RequestMapping(value = "/services/api/authTokens", method = RequestMethod.POST, consumes = AUTH_API_REQUEST_VERSION_1, produces = AUTH_API_RESPONSE_VERSION_1)
  @ApiOperation(
      value = "generateEucAuthTokens",
      notes = "Get access token and refresh token",
      response = ResponseEntity.class
  )
  public ResponseEntity<AuthTokensResponse> generateEucAuthTokens(@ApiParam @RequestBody AuthTokensRequest authTokensRequest,
                                                                  HttpServletRequest request)
      throws URISyntaxException {
    // Validation runs before the tenant lookup and token generation, so a rejected request never
    // reaches the authentication service.
    validateAuthTokensRequest(authTokensRequest, request);
    TenantAdapters tenantAdapters = getTenantContext(request);
    AuthTokensResponse authTokens = eucAuthenticationService.generateEucAuthTokens(tenantAdapters, authTokensRequest,
        WebUtils.getBaseUrl(request));
    return new ResponseEntity<>(authTokens, HttpStatus.OK);
  }

  // Refresh shares the path with the POST endpoint but is selected by the GET method and reads no
  // body.
  @RequestMapping(value = "/services/api/authTokens", method = RequestMethod.GET, produces = AUTH_API_RESPONSE_VERSION_1)
  @ApiOperation(
      value = "refreshEucAuthTokens",
      notes = "Refresh access token using refresh token",
      response = ResponseEntity.class
  )
  public ResponseEntity<AuthTokensResponse> refreshEucAuthTokens(HttpServletRequest request) throws URISyntaxException {
    // The refresh token travels in the Authorization header rather than in a body.
    String refreshToken = WebUtils.getBearerToken(request);
    validateRefreshRequest(refreshToken, request);
    TenantAdapters tenantAdapters = getTenantContext(request);
    AuthTokensResponse authTokens = eucAuthenticationService.generateEucAuthTokens(tenantAdapters, refreshToken, WebUtils.getBaseUrl(request));
    return new ResponseEntity<>(authTokens, HttpStatus.OK);
  }

  // hasText is false for null, empty and whitespace-only strings, so any of these is refused as
  // access denied before the workspace check runs.
  private void validateRefreshRequest(String refreshToken, HttpServletRequest request) {
    if (!StringUtils.hasText(refreshToken)) {
      throw new AccessDeniedException();
    }
    validateRequest(request);
  }

  private void validateAuthTokensRequest(AuthTokensRequest authTokensRequest, HttpServletRequest request) {
    if (!StringUtils.hasText(authTokensRequest.getToken())) {
      throw new AccessDeniedException();
    }
    // Device fields are checked only after the token, so a request missing both the token and the
    // UDID gets access denied rather than invalid request.
    if (!StringUtils.hasText(authTokensRequest.getDeviceUdid()) || !StringUtils.hasText(authTokensRequest.getDeviceType())) {
      throw new InvalidRequestException();
    }
    validateRequest(request);
  }

  // Shared final check for both endpoints: a tenant with a workspace adapter may not use either
  // one, whatever the token's value.
  private void validateRequest(HttpServletRequest request) {
    TenantAdapters tenantAdapters = getTenantContext(request);
    Optional<AdapterAttributes> workspaceTenantAdapters = tenantAdapters.getAdapterAttributes(AdapterType.WORKSPACE, false);
    if (workspaceTenantAdapters.isPresent()) {
      // The path is passed as a log argument, so the message names the rejected API.
      LOGGER.error("{} API is not supported when workspace adapter exists", "/services/api/authTokens");
      throw new AccessDeniedException();
    }
  }

}
