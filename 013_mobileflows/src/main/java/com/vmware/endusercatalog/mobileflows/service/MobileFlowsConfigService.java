/*
 * Stores, reads and deletes a tenant's mobile flows service URL through the catalog repository.
 * Each public method first rejects null tenant adapters. Reads and deletes take the URL from the
 * adapters through MobileFlowsUtils, which throws MobileFlowsNotConfiguredException when mobile
 * flows is not configured. An update validates the new URL, then builds a fresh TenantAdapters
 * that holds only the new mobile flows attributes and hands it to the repository.
 */
package com.vmware.endusercatalog.mobileflows.service;

import com.google.common.base.Preconditions;
import com.vmware.endusercatalog.domain.AdapterType;
import com.vmware.endusercatalog.domain.mobileflows.MobileFlowsAdapterAttributes;
import com.vmware.endusercatalog.mobileflows.domain.MobileFlowsConfig;
import com.vmware.endusercatalog.repositories.CatalogRepository;
import com.vmware.endusercatalog.repositories.TenantAdapters;
import com.vmware.endusercatalog.utils.UrlUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Mobile Flows configuration service.
 */
@Service
public class MobileFlowsConfigService {

    @SuppressFBWarnings(justification = "generated code")
    private static final Logger LOGGER = LoggerFactory.getLogger(MobileFlowsConfigService.class);

    @Autowired
    private CatalogRepository catalogRepository;

    public void updateMobileFlowsConfig(TenantAdapters tenantAdapters,
            MobileFlowsConfig mobileFlowsConfig) {
        validateTenantAdapters(tenantAdapters);
        validateMobileFlowsConfig(mobileFlowsConfig);
        // The adapters passed in supply only the tenant id; the saved adapters carry just the
        // attributes built from the config's URL, not the other attributes of the input adapters.
        final TenantAdapters adaptersForUpdate = getAdaptersWithMobileFlowsAttributes(
            tenantAdapters.getTenantId(), mobileFlowsConfig);
        catalogRepository.updateTenantAdapters(adaptersForUpdate);
    }

    public MobileFlowsConfig getMobileFlowsConfig(TenantAdapters tenantAdapters) {
        validateTenantAdapters(tenantAdapters);
        String mobileFlowsUrl  = MobileFlowsUtils.getMobileFlowsUrl(tenantAdapters);
        LOGGER.info("Mobile flows service configured for tenant {} at {}.", tenantAdapters
                .getTenantId(), mobileFlowsUrl);
        return MobileFlowsConfig.builder()
                .serviceUrl(mobileFlowsUrl)
                .build();
    }

    public void deleteMobileFlowsConfig(TenantAdapters tenantAdapters) {
        validateTenantAdapters(tenantAdapters);
        String tenantId  = tenantAdapters.getTenantId();
        // The URL is looked up here only for logging, yet the lookup throws
        // MobileFlowsNotConfiguredException when no URL is configured, so in that case the
        // repository delete is never reached.
        String mobileFlowsUrl  = MobileFlowsUtils.getMobileFlowsUrl(tenantAdapters);
        LOGGER.info("Configuration for mobile flows {} will be deleted for tenant {}.",
                mobileFlowsUrl, tenantId);
        catalogRepository.deleteTenantAdapter(tenantId, AdapterType.MOBILE_FLOWS);
    }

    private void validateMobileFlowsConfig(MobileFlowsConfig mobileFlowsConfig) {
        Preconditions.checkArgument(Objects.nonNull(mobileFlowsConfig),
                "Mobile flows config cannot be null.");
        String servicesUrl = mobileFlowsConfig.getServiceUrl();
        // A blank URL fails the isBlank check before UrlUtils is called, so "   " is rejected at
        // once; the exception message shows the rejected value, which may print as null.
        if (StringUtils.isBlank(servicesUrl) || !UrlUtils.isValidUrl(servicesUrl)) {
            throw new IllegalArgumentException("Mobile flows service url " + servicesUrl
                    + " is invalid.");
        }
    }

    private TenantAdapters getAdaptersWithMobileFlowsAttributes(String tenantId,
            MobileFlowsConfig mobileFlowsConfig) {
        MobileFlowsAdapterAttributes mfAttributes =
                new MobileFlowsAdapterAttributes(mobileFlowsConfig.getServiceUrl());
        return new TenantAdapters(tenantId, mfAttributes);
    }

    private void validateTenantAdapters(TenantAdapters tenantAdapters) {
        Preconditions.checkArgument(Objects.nonNull(tenantAdapters),
                "Tenant adapters cannot be null.");
    }
}
