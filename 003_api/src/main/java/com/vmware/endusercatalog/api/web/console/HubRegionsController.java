/*
 * Serves one console GET endpoint that returns the JSON tree JsonUtils.createJsonNode builds from
 * the name hubRegions.json. No request, tenant or user input is read, so every caller gets the
 * same result, and the class does not extend BaseController.
 */
package com.vmware.endusercatalog.api.web.console;

import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.endusercatalog.utils.JsonUtils;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/services/console/api/regions")
@Api(tags = {"Hub-Regions"})
public class HubRegionsController {

    @GetMapping(produces = "application/json")
    @ApiOperation(value = "getHubRegionsDetails", notes = "get Hub Regions Details", response = JsonNode.class)
    public JsonNode getHubRegionsDetails() {
        return JsonUtils.createJsonNode("hubRegions.json");
    }

}
