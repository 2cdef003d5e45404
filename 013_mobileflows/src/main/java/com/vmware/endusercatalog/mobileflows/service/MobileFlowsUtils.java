/*
 * Reads a tenant's mobile flows service URL from its adapter attributes for the config and
 * approval services. When mobile flows is not configured, it logs an error and throws
 * MobileFlowsNotConfiguredException; ApprovalNotificationService rethrows that exception
 * unchanged.
 */
package com.vmware.endusercatalog.mobileflows.service;

import com.google.common.base.Preconditions;
import com.vmware.endusercatalog.domain.mobileflows.MobileFlowsAdapterAttributes;
import com.vmware.endusercatalog.mobileflows.exceptions.MobileFlowsNotConfiguredException;
import com.vmware.endusercatalog.repositories.TenantAdapters;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mobile flows service utilities.
 */
public final class MobileFlowsUtils {

    @SuppressFBWarnings(justification = "generated code")
    private static final Logger LOGGER = LoggerFactory.getLogger(MobileFlowsUtils.class);

    private MobileFlowsUtils() {}

    /**
     * Return the mobile flows url from the tenant adapters.
     *
     * @param tenantAdapters Tenant adapters config object.
     * @return Mobile flows service url.
     */
    public static String getMobileFlowsUrl(TenantAdapters tenantAdapters) {
        Preconditions.checkArgument(Objects.nonNull(tenantAdapters),
                "Tenant adapters cannot be null.");
        // The attributes are read only after isMobileFlowsConfigured returns true; otherwise the
        // method logs and throws instead of returning, so the unconfigured branch never yields a
        // URL.
        if (tenantAdapters.isMobileFlowsConfigured()) {
            return tenantAdapters.getAttributes(MobileFlowsAdapterAttributes.class).getUrl();
        }
        String tenantId = tenantAdapters.getTenantId();
        LOGGER.error("Mobile flows service not configured for tenant {}.", tenantId);
        throw new MobileFlowsNotConfiguredException(tenantId);
    }
}
