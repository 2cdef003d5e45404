/*
 * Builds a Consumer that turns each MDM catalog item JSON node into a ConsolidatedAppRatingRecord
 * tagged with the UEM catalog source and appends it to a list the caller supplies and owns. For
 * each node, the consumer reads the name, id, app type, platform and version. It then fetches
 * rating statistics through AppRatingStatisticsService, using an app id derived from an MDM
 * AppKey. For purchased apps whose statistics come back as the default, a second lookup is made
 * under the custom B2B sub type.
 */
package com.vmware.endusercatalog.api.service.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Preconditions;
import com.vmware.endusercatalog.api.service.AppRatingCatalogItemNodeConsumerProvider;
import com.vmware.endusercatalog.api.service.AppRatingStatisticsService;
import com.vmware.endusercatalog.domain.AdapterType;
import com.vmware.endusercatalog.domain.AppKey;
import com.vmware.endusercatalog.domain.AppRatingStatisticsData;
import com.vmware.endusercatalog.domain.AppSubType;
import com.vmware.endusercatalog.domain.AppType;
import com.vmware.endusercatalog.domain.apprating.ConsolidatedAppRatingRecord;
import com.vmware.endusercatalog.domain.devices.DevicePlatformType;
import com.vmware.endusercatalog.mdm.MdmTypeUtils;
import com.vmware.endusercatalog.repositories.TenantAdapters;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("appRatingMdmCatalogItemNodeConsumerProvider")
public class AppRatingMdmCatalogItemNodeConsumerProvider implements AppRatingCatalogItemNodeConsumerProvider {

    /**
     * JSON field names of an MDM catalog item; the id is nested, so ID and VALUE together read the
     * path Id.Value.
     */
    private static final String ID = "Id";
    private static final String VALUE = "Value";
    private static final String APP_TYPE = "AppType";
    private static final String APP_VERSION = "AppVersion";
    private static final String PLATFORM = "Platform";

    @Autowired
    private AppRatingStatisticsService appRatingStatisticsService;

    /**
     * Both arguments are checked once, when the consumer is created, not each time it runs; every
     * node the consumer accepts adds exactly one record to appRatingRecords.
     */
    @Override
    public Consumer<JsonNode> getCatalogItemNodeConsumer(final TenantAdapters tenantAdapters,
        final List<ConsolidatedAppRatingRecord> appRatingRecords) {
        Preconditions.checkArgument(Objects.nonNull(tenantAdapters), "TenantAdapters can't be null");
        Preconditions.checkArgument(Objects.nonNull(appRatingRecords), "App rating records can't be null");

        return catalogItemNode -> {
            // ApplicationName is required: when it is absent, get returns null and asText throws
            // NullPointerException, so no record is added for that node.
            final String appName = catalogItemNode.get("ApplicationName").asText();
            // A missing Id or Id.Value gives a null appId instead of an error, and that null is
            // passed on into the AppKey and the record.
            final String appId = Optional.ofNullable(catalogItemNode.get(ID))
                .map(node -> node.get(VALUE))
                .map(JsonNode::asText)
                .orElse(null);
            // The raw AppType text is stored on the record, while its mapped AppSubType drives the
            // statistics lookup; an absent AppType leaves the sub type null.
            final Optional<String> appTypeOptional = Optional.ofNullable(catalogItemNode.get(APP_TYPE))
                .map(JsonNode::asText);
            final AppSubType appSubType = appTypeOptional.map(MdmTypeUtils::getAppSubType).orElse(null);

            final ConsolidatedAppRatingRecord.Builder appRatingRecordBuilder = ConsolidatedAppRatingRecord.builder()
                .appId(appId)
                .appName(appName)
                .catalogSource(ConsolidatedAppRatingRecord.CatalogSource.UEM);

            // Platform is read as an integer code; if getDevicePlatformType returns null for that
            // code, Optional.map empties the chain and the builder's platform is left unset.
            Optional.ofNullable(catalogItemNode.get(PLATFORM))
                .map(JsonNode::asInt)
                .map(DevicePlatformType::getDevicePlatformType)
                .ifPresent(appRatingRecordBuilder::devicePlatformType);
            appTypeOptional.ifPresent(appRatingRecordBuilder::appType);
            Optional.ofNullable(catalogItemNode.get(APP_VERSION))
                .ifPresent(versionNode -> appRatingRecordBuilder.appVersion(versionNode.asText()));

            // Statistics are resolved last, after the record's other fields, using the sub type
            // derived from AppType rather than the raw text.
            final AppRatingStatisticsData appRatingStatisticsData = getAppRatingStatisticsData(tenantAdapters,
                appName, appId, appSubType);
            appRatingRecordBuilder.appRatingStatisticsData(appRatingStatisticsData);

            appRatingRecords.add(appRatingRecordBuilder.build());
        };
    }

    /**
     * Looks up statistics under the given sub type first. Only when the sub type is PURCHASED and
     * that result counts as default is a second lookup made under CUSTOMB2B, and its result is
     * returned whatever it is. For example, a purchased app with no stored statistics triggers the
     * CUSTOMB2B retry, while a null or any other sub type returns the first result directly.
     */
    private AppRatingStatisticsData getAppRatingStatisticsData(final TenantAdapters tenantAdapters,
        final String appName, final String appId, final AppSubType appSubType) {
        AppRatingStatisticsData appRatingStatisticsData = getAppRatingStatisticsDataForMdmApp(tenantAdapters, appName,
            appId, appSubType);
        if (appSubType == AppSubType.PURCHASED && AppRatingStatisticsData.isDefaultAppRatingStatistics(
            appRatingStatisticsData)) {
            final AppSubType customB2bAppSubType = AppSubType.CUSTOMB2B;
            appRatingStatisticsData = getAppRatingStatisticsDataForMdmApp(tenantAdapters, appName, appId,
                customB2bAppSubType);
        }
        return appRatingStatisticsData;
    }

    /**
     * Derives the AppType from the sub type and builds an MDM AppKey; that key's getAppId(), not
     * the raw MDM id, is the key passed to the statistics service. Because of this, the CUSTOMB2B
     * retry passes a different sub type and AppType into the key.
     */
    private AppRatingStatisticsData getAppRatingStatisticsDataForMdmApp(final TenantAdapters tenantAdapters,
        final String appName, final String appId, final AppSubType appSubType) {
        final AppType appTypeForAppkey = MdmTypeUtils.getAppType(appSubType);
        final String appIdFromAppKey = new AppKey(AdapterType.MDM, appId, appTypeForAppkey, appSubType,
            appName).getAppId();
        return appRatingStatisticsService.getAppRatingStatistics(tenantAdapters, appIdFromAppKey);
    }
}
