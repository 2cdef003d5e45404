/*
 * Serves enrollment settings and device info by passing calls to the MDM resource adapter.
 * Enrollment settings are returned only for a supported user agent and when the adapter attributes
 * report that catalog settings are supported.
 */
package com.vmware.endusercatalog.api.service.impl;

import com.vmware.endusercatalog.adapters.ResourceAdapter;
import com.vmware.endusercatalog.api.service.EnvironmentSettingsService;
import com.vmware.endusercatalog.api.web.InvalidUserAgentException;
import com.vmware.endusercatalog.domain.AdapterAttributes;
import com.vmware.endusercatalog.domain.DeviceType;
import com.vmware.endusercatalog.domain.EnrollmentSettings;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.domain.devices.DeviceInfo;
import com.vmware.endusercatalog.domain.mdm.MdmAdapterAttributes;
import com.vmware.endusercatalog.mdm.MdmAdapter;
import com.vmware.endusercatalog.utils.UserAgentResolver;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Default implementation of {@link EnvironmentSettingsService}
 */
@Service
public class EnvironmentSettingsServiceImpl implements EnvironmentSettingsService {

    /**
     * The qualifier selects the bean named mdmAdapter among the available ResourceAdapter beans.
     */
    @Autowired
    @Qualifier("mdmAdapter")
    private ResourceAdapter mdmAdapter;

    @Override
    public EnrollmentSettings getEnrollmentSettings(AdapterAttributes adapterAttributes, UserContext userContext, String groupId, DeviceType deviceType, String userName, String userAgent) {
        // User agents that fail the version check are rejected before any adapter work is done.
        if (!UserAgentResolver.isGarnet30AndAbove(userAgent)) {
            throw new InvalidUserAgentException(userAgent);
        }

        // Converts the generic attributes to their MDM form so the capability flag can be read;
        // the adapter call below still receives the original object.
        MdmAdapterAttributes mdmAdapterAttributes = MdmAdapter.typecastMdmAdapterAttributes(adapterAttributes);

        if (mdmAdapterAttributes.isCatalogSettingsSupported()) {
            return mdmAdapter.getEnrollmentSettings(adapterAttributes, userContext, groupId, deviceType, userName);
        }

        // Callers get null, not an exception, when the adapter does not support catalog settings.
        return null;
    }

    @Override
    public DeviceInfo getDeviceInfo(AdapterAttributes adapterAttributes, UserContext userContext) {
        // This path has no user-agent or capability check.
        return mdmAdapter.getDeviceInfo(adapterAttributes, userContext);
    }
}
