/*
 * Builds an app catalog by letting the injected catalog service walk catalog entries and feeding
 * each JSON node to a consumer that fills an item list and a category set. Both public methods
 * validate their inputs first and create new collections on every call, so no state is shared
 * between calls. They differ only in that the exception-handling variant gets back an Optional
 * exception from the service and passes it, with the filled collections, to prepareResponse.
 */
package com.vmware.endusercatalog.mdm;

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

@Service("mdmAdminAdapter")
public class MdmAdminAdapter implements AdminResourceAdapter {

    @Autowired
    @Qualifier("mdmCatalogService")
    private AppCatalogService mdmCatalogService;

    @Autowired
    private MdmAppCatalogNodeConsumerProvider mdmAppCatalogNodeConsumerProvider;

    public AppCatalogWrapper getAppCatalog(AdapterAttributes adapterAttributes, UserContext userContext) {
        validateArguments(adapterAttributes, userContext);
        List<AppCatalogItem> appCatalogItemList = new ArrayList<>();
        // TreeSet keeps categories sorted and drops duplicates; for example, Finance, Email,
        // Finance becomes Email, Finance.
        Set<String> appCatalogCategorySet = new TreeSet<>();
        mdmCatalogService.forEachCatalogItem(adapterAttributes, userContext, getCatalogItemConsumer(appCatalogItemList, appCatalogCategorySet));
        return AppCatalogWrapper
                .builder()
                .appCatalogItemList(appCatalogItemList)
                .catalogCategories(appCatalogCategorySet).build();
    }

    public AppCatalogWrapper getAppCatalogWithExceptionHandling(AdapterAttributes adapterAttributes, UserContext userContext) {
        validateArguments(adapterAttributes, userContext);
        List<AppCatalogItem> appCatalogItemList = new ArrayList<>();
        Set<String> appCatalogCategorySet = new TreeSet<>();
        Optional<Exception> optException = mdmCatalogService.forEachCatalogItemWithExceptionHandling(adapterAttributes, userContext, getCatalogItemConsumer(appCatalogItemList, appCatalogCategorySet));
        return prepareResponse(appCatalogItemList, appCatalogCategorySet, optException);
    }

    /**
     * Guava throws IllegalArgumentException with the given message if either argument is null.
     */
    private void validateArguments(AdapterAttributes adapterAttributes, UserContext userContext) {
        Preconditions.checkArgument(Objects.nonNull(adapterAttributes), "Mdm adapter attributes can't be null");
        Preconditions.checkArgument(Objects.nonNull(userContext), "User context can't be null");
    }

    /**
     * The synchronized view writes through to the caller's list, so items the consumer adds appear
     * in the plain list later put in the wrapper.
     */
    private Consumer<JsonNode> getCatalogItemConsumer(List<AppCatalogItem> appCatalogItemList, Set<String> appCatalogCategorySet) {
        return mdmAppCatalogNodeConsumerProvider
                .getAppCatalogItemNodeConsumer(
                        Collections.synchronizedList(appCatalogItemList),
                        appCatalogCategorySet);
    }
}
