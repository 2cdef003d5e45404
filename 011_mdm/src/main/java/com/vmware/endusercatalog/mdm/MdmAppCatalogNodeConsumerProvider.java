/*
 * Turns application nodes from an MDM app list response into catalog items.
 * getAppCatalogItemNodeConsumer checks the caller's list and set and returns a consumer that is
 * then fed one JSON node at a time. Each call drops the node if isAppActive rejects it. Otherwise
 * it reads the name, id, subtype and platform, adds any category names to the shared set, and
 * appends an item built by getAppCatalogItem to the shared list.
 */
package com.vmware.endusercatalog.mdm;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Preconditions;
import com.vmware.endusercatalog.domain.AdapterType;
import com.vmware.endusercatalog.domain.AppCatalogItem;
import com.vmware.endusercatalog.domain.AppKey;
import com.vmware.endusercatalog.domain.AppSubType;
import com.vmware.endusercatalog.domain.AppType;
import com.vmware.endusercatalog.domain.devices.DevicePlatformType;
import com.vmware.endusercatalog.utils.JsonUtils;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import org.springframework.stereotype.Service;

@Service
public class MdmAppCatalogNodeConsumerProvider{

    /**
     * JSON field names read from each node; Id and CategoryList hold nested objects whose Value
     * and Name fields carry the text.
     */
    private static final String APP_NAME = "ApplicationName";
    private static final String VALUE = "Value";
    private static final String ID = "Id";
    private static final String APP_TYPE = "AppType";
    private static final String CATEGORY_LIST = "CategoryList";
    private static final String STATUS_ELEMENT = "Status";
    // Value of the Status field in the Application List API response for an active application
    private static final String STATUS_VALUE_ACTIVE = "Active";
    private static final String CATEGORY = "Category";
    private static final String NAME = "Name";

    /**
     * The null checks run once, when the consumer is created, and throw IllegalArgumentException;
     * nodes passed to the consumer later get no such check.
     */
    public Consumer<JsonNode> getAppCatalogItemNodeConsumer(List<AppCatalogItem> appCatalogItemList, Set<String> appCatalogCategorySet) {
        Preconditions.checkArgument(Objects.nonNull(appCatalogItemList), "catalogItems can't be null");
        Preconditions.checkArgument(Objects.nonNull(appCatalogCategorySet), "appCatalogCategorySet can't be null");

        return catalogItem -> {

            if(!isAppActive(catalogItem)){
                return;
            }
            // AppName is mandatory field required to build app catalog item
            String appName = catalogItem.get(APP_NAME).asText();

            // Reads the nested id, so {"Id":{"Value":42}} gives "42"; a missing Id or Value leaves
            // the id null when it is passed to AppKey.
            String appNodeId = Optional.ofNullable(catalogItem.get(ID))
                .map(valueNode -> valueNode.get(VALUE))
                .map(JsonNode::asText)
                .orElse(null);

            // AppSubType.getAppSubType is used directly here, so a "Web" value stays WEB rather
            // than being switched to MDMWEB; a missing AppType leaves the subtype null.
            AppSubType appSubType = Optional.ofNullable(catalogItem.get(APP_TYPE))
                .map(JsonNode::asText)
                .map(AppSubType::getAppSubType)
                .orElse(null);

            // Only a WEB subtype yields AppType.WEB; a null or any other subtype falls back to
            // NATIVE.
            AppType appType = Optional.ofNullable(appSubType)
                .filter(type -> type == AppSubType.WEB)
                .map(type -> AppType.WEB)
                .orElse(AppType.NATIVE);

            String appId = new AppKey(
                AdapterType.MDM,
                appNodeId,
                appType,
                appSubType).getAppId();

            // A missing Platform field gives UNKNOWN; text that asInt cannot parse becomes 0
            // before the lookup.
            DevicePlatformType devicePlatformType = Optional.ofNullable(catalogItem.get(MdmConstants.PLATFORM))
                .map(JsonNode::asInt)
                .map(DevicePlatformType::getDevicePlatformType)
                .orElse(DevicePlatformType.UNKNOWN);

            // collect app category if available
            Optional.ofNullable(catalogItem.get(CATEGORY_LIST))
                .map(categoryListElem -> categoryListElem.get(CATEGORY))
                .ifPresent(categories -> categories.forEach(category ->
                    appCatalogCategorySet.add(category.get(NAME).asText())
                ));
            // Runs last, so a node that throws in an earlier step adds no item, though category
            // names already added stay in the set.
            appCatalogItemList.add(getAppCatalogItem(appId, appSubType, appName, devicePlatformType.getName()));
        };
    }

    /**
     * Status is compared case-insensitively, so "ACTIVE" and "active" pass while "Inactive" does
     * not.
     */
    private boolean isAppActive(JsonNode jsonNode){

        String appStatus = JsonUtils.getAttributeValueAsString(jsonNode, STATUS_ELEMENT);

        // Check if field is present in the api response, if it is not or value of the field is active then return true.
        return  Objects.isNull(appStatus) || STATUS_VALUE_ACTIVE.equalsIgnoreCase(appStatus);
    }

    /**
     * Sets only these four fields; any other field keeps the builder's default.
     */
    private AppCatalogItem getAppCatalogItem(String appId, AppSubType appSubType, String appName, String displayType) {
        return AppCatalogItem.builder()
            .appId(appId)
            .subType(appSubType)
            .name(appName)
            .displayType(displayType)
            .build();
    }
}
