/*
 * Builds the app catalog for an admin request. It streams Workspace catalog item JSON nodes from
 * the catalog service through a consumer that fills a list of items and a sorted set of category
 * names, then packs both into an AppCatalogWrapper. Both entry points check their arguments first.
 * The second one gets any failure from the service as an Optional and passes it, together with
 * whatever was collected, to prepareResponse.
 */
package com.vmware.endusercatalog.workspace;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Preconditions;
import com.vmware.endusercatalog.adapters.AdminResourceAdapter;
import com.vmware.endusercatalog.adapters.AppCatalogService;
import com.vmware.endusercatalog.domain.AdapterAttributes;
import com.vmware.endusercatalog.domain.AppCatalogItem;
import com.vmware.endusercatalog.domain.AppCatalogWrapper;
import com.vmware.endusercatalog.domain.UserContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service("workspaceAdminAdapter")
public class WorkspaceAdminAdapter implements AdminResourceAdapter {

    @Autowired
    @Qualifier("workspaceCatalogService")
    private AppCatalogService workspaceCatalogService;

    @Autowired
    private WorkspaceAppCatalogNodeConsumerProvider workspaceAppCatalogNodeConsumerProvider;

    @Override
    public AppCatalogWrapper getAppCatalog(AdapterAttributes adapterAttributes, UserContext userContext) {
        validateArguments(adapterAttributes, userContext);

        List<AppCatalogItem> appCatalogItemList = new ArrayList<>();
        // A TreeSet keeps the category names sorted and drops repeats, so a label shared by
        // several items appears once.
        Set<String> appCatalogCategorySet = new TreeSet<>();

        // The service decides how many nodes reach the consumer; the collections are only read
        // after this call returns.
        workspaceCatalogService.forEachCatalogItem(adapterAttributes, userContext,
                getCatalogItemConsumer(appCatalogItemList, appCatalogCategorySet));

        return AppCatalogWrapper.builder().appCatalogItemList(appCatalogItemList).catalogCategories(appCatalogCategorySet).build();
    }

    public AppCatalogWrapper getAppCatalogWithExceptionHandling(AdapterAttributes adapterAttributes, UserContext userContext) {
        validateArguments(adapterAttributes, userContext);

        List<AppCatalogItem> appCatalogItemList = new ArrayList<>();
        Set<String> appCatalogCategorySet = new TreeSet<>();

        // The service returns the failure instead of throwing it, so the items gathered before the
        // failure still reach prepareResponse.
        Optional<Exception> optException = workspaceCatalogService.forEachCatalogItemWithExceptionHandling(adapterAttributes,
                userContext, getCatalogItemConsumer(appCatalogItemList, appCatalogCategorySet));

        return prepareResponse(appCatalogItemList, appCatalogCategorySet, optException);
    }

    /**
     * Guava throws IllegalArgumentException with these messages when either argument is null,
     * before any call to the service.
     */
    private void validateArguments(AdapterAttributes adapterAttributes, UserContext userContext) {
        Preconditions.checkArgument(Objects.nonNull(adapterAttributes), "Workspace adapter attributes can't be null");
        Preconditions.checkArgument(Objects.nonNull(userContext), "User context can't be null");
    }

    private Consumer<JsonNode> getCatalogItemConsumer(List<AppCatalogItem> appCatalogItemList, Set<String> appCatalogCategorySet) {
        // The list goes in as a synchronized view, so the consumer's adds take a lock; the view
        // writes through to the caller's ArrayList, which is what gets returned. The category set
        // is passed without wrapping.
        return workspaceAppCatalogNodeConsumerProvider.getAppCatalogItemNodeConsumer(Collections.synchronizedList(appCatalogItemList), appCatalogCategorySet);
    }
}
