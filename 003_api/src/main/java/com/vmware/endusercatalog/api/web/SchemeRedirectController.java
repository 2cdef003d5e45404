/*
 * Handles GET /services/api/redirect. It sends a redirect to the nativeClientUri parameter when
 * the value begins with the name of one of the NativeClientUri enum values, and answers 204 No
 * Content otherwise. It uses no user or tenant context.
 */
package com.vmware.endusercatalog.api.web;

import com.vmware.endusercatalog.domain.NativeClientUri;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.IOException;
import java.util.Arrays;

import javax.servlet.http.HttpServletResponse;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/services/api/redirect")
@Api(tags = "")
public class SchemeRedirectController {

  /**
   * Redirect.
   *
   * @param nativeClientUri Native client URI
   * @param httpServletResponse HttpServletResponse
   */
  @RequestMapping(produces = "application/hal+json", method = RequestMethod.GET)
  @ApiOperation(value = "jadeRedirect", notes = "")
  public void jadeRedirect(
    HttpServletResponse httpServletResponse,
    @ApiParam @RequestParam(value = "nativeClientUri", required = false) final String nativeClientUri)
    throws IOException {
    // A missing parameter also falls to the 204 branch, because the check rejects null.
    if (isNativeClientUri(nativeClientUri)) {
      httpServletResponse.sendRedirect(nativeClientUri);
    } else {
      httpServletResponse.setStatus(HttpStatus.NO_CONTENT.value());
    }
  }

  private boolean isNativeClientUri(String uri) {
    // The test is a plain string prefix match against each enum value's name, and it stops at the
    // first match.
    return uri != null && Arrays.stream(NativeClientUri.values())
                 .anyMatch(nativeClientUri -> uri.startsWith(nativeClientUri.getName()));
  }
}
