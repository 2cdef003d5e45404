/*
 * Accepts uploads of default branding. A PATCH carrying the versioned branding media type is bound
 * to DefaultBranding and passed to BrandingService along with a hosted-mode flag. The request is
 * then answered with 204 and no body. The mode comes from the euc.deploy.mode property, and Spring
 * converts it to DeploymentMode; it falls back to HOSTED when the property is unset.
 */
package com.vmware.endusercatalog.api.web;

import com.vmware.endusercatalog.api.service.BrandingService;
import com.vmware.endusercatalog.domain.DefaultBranding;
import com.vmware.endusercatalog.domain.DeploymentMode;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/services/config/branding")
@Api(tags = {""})
public class DefaultBrandingController extends BaseController {

    @Value("${euc.deploy.mode:HOSTED}")
    private DeploymentMode deployModeValue;

    @Autowired
    private BrandingService brandingService;

    private static final String BRANDING_REQUEST_API_VERSION_1 = "application/vnd.vmware.catalog.branding-default.v1+json";

    // Only requests whose Content-Type is the branding media type constant match this mapping;
    // others are not routed here.
    @RequestMapping(value = "/default", method = RequestMethod.PATCH, consumes = BRANDING_REQUEST_API_VERSION_1)
    @ApiOperation(value = "uploadDefault", notes = "")
    public void uploadDefault(@ApiParam @RequestBody DefaultBranding defaultBranding, HttpServletResponse response) {
        brandingService.uploadDefault(defaultBranding, isHosted());
        response.setStatus(HttpStatus.NO_CONTENT.value());
    }

    // True only when the configured mode is HOSTED. Comparing the constant on the left means a
    // null field yields false instead of throwing.
    public boolean isHosted() {
        return DeploymentMode.HOSTED == deployModeValue;
    }
}
