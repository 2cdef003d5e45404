/*
 * Builds per-tenant adapter information for the workspace and MDM integrations. The two-argument
 * getAdapterDetails asks each injected ResourceAdapter for details only when the tenant carries
 * that adapter's attributes. The one-argument form calls it without a user context, trims each
 * result down to public fields, and throws when nothing remains. getAdapterConfiguredAsIdp picks a
 * single adapter type, with workspace taking precedence. getConfiguredAdminAdaptersMap returns the
 * admin adapters for whichever types the tenant has configured.
 */
package com.vmware.endusercatalog.api.service.impl;

import com.vmware.endusercatalog.adapters.AdminResourceAdapter;
import com.vmware.endusercatalog.adapters.ResourceAdapter;
import com.vmware.endusercatalog.api.service.AdapterService;
import com.vmware.endusercatalog.api.web.AdapterDetailsNotFoundException;
import com.vmware.endusercatalog.domain.AdapterDetails;
import com.vmware.endusercatalog.domain.AdapterType;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.domain.mdm.MdmAdapterAttributes;
import com.vmware.endusercatalog.domain.workspace.WorkspaceAdapterAttributes;
import com.vmware.endusercatalog.repositories.TenantAdapters;
import com.vmware.endusercatalog.toggles.TogglesService;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class AdapterServiceImpl implements AdapterService {
    /**
     * Named null passed as the user context when details are requested for public display, where
     * there is no session user.
     */
    private static final UserContext USER_CONTEXT_NOT_AVAILABLE = null;
    /**
     * Named null returned by getPublicInfoFromAdapterDetails when there is nothing to filter; the
     * public getAdapterDetails turns it into AdapterDetailsNotFoundException.
     */
    private static final Map<AdapterType, AdapterDetails> ADAPTER_DETAILS_NOT_FOUND = null;

    @Autowired
    @Qualifier("workspaceAdapter")
    private ResourceAdapter workspaceAdapter;

    @Autowired
    @Qualifier("mdmAdapter")
    private ResourceAdapter mdmAdapter;

    @Autowired
    protected TogglesService togglesService;

    @Autowired
    @Qualifier("workspaceAdminAdapter")
    private AdminResourceAdapter workspaceAdminAdapter;

    @Autowired
    @Qualifier("mdmAdminAdapter")
    private AdminResourceAdapter mdmAdminAdapter;

    @Override
    public Map<AdapterType, AdapterDetails> getAdapterDetails(
        UserContext userContext,
        TenantAdapters tenantAdapters
    ) {
        // A null tenant falls through to the exception below, while a tenant with neither
        // attribute type yields an empty map rather than an exception.
        if (Objects.nonNull(tenantAdapters)) {
            String tenantId = tenantAdapters.getTenantId();
            Map<AdapterType, AdapterDetails> adapters = new HashMap<>();
            // Each adapter type is queried only if its attributes are present, so a tenant holding
            // only MDM attributes gets a map with just the MDM key.
            tenantAdapters.getAttributesOptional(WorkspaceAdapterAttributes.class)
                    .ifPresent(wsAttrs -> adapters.put(
                            AdapterType.WORKSPACE,
                            workspaceAdapter.getAdapterDetails(tenantId, userContext, wsAttrs)
                    ));

            tenantAdapters.getAttributesOptional(MdmAdapterAttributes.class)
                    .ifPresent(mdmAttrs -> adapters.put(
                            AdapterType.MDM,
                            mdmAdapter.getAdapterDetails(tenantId, userContext, mdmAttrs)
                    ));
            return adapters;
        }
        throw new AdapterDetailsNotFoundException();
    }

    @Override
    public Map<AdapterType, AdapterDetails> getAdapterDetails(TenantAdapters tenantAdapters) {
        Map<AdapterType, AdapterDetails> adapters = getAdapterDetails(USER_CONTEXT_NOT_AVAILABLE, tenantAdapters);
        Map<AdapterType, AdapterDetails> adaptersPublicInfo = getPublicInfoFromAdapterDetails(adapters);
        // Null and empty both mean no adapter produced public details, for example a tenant with
        // neither workspace nor MDM attributes, and are reported the same way as a missing tenant.
        if (Objects.isNull(adaptersPublicInfo) || adaptersPublicInfo.isEmpty()) {
            throw new AdapterDetailsNotFoundException();
        }
        return adaptersPublicInfo;
    }

    @Override
    public AdapterType getAdapterConfiguredAsIdp(TenantAdapters tenantAdapters) {
        if (Objects.isNull(tenantAdapters)) {
            throw new AdapterDetailsNotFoundException();
        }
        // Order matters: a tenant configured for both returns WORKSPACE, so MDM is chosen only
        // when workspace is not configured.
        if (tenantAdapters.isWorkspaceConfigured()) {
            return AdapterType.WORKSPACE;
        }
        if (tenantAdapters.isMdmConfigured()) {
            return AdapterType.MDM;
        }
        throw new AdapterDetailsNotFoundException();
    }

    @Override
    public Map<AdapterType, AdminResourceAdapter> getConfiguredAdminAdaptersMap(TenantAdapters tenantAdapters) {
        Map<AdapterType, AdminResourceAdapter> configuredAdminAdapterMap = new HashMap<>();
        // computeIfAbsent records no entry when its function returns null, so unconfigured types
        // are absent from the map instead of mapped to null; a tenant with only workspace
        // configured gets a one-entry map.
        configuredAdminAdapterMap.computeIfAbsent(AdapterType.MDM,
                key -> tenantAdapters.isMdmConfigured() ? mdmAdminAdapter : null);
        configuredAdminAdapterMap.computeIfAbsent(AdapterType.WORKSPACE,
                key -> tenantAdapters.isWorkspaceConfigured() ? workspaceAdminAdapter : null);
        return configuredAdminAdapterMap;
    }

    private Map<AdapterType, AdapterDetails> getPublicInfoFromAdapterDetails(Map<AdapterType, AdapterDetails> adapters) {
        if (Objects.isNull(adapters) || adapters.isEmpty()) {
            return ADAPTER_DETAILS_NOT_FOUND;
        }
        Map<AdapterType, AdapterDetails> adaptersPublicInfo = new HashMap<>();
        for (Map.Entry<AdapterType, AdapterDetails> entry : adapters.entrySet()) {
            AdapterType adapterType = entry.getKey();
            AdapterDetails adapterPublicInfo = getPublicInfoFromAdapter(adapterType, entry.getValue());
            if (adapterPublicInfo != null) {
                adaptersPublicInfo.put(adapterType, adapterPublicInfo);
            }
        }
        return adaptersPublicInfo;
    }
    private AdapterDetails getPublicInfoFromAdapter(AdapterType adapterType, AdapterDetails adapterDetails) {
        AdapterDetails adapterPublicInfo = null;
        // Null details, or a type other than WORKSPACE or MDM, give null, which
        // getPublicInfoFromAdapterDetails then leaves out of its result.
        if ((adapterDetails != null)) {
            if (AdapterType.WORKSPACE == adapterType) {
                adapterPublicInfo = getPublicInfoForWorkspaceAdapter(adapterDetails);
            } else if (AdapterType.MDM == adapterType) {
                adapterPublicInfo = getPublicInfoForMdmAdapter(adapterDetails);
            }
        }
        return adapterPublicInfo;
    }

    /**
     * Copies only the API server URL, device services URL and organization group id; every other
     * field of the full details is left out of the public view.
     */
    private AdapterDetails getPublicInfoForMdmAdapter(AdapterDetails mdmAdapterAllDetails) {
        return new AdapterDetails.Builder()
                .withApiServerUrl(mdmAdapterAllDetails.getApiServerUrl())
                .withDeviceServicesUrl(mdmAdapterAllDetails.getDeviceServicesUrl())
                .withOrganizationGroupId(mdmAdapterAllDetails.getOrganizationGroupId())
                .build();
    }

    /**
     * Workspace public info exposes only the API server URL.
     */
    private AdapterDetails getPublicInfoForWorkspaceAdapter(AdapterDetails workspaceAdapterAllDetails) {
        return  new AdapterDetails.Builder()
                .withApiServerUrl(workspaceAdapterAllDetails.getApiServerUrl())
                .build();
    }

}
