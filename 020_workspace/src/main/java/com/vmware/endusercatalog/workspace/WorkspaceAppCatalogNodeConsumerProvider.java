/*
 * Turns Workspace catalog item JSON nodes into AppCatalogItem objects. The consumer it returns
 * reads the name, uuid, catalogItemType, labels and cdnIconUrl of each node, and derives the sub
 * type and the app type. It then appends one item to the caller's list and adds the item's label
 * names to the caller's category set. The caller owns both collections and reads them once the
 * nodes have been fed through.
 */
package com.vmware.endusercatalog.workspace;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.vmware.endusercatalog.domain.AdapterType;
import com.vmware.endusercatalog.domain.AppCatalogItem;
import com.vmware.endusercatalog.domain.AppKey;
import com.vmware.endusercatalog.domain.AppSubType;
import com.vmware.endusercatalog.domain.AppType;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import org.springframework.stereotype.Service;

@Service
public class WorkspaceAppCatalogNodeConsumerProvider {

    private static final String AUTH_INFO = "authInfo";
    private static final String ANY_APP_AUTH_INFO = "anyAppAuthInfo";
    private static final String SUB_TYPE = "subType";
    private static final String ANY_APP_TYPE = "AnyApp";
    /**
     * The text asText yields for a JSON null sub type, so a null value is not looked up as a name.
     */
    private static final String NULL_LITERAL = "null";
    private static final String NAME = "name";
    private static final String UUID = "uuid";
    private static final String CATALOG_ITEM_TYPE = "catalogItemType";
    private static final String LABELS = "labels";
    private static final String CDN_ICON_URL = "cdnIconUrl";

    public Consumer<JsonNode> getAppCatalogItemNodeConsumer(List<AppCatalogItem> appCatalogItemList, Set<String> appCatalogCategorySet) {

        Preconditions.checkArgument(Objects.nonNull(appCatalogItemList), "catalogItems can't be null");
        Preconditions.checkArgument(Objects.nonNull(appCatalogCategorySet), "appCatalogCategorySet can't be null");

        // Each node must carry name, uuid, catalogItemType and labels; JsonNode.get returns null
        // for a missing field, and the following call then throws NullPointerException.
        return catalogItem -> {
            // Prepare AppCatalogItem from catalogItem node
            String name = catalogItem.get(NAME).asText();
            final String catalogItemId = catalogItem.get(UUID).asText();
            final String catalogItemType = catalogItem.get(CATALOG_ITEM_TYPE).asText();
            AppSubType subType = getAppSubType(catalogItem, catalogItemType);
            // getAppType throws IllegalArgumentException for an unrecognised catalogItemType, so
            // such a node adds nothing to the list.
            final AppType appType= WorkspaceCatalogItemType.getAppType(catalogItemType);
            final String appId = new AppKey(AdapterType.WORKSPACE, catalogItemId, WorkspaceCatalogItemType.getAppType(catalogItemType), subType).getAppId();

            // Prepare list of categories
            JsonNode categoriesArray = catalogItem.get(LABELS);
            // A per-item set, so repeated labels on one item are listed once; the same names are
            // then merged into the shared category set.
            Set<String> categoryNames = Sets.newHashSet();
            for (JsonNode categoryNode : categoriesArray) {
                categoryNames.add(categoryNode.get(NAME).asText());
            }

            appCatalogCategorySet.addAll(categoryNames);

            // Prepare icon url
            String iconUrl = null;
            JsonNode iconUrlNode = catalogItem.get(CDN_ICON_URL);
            // Treats both a missing field and an explicit JSON null as no icon; asText on a JSON
            // null node would give the text "null".
            if (Objects.nonNull(iconUrlNode) && !iconUrlNode.isNull()) {
                iconUrl = iconUrlNode.asText();
            }
            appCatalogItemList.add(AppCatalogItem.builder().appId(appId)
                    .subType(subType)
                    .name(name)
                    .categoryNames(categoryNames)
                    .iconUrl(iconUrl)
                    .displayType(appType.getName())
                    .build());
        };

    }

    /**
     * Follows authInfo, then anyAppAuthInfo, then subType; a missing level empties the Optional.
     * An AnyApp item whose sub type is present and is not the password-vault name yields ANYAPP.
     * Otherwise a present sub type other than "null" is looked up by name, and an absent or "null"
     * one falls back to looking up catalogItemType itself. For example, an AnyApp item whose
     * subType equals PASSWORDVAULT's name resolves through AppSubType.getAppSubType of that name.
     * An item of another type with no authInfo resolves from its catalogItemType.
     */
    private AppSubType getAppSubType(final JsonNode catalogItemNode, final String catalogItemType) {
        Optional<String> appSubTypeOpt = Optional.ofNullable(catalogItemNode.get(AUTH_INFO))
                .map(authInfoJsonNode -> authInfoJsonNode.get(ANY_APP_AUTH_INFO))
                .map(anyAppAuthInfoNode -> anyAppAuthInfoNode.get(SUB_TYPE))
                .map(JsonNode::asText);

        return appSubTypeOpt.filter(appSubType -> ANY_APP_TYPE.equals(catalogItemType)
                        && !AppSubType.PASSWORDVAULT.getName().equals(appSubType))
                .map(appSubType -> AppSubType.ANYAPP)
                .orElseGet(() -> appSubTypeOpt
                        .filter(appSubType -> !NULL_LITERAL.equals(appSubType))
                        .map(AppSubType::getAppSubType)
                        .orElseGet(() -> AppSubType.getAppSubType(catalogItemType)));
    }

}
