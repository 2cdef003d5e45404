/*
 * Merges the app catalogs of a tenant's configured admin adapters into one AppCatalogWrapper and
 * optionally narrows it by a search string. Both public entry points validate their arguments and
 * obtain the admin adapter map from AdapterService. Each supported adapter is then asked for its
 * catalog using the tenant's attributes for that type. Items accumulate into a shared list and
 * categories into a sorted set before filterResults builds the response. The exception-handling
 * variant calls the adapters' exception-handling catalog method and also gathers error messages
 * and per-adapter response statuses, combined into a single status at the end.
 */
package com.vmware.endusercatalog.api.service.impl;

import com.google.common.base.Preconditions;
import com.vmware.endusercatalog.api.service.AdapterService;
import com.vmware.endusercatalog.domain.AdapterType;
import com.vmware.endusercatalog.domain.AppCatalogItem;
import com.vmware.endusercatalog.domain.AppCatalogResponseStatus;
import com.vmware.endusercatalog.domain.AppCatalogWrapper;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.domain.workspace.AppCatalogSearchFilter;
import com.vmware.endusercatalog.repositories.TenantAdapters;
import com.vmware.endusercatalog.utils.SearchUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AdminAppCatalogService {
    @SuppressFBWarnings(justification = "generated code")
    private static final Logger LOGGER = LoggerFactory.getLogger(AdminAppCatalogService.class);

    /**
     * Only these types are asked for a catalog; any other key in the admin adapter map is skipped
     * by the stream filters below.
     */
    private static final Set<AdapterType> SUPPORTED_ADAPTER_TYPES = new HashSet<>(
            Arrays.asList(AdapterType.WORKSPACE, AdapterType.MDM)
    );

    @Autowired
    private AdapterService adapterService;

    /**
     * Get the App catalog details.
     *
     * @param tenantAdapters                        The supplied tenantadapters
     * @param userContext                           The user context
     * @param appCatalogSearchFilter                The search filter
     * @return The app catalog details
     */
    public AppCatalogWrapper getAppCatalog(
            TenantAdapters tenantAdapters,
            UserContext userContext,
            AppCatalogSearchFilter appCatalogSearchFilter
    ) {
        // Preconditions throws IllegalArgumentException with the given message for any null
        // argument, before any adapter is contacted.
        validateArguments(tenantAdapters, userContext, appCatalogSearchFilter);
        List<AppCatalogItem> appCatalogItemList = getSynchronizedAppCatalogItems();
        // TreeSet keeps categories sorted and removes duplicates, so a category reported by both
        // adapters appears once, e.g. {Finance, HR} plus {HR} gives {Finance, HR}.
        Set<String> appCatalogCategorySet = new TreeSet<>();
        iterateAdapterTypesToFetchAppCatalog(tenantAdapters, userContext, appCatalogItemList, appCatalogCategorySet);
        return filterResults(appCatalogSearchFilter, appCatalogItemList, appCatalogCategorySet).build();
    }

    private void validateArguments(
            TenantAdapters tenantAdapters,
            UserContext userContext,
            AppCatalogSearchFilter appCatalogSearchFilter
    ) {
        Preconditions.checkArgument(Objects.nonNull(tenantAdapters), "TenantAdapters can't be null");
        Preconditions.checkArgument(Objects.nonNull(userContext), "UserContext can't be null");
        Preconditions.checkArgument(Objects.nonNull(appCatalogSearchFilter), "AppCatalogSearchFilter can't be null");
    }

    /**
     * Get the App catalog details along with exception handling
     *
     * @param tenantAdapters        The supplied tenantadapters
     * @param userContext           The user context
     * @param appCatalogSearchFilter The search filter
     * @return The app catalog details
     */
    public AppCatalogWrapper getAppCatalogWithExceptionHandling(
            TenantAdapters tenantAdapters,
            UserContext userContext,
            AppCatalogSearchFilter appCatalogSearchFilter
    ) {
        validateArguments(tenantAdapters, userContext, appCatalogSearchFilter);
        List<AppCatalogItem> appCatalogItemList = getSynchronizedAppCatalogItems();
        Set<String> appCatalogCategorySet = new TreeSet<>();
        List<String> errorMessages = new ArrayList<>();
        List<AppCatalogResponseStatus> responseStatusList = new ArrayList<>();
        iterateAdapterTypesToFetchAppCatalogWithExceptionHanding(
                tenantAdapters,
                userContext,
                appCatalogItemList,
                appCatalogCategorySet,
                errorMessages,
                responseStatusList
        );
        // Error messages and the combined status are added after filtering, so they are still
        // reported when the search removes every item.
        return filterResults(appCatalogSearchFilter, appCatalogItemList, appCatalogCategorySet)
                .errorMessages(errorMessages)
                .appCatalogResponseStatus(
                        AppCatalogResponseStatus.getAppCatalogResponseStatus(responseStatusList)
                ).build();
    }

    private AppCatalogWrapper.Builder filterResults(
            AppCatalogSearchFilter appCatalogSearchFilter,
            List<AppCatalogItem> appCatalogItemList,
            Set<String> appCatalogCategorySet
    ) {
        // Without search text the full item list and category set are returned; with search text,
        // an APP search returns only matching items and no categories, and a CATEGORY search
        // returns only matching categories and no items.
        Optional<String> searchByOptional = appCatalogSearchFilter.getSearchBy();
        if (searchByOptional.isPresent()) {
            String searchBy = searchByOptional.get();
            AppCatalogSearchFilter.SEARCHTYPE searchType = appCatalogSearchFilter.getSearchType();
            if (searchType == AppCatalogSearchFilter.SEARCHTYPE.APP) {
                return filterAppBySearchText(appCatalogItemList, searchBy);
            } else if (searchType == AppCatalogSearchFilter.SEARCHTYPE.CATEGORY) {
                return filterCategoriesBySearchText(appCatalogCategorySet, searchBy);
            }
        }
        // Also reached when search text is present but the search type is neither APP nor
        // CATEGORY, in which case nothing is filtered.
        return AppCatalogWrapper.builder()
                .appCatalogItemList(appCatalogItemList)
                .catalogCategories(appCatalogCategorySet);
    }

    private List<AppCatalogItem> getSynchronizedAppCatalogItems() {
        // The list is wrapped for synchronized access because adapter results are appended to it
        // from stream callbacks.
        return Collections.synchronizedList(new ArrayList<>());
    }

    private void iterateAdapterTypesToFetchAppCatalog(
            TenantAdapters tenantAdapters,
            UserContext userContext,
            List<AppCatalogItem> appCatalogItemList,
            Set<String> appCatalogCategorySet
    ) {
        // The iteration order of the adapter map decides whether workspace or MDM items come first
        // in the list; a type without attributes on the tenant maps to an empty wrapper and adds
        // nothing.
        adapterService.getConfiguredAdminAdaptersMap(tenantAdapters).entrySet().stream()
                .filter(entry -> SUPPORTED_ADAPTER_TYPES.contains(entry.getKey()))
                .map(entry ->
                        tenantAdapters.getAdapterAttributes(entry.getKey(), false)
                                .map(adapterAttributes -> entry.getValue()
                                        .getAppCatalog(adapterAttributes, userContext)
                                ).orElseGet(() -> AppCatalogWrapper.builder().build())
                ).forEach(appCatalogWrapper -> {
            // An adapter may return null lists or sets; Optional.ofNullable skips those instead of
            // failing in addAll.
            Optional.ofNullable(appCatalogWrapper.getAppCatalogItemList()).ifPresent(appCatalogItemList::addAll);
            Optional.ofNullable(appCatalogWrapper.getCatalogCategories()).ifPresent(appCatalogCategorySet::addAll);
        });
    }

    private void iterateAdapterTypesToFetchAppCatalogWithExceptionHanding(
            TenantAdapters tenantAdapters,
            UserContext userContext,
            List<AppCatalogItem> appCatalogItemList,
            Set<String> appCatalogCategorySet,
            List<String> errorMessages,
            List<AppCatalogResponseStatus> responseStatusList
    ) {
        // Same flow as iterateAdapterTypesToFetchAppCatalog, but each adapter's
        // getAppCatalogWithExceptionHandling result also feeds the error message and status lists.
        adapterService.getConfiguredAdminAdaptersMap(tenantAdapters).entrySet().stream()
                .filter(entry -> SUPPORTED_ADAPTER_TYPES.contains(entry.getKey()))
                .map(entry ->
                        tenantAdapters.getAdapterAttributes(entry.getKey(), false)
                                .map(adapterAttributes -> entry.getValue()
                                        .getAppCatalogWithExceptionHandling(adapterAttributes, userContext)
                                ).orElseGet(() -> AppCatalogWrapper.builder().build())).forEach(appCatalogWrapper -> {
                    Optional.ofNullable(appCatalogWrapper.getAppCatalogItemList()).ifPresent(appCatalogItemList::addAll);
                    Optional.ofNullable(appCatalogWrapper.getCatalogCategories()).ifPresent(appCatalogCategorySet::addAll);
                    Optional.ofNullable(appCatalogWrapper.getErrorMessages()).ifPresent(errorMessages::addAll);
                    // A status is appended for each wrapper that carries one, so with both
                    // adapters reporting, the list holds two statuses for
                    // getAppCatalogResponseStatus to combine.
                    Optional.ofNullable(appCatalogWrapper.getAppCatalogResponseStatus()).ifPresent(responseStatusList::add);
                }
        );
    }

    private AppCatalogWrapper.Builder filterAppBySearchText(
            List<AppCatalogItem> appCatalogItemList, String searchBy
    ) {
        // Matching is delegated to SearchUtils.isValueMatchingSearchKey on each item's name, and
        // the surviving items keep their original order.
        List<AppCatalogItem> filteredList = appCatalogItemList.stream()
                .filter(catalogItem -> SearchUtils.isValueMatchingSearchKey(catalogItem.getName(), searchBy))
                .collect(Collectors.toList());
        return AppCatalogWrapper.builder()
                .appCatalogItemList(filteredList);
    }

    private AppCatalogWrapper.Builder filterCategoriesBySearchText(Set<String> categories, String searchBy) {
        // Collecting with toSet gives a set with no ordering guarantee, unlike the sorted set
        // passed in.
        Set<String> filteredCategories = categories.stream()
                .filter(category -> SearchUtils.isValueMatchingSearchKey(category, searchBy))
                .collect(Collectors.toSet());
        return AppCatalogWrapper.builder()
                .catalogCategories(filteredCategories);
    }
}
