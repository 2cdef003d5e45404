/*
 * Serves a tenant's AirWatch configuration to the admin console. A GET resolves the tenant from
 * the request and asks AirWatchConfigService for that tenant's configuration. The result is
 * wrapped in an AirWatchConfigResource with links derived from the request's ApiRequest.
 */
package com.vmware.endusercatalog.api.web;

import com.vmware.endusercatalog.api.service.impl.AirWatchConfigService;
import com.vmware.endusercatalog.api.web.resources.AirWatchConfigResource;
import com.vmware.endusercatalog.domain.mdm.AirWatchConfig;
import com.vmware.endusercatalog.repositories.TenantAdapters;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/services/console/api/tenants/airWatchConfig")
@Api(tags = "airWatchConfig")
public class ConsoleAirWatchConfigController extends BaseController {
    /**
     * Versioned vendor media type; clients must accept it for the GET to be routed here.
     */
    public static final String CONSOLE_AIRWATCH_CONFIG_RESPONSE =
        "application/vnd.vmware.catalog.tenants-console-aw-config-v1+json";
    public static final String CONFIG_PART = "config";

    @Autowired
    private AirWatchConfigService airWatchConfigService;

    /**
     * Read-only endpoint; no write mapping exists in this controller.
     */
    @RequestMapping(method = RequestMethod.GET, produces = CONSOLE_AIRWATCH_CONFIG_RESPONSE)
    @ResponseBody
    @ApiOperation(value = "getAirWatchConfiguration",
        notes = "This API can be used to get AirWatch configuration defined for a tenant.",
        response = AirWatchConfigResource.class)
    public AirWatchConfigResource getAirWatchConfiguration(HttpServletRequest request) {
        // Only the tenant context is needed here; no user context is read for this lookup.
        TenantAdapters tenantAdapters = getTenantContext(request);
        AirWatchConfig airWatchConfig = airWatchConfigService.getConfiguration(tenantAdapters);
        // The resource takes both the configuration and the ApiRequest, so any links it carries
        // point back at this request.
        return new AirWatchConfigResource(airWatchConfig, getApiRequest(request));
    }
}
