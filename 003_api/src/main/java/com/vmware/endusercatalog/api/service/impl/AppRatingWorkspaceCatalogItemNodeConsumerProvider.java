package com.vmware.endusercatalog.api.service.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Preconditions;
import com.vmware.endusercatalog.api.service.AppRatingCatalogItemNodeConsumerProvider;
import com.vmware.endusercatalog.api.service.AppRatingStatisticsService;
import com.vmware.endusercatalog.domain.AdapterType;
import com.vmware.endusercatalog.domain.AppKey;
import com.vmware.endusercatalog.domain.AppSubType;
import com.vmware.endusercatalog.domain.AppType;
import com.vmware.endusercatalog.domain.apprating.ConsolidatedAppRatingRecord;
import com.vmware.endusercatalog.repositories.TenantAdapters;
import com.vmware.endusercatalog.workspace.WorkspaceCatalogItemType;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Turns each Workspace catalog item JSON node into one ConsolidatedAppRatingRecord, tagged with
 * the IDM catalog source, and appends it to the caller's list.
 */
@Service("appRatingWsCatalogItemNodeConsumerProvider")
public class AppRatingWorkspaceCatalogItemNodeConsumerProvider implements AppRatingCatalogItemNodeConsumerProvider {


    private static final String CATALOG_ITEM_TYPE = "catalogItemType";
    private static final String PACKAGE_VERSION = "packageVersion";
    private static final String UUID = "uuid";
    private static final String NAME = "name";
    private static final String AUTH_INFO = "authInfo";
    private static final String ANY_APP_AUTH_INFO = "anyAppAuthInfo";
    private static final String SUB_TYPE = "subType";
    private static final String ANY_APP_TYPE = "AnyApp";
    private static final String NULL_LITERAL = "null";

    @Autowired
    private AppRatingStatisticsService appRatingStatisticsService;


    @Override
    public Consumer<JsonNode> getCatalogItemNodeConsumer(final TenantAdapters tenantAdapters,
        final List<ConsolidatedAppRatingRecord> appRatingRecords) {
        Preconditions.checkArgument(Objects.nonNull(tenantAdapters), "TenantAdapters can't be null");
        Preconditions.checkArgument(Objects.nonNull(appRatingRecords), "App rating records can't be null");

        // name, uuid and catalogItemType are required. If any of them is missing, Jackson's get
        // returns null and asText throws a NullPointerException.
        return catalogItemNode -> {
            final String appName = catalogItemNode.get(NAME).asText();
            final String appId = catalogItemNode.get(UUID).asText();
            final String catalogItemType = catalogItemNode.get(CATALOG_ITEM_TYPE).asText();
            final AppSubType appSubType = getAppSubType(catalogItemNode, catalogItemType);

            final ConsolidatedAppRatingRecord.Builder appRatingRecordBuilder = ConsolidatedAppRatingRecord.builder()
                .appId(appId)
                .appName(appName)
                .catalogSource(ConsolidatedAppRatingRecord.CatalogSource.IDM);

            // The record stores the mapped sub type's name, and no type at all when the sub type
            // is null.
            Optional.ofNullable(appSubType)
                .ifPresent(subType -> appRatingRecordBuilder.appType(appSubType.getName()));

            Optional.ofNullable(catalogItemNode.get(PACKAGE_VERSION))
                .ifPresent(versionNode -> appRatingRecordBuilder.appVersion(versionNode.asText()));

            // Construct the appKey based on the Catalog entity and invoke the ratings retrieval method.
            final AppType appType = WorkspaceCatalogItemType.getAppType(catalogItemType);
            // The statistics key is the id of a WORKSPACE AppKey. If the id, type, sub type or
            // name change, lookups miss and default statistics come back.
            final String generatedAppId = new AppKey(AdapterType.WORKSPACE, appId, appType, appSubType,
                appName).getAppId();
            appRatingRecordBuilder.appRatingStatisticsData(
                appRatingStatisticsService.getAppRatingStatistics(tenantAdapters, generatedAppId));

            appRatingRecords.add(appRatingRecordBuilder.build());
        };
    }

    /**
     * Derives the AppSubType of a Workspace catalog entity. The sub type is read from the
     * "authInfo.anyAppAuthInfo.subType" field of the catalog entity.
     * <p>
     * If the catalog item type is AnyApp and the sub type is not password vault, the app is treated as
     * {@link AppSubType#ANYAPP}. Otherwise the sub type value (unless it is the "null" literal) is mapped to an
     * AppSubType, falling back to the catalog item type.
     *
     * @param catalogItemNode     catalog Item Node
     * @param catalogItemTypeFlag  catalogItemType flag to know the type of the catalog entity.
     * @return AppSubType value of AppSubType for the particular catalog Entity.
     */
    private AppSubType getAppSubType(final JsonNode catalogItemNode, final String catalogItemTypeFlag) {
        // Empty if authInfo, anyAppAuthInfo or subType is absent. A JSON null subType reads as the
        // text "null", which is why the "null" literal is filtered below. For example, catalog
        // type "AnyApp" with any non-password-vault subType gives ANYAPP. With no subType, or a
        // null one, the sub type is mapped from the catalog item type.
        final Optional<String> appSubTypeOptional = Optional.ofNullable(catalogItemNode.get(AUTH_INFO))
            .map(node -> node.get(ANY_APP_AUTH_INFO))
            .map(node -> node.get(SUB_TYPE))
            .map(JsonNode::asText);

        // Password vault apps with catalog item type AnyApp should not be treated as ANYAPP type apps.
        return appSubTypeOptional
            .filter(subType -> ANY_APP_TYPE.equals(catalogItemTypeFlag) && !AppSubType.PASSWORDVAULT.getName()
                .equals(subType)).map(subType -> AppSubType.ANYAPP)
            .orElseGet(() -> appSubTypeOptional
                .filter(subTypeName -> !NULL_LITERAL.equals(subTypeName)).map(AppSubType::getAppSubType)
                .orElseGet(() -> AppSubType.getAppSubType(catalogItemTypeFlag)));
    }
}
