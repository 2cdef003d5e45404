/*
 * Bundles enrollment settings, device info, app info, tenant customizations, a password vault root
 * response and the identity provider adapter type into one read-only response. Only appInfo is
 * required. The four other object getters drop their property from the JSON when it is null. The
 * adapter type is never exposed directly; it is reduced to a single flag that is true only when
 * the type is MDM.
 */
package com.vmware.endusercatalog.api.web.resources;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Preconditions;
import com.vmware.endusercatalog.domain.AdapterType;
import com.vmware.endusercatalog.domain.EnrollmentSettings;
import com.vmware.endusercatalog.domain.TenantCustomizationsWrapper;
import com.vmware.endusercatalog.domain.devices.DeviceInfo;

import org.springframework.http.ResponseEntity;

/**
 * Acts as a resource to provide information regarding the environment by collecting critical pieces of information.
 *
 */
public class EnvironmentDataResource extends BaseWebResource {

    private final EnrollmentSettings enrollmentSettings;

    private final DeviceInfo deviceInfo;

    private final AppInfo appInfo;

    private final TenantCustomizationsWrapper tenantCustomizationsWrapper;

    /**
     * Keeps the whole Spring ResponseEntity, with its status and headers, not just the JSON body.
     */
    private final ResponseEntity<JsonNode> passwordVaultRootResponse;

    private final AdapterType idpAdapterType;


    public EnvironmentDataResource(EnrollmentSettings enrollmentSettings,
                                   DeviceInfo deviceInfo,
                                   final AppInfo appInfo,
                                   TenantCustomizationsWrapper tenantCustomizationsWrapper,
                                   ResponseEntity<JsonNode> passwordVaultRootResponse,
                                   AdapterType idpAdapterType) {

        // This check runs before any field is set, and a null appInfo throws
        // IllegalArgumentException with this message.
        Preconditions.checkArgument(appInfo != null, "AppInfo cannot be null");
        this.enrollmentSettings = enrollmentSettings;
        this.deviceInfo = deviceInfo;
        this.appInfo = appInfo;
        this.passwordVaultRootResponse = passwordVaultRootResponse;
        this.tenantCustomizationsWrapper = tenantCustomizationsWrapper;
        this.idpAdapterType = idpAdapterType;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public EnrollmentSettings getEnrollmentSettings() {
        return this.enrollmentSettings;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public DeviceInfo getDeviceInfo() {
        return this.deviceInfo;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public ResponseEntity<JsonNode> getPasswordVaultRootResponse() {
        return this.passwordVaultRootResponse;
    }

    public AppInfo getAppInfo() {
        return this.appInfo;
    }

    /**
     * The JSON property is named tenantCustomizations after this getter, while the field is called
     * tenantCustomizationsWrapper.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public TenantCustomizationsWrapper getTenantCustomizations() {
        return tenantCustomizationsWrapper;
    }

    /**
     * The primitive boolean return means NON_NULL has no effect here, so the flag is always
     * written. A null adapter type is not equal to MDM and yields false.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public boolean isMdmOnlyWS1() {
        return this.idpAdapterType == AdapterType.MDM;
    }
}
