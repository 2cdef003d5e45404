/*
 * Provides console CRUD endpoints for a tenant's feature customizations, all scoped by the tenant
 * id taken from the request's tenant context. Reads, creates, replaces and deletes go through the
 * featureCustomizationsService field inherited from the base class. Create and replace return the
 * submitted body wrapped in a resource, not a value read back from storage.
 */
package com.vmware.endusercatalog.api.web;

import com.vmware.endusercatalog.api.web.resources.FeatureCustomizationsResource;
import com.vmware.endusercatalog.api.web.resources.SupportedFeatureCustomizationTypesResource;
import com.vmware.endusercatalog.domain.FeatureCustomizationType;
import com.vmware.endusercatalog.domain.FeatureCustomizations;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.net.URI;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletRequest;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/services/console/api/featureCustomizations")
@Api(tags = {"feature"})
public class FeatureCustomizationsController extends BaseController{
    // Lists the customization types this server accepts, taken from the static
    // FeatureCustomizationType.FEATURE_CUSTOMIZATION_TYPE_NAMES. No tenant data is involved.
    @GetMapping(value = "/supportedTypes",
            produces = "application/vnd.vmware.catalog.customizations.feature.supportedTypes+json")
    @ApiOperation(value = "getSupportedFeatureCustomizationTypes",
            notes = "Get supported feature customization types",
            response = SupportedFeatureCustomizationTypesResource.class)
    public SupportedFeatureCustomizationTypesResource getSupportedFeatureCustomizationTypes(
            @Nonnull HttpServletRequest request) {

        return new SupportedFeatureCustomizationTypesResource(FeatureCustomizationType.FEATURE_CUSTOMIZATION_TYPE_NAMES,
                getApiRequest(request));
    }

    @GetMapping(produces = "application/vnd.vmware.catalog.customizations.feature+json")
    @ApiOperation(value = "getFeatureCustomizations",
            notes = "Get feature customizations",
            response = FeatureCustomizationsResource.class)
    public FeatureCustomizationsResource getFeatureCustomizations(@Nonnull HttpServletRequest request) {
        // Looks up the stored customizations for the current tenant only.
        FeatureCustomizations featureCustomizations =
                featureCustomizationsService.getFeatureCustomizations(getTenantContext(request).getTenantId());

        return new FeatureCustomizationsResource(featureCustomizations, getApiRequest(request));
    }

    @PostMapping(
            consumes = "application/vnd.vmware.catalog.customizations.feature+json",
            produces = "application/vnd.vmware.catalog.customizations.feature+json")
    @ApiOperation(value = "createFeatureCustomizations",
            notes = "Create feature customizations",
            response = FeatureCustomizationsResource.class)
    public ResponseEntity<FeatureCustomizationsResource> createFeatureCustomizations(
            @RequestBody FeatureCustomizations featureCustomizations, @Nonnull HttpServletRequest request) {

        // Stores the submitted customizations under the current tenant, then builds the response
        // resource from the same input object.
        featureCustomizationsService.addFeatureCustomizations(getTenantContext(request).getTenantId(),
                featureCustomizations);

        FeatureCustomizationsResource featureCustomizationsResource =
                new FeatureCustomizationsResource(featureCustomizations, getApiRequest(request));

        // The Location header of the 201 is the resource's own "self" link.
        return ResponseEntity.created(URI.create(featureCustomizationsResource.getLink("self").getHref()))
                .body(featureCustomizationsResource);
    }

    @PutMapping(
            consumes = "application/vnd.vmware.catalog.customizations.feature+json",
            produces = "application/vnd.vmware.catalog.customizations.feature+json")
    @ApiOperation(value = "setFeatureCustomizations", notes = "Set feature customizations",
            response = FeatureCustomizationsResource.class)
    public FeatureCustomizationsResource setFeatureCustomizations(
            @RequestBody FeatureCustomizations featureCustomizations, @Nonnull HttpServletRequest request) {

        // Replaces the tenant's customizations and returns 200 with the submitted value wrapped in
        // a resource.
        featureCustomizationsService.setFeatureCustomizations(getTenantContext(request).getTenantId(),
                featureCustomizations);
        return new FeatureCustomizationsResource(featureCustomizations, getApiRequest(request));
    }

    @DeleteMapping
    @ApiOperation(value = "deleteFeatureCustomizations", notes = "Delete feature customizations")
    public ResponseEntity<String> deleteFeatureCustomizations(@Nonnull HttpServletRequest request) {
        // Removes the tenant's customizations and answers 204 with no body.
        featureCustomizationsService.deleteFeatureCustomizations(getTenantContext(request).getTenantId());
        return ResponseEntity.noContent().build();
    }
}
