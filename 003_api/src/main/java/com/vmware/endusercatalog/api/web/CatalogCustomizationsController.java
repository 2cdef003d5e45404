/*
 * Serves the admin console's catalog customizations for the caller's tenant over REST. A GET
 * returns a composite view, while POST, PUT and DELETE create, replace and remove the tenant's
 * customizations. Every handler resolves the tenant through the inherited getTenantContext and
 * delegates to CatalogCustomizationsService. Writes pass only the tenant id, but the read passes
 * the whole tenant context plus the admin user context. Results are wrapped in resource classes
 * built from the inherited ApiRequest, and status codes other than the default 200 are set
 * directly on the servlet response.
 */
package com.vmware.endusercatalog.api.web;

import com.vmware.endusercatalog.api.service.impl.CatalogCustomizationsService;
import com.vmware.endusercatalog.api.web.resources.CatalogCustomizationsResource;
import com.vmware.endusercatalog.api.web.resources.CompositeCatalogCustomizationsResource;
import com.vmware.endusercatalog.domain.CatalogCustomizations;
import com.vmware.endusercatalog.domain.CompositeCatalogCustomizations;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/services/console/api/catalogCustomizations")
@Api(tags = "catalog")
public class CatalogCustomizationsController extends BaseController {

    /**
     * Field-injected service that does the actual reading and writing; the controller keeps no
     * state of its own between requests.
     */
    @Autowired
    private CatalogCustomizationsService catalogCustomizationsService;

    @GetMapping(produces = "application/vnd.vmware.catalog.customizations.catalog.composite+json")
    @ApiOperation(value = "getCompositeCatalogCustomizations", notes = "Get composite catalog customizations",
            response = CompositeCatalogCustomizationsResource.class)
    public CompositeCatalogCustomizationsResource getCompositeCatalogCustomizations(@Nonnull HttpServletRequest request) {
        // Unlike the write handlers, the read passes the full tenant context and the admin user
        // context rather than just the tenant id.
        CompositeCatalogCustomizations compositeCatalogCustomizations =
                catalogCustomizationsService.getCompositeCatalogCustomizations(getTenantContext(request), getAdminUserContext(request));

        // Links in the returned resource are derived from the ApiRequest extracted from this same
        // request.
        return new CompositeCatalogCustomizationsResource(compositeCatalogCustomizations, getApiRequest(request));
    }

    @PostMapping(consumes = "application/vnd.vmware.catalog.customizations.catalog+json",
            produces = "application/vnd.vmware.catalog.customizations.catalog+json")
    @ApiOperation(value = "createCatalogCustomizations", notes = "Create catalog customizations",
            response = CatalogCustomizationsResource.class)
    public CatalogCustomizationsResource createCatalogCustomizations(@RequestBody CatalogCustomizations catalogCustomizations,
                                                                     @Nonnull HttpServletRequest request,
                                                                     @Nonnull HttpServletResponse response) {
        // The tenant id comes from the request's tenant context, not from the submitted body.
        catalogCustomizationsService.addCatalogCustomizations(getTenantContext(request).getTenantId(), catalogCustomizations);

        // Setting the status on the raw response turns the default 200 into 201 while Spring still
        // serializes the returned resource as the body.
        response.setStatus(HttpStatus.CREATED.value());

        // The response echoes the submitted object; it does not read the stored customizations
        // back from the service.
        return new CatalogCustomizationsResource(catalogCustomizations, getApiRequest(request));
    }

    @PutMapping(consumes = "application/vnd.vmware.catalog.customizations.catalog+json",
            produces = "application/vnd.vmware.catalog.customizations.catalog+json")
    @ApiOperation(value = "setCatalogCustomizations", notes = "Set catalog customizations",
            response = CatalogCustomizationsResource.class)
    public CatalogCustomizationsResource setCatalogCustomizations(@RequestBody CatalogCustomizations catalogCustomizations,
                                                                  @Nonnull HttpServletRequest request) {
        // Replacement takes the same media type and body as create but keeps the default 200
        // status.
        catalogCustomizationsService.setCatalogCustomizations(getTenantContext(request).getTenantId(), catalogCustomizations);

        return new CatalogCustomizationsResource(catalogCustomizations, getApiRequest(request));
    }

    @DeleteMapping
    @ApiOperation(value = "deleteCatalogCustomizations", notes = "Delete catalog customizations")
    public void deleteCatalogCustomizations(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response) {
        // No body is read; the tenant id alone tells the service what to remove.
        catalogCustomizationsService.deleteCatalogCustomizations(getTenantContext(request).getTenantId());

        // The handler is void and writes no body, so 204 matches what is actually sent.
        response.setStatus(HttpStatus.NO_CONTENT.value());
    }
}
