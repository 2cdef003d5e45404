package com.vmware.endusercatalog.adapters;

import com.vmware.endusercatalog.domain.AdapterAttributes;
import com.vmware.endusercatalog.domain.AppCatalogItem;
import com.vmware.endusercatalog.domain.AppCatalogResponseStatus;
import com.vmware.endusercatalog.domain.AppCatalogWrapper;
import com.vmware.endusercatalog.domain.UserContext;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * An adapter's view of the tenant's whole app catalog, for the admin console.
 */
public interface AdminResourceAdapter {

  AppCatalogWrapper getAppCatalog(AdapterAttributes adapterAttributes, UserContext userContext);

  AppCatalogWrapper getAppCatalogWithExceptionHandling(AdapterAttributes adapterAttributes, UserContext userContext);

  /**
   * Without a failure the catalog is complete. With one, what was collected before it is a
   * partial success, and nothing collected is a failure; the failure's message is kept.
   */
  default AppCatalogWrapper prepareResponse(List<AppCatalogItem> appCatalogItemList, Set<String> appCatalogCategorySet,
      Optional<Exception> optException) {
    AppCatalogWrapper.Builder builder = AppCatalogWrapper.builder()
        .appCatalogItemList(appCatalogItemList)
        .catalogCategories(appCatalogCategorySet);
    optException.ifPresent(exception -> builder
        .appCatalogResponseStatus(appCatalogItemList.isEmpty() ? AppCatalogResponseStatus.FAILED : AppCatalogResponseStatus.PARTIAL_SUCCESS)
        .errorMessages(Optional.ofNullable(exception.getMessage()).map(Collections::singletonList).orElse(Collections.emptyList())));
    return builder.build();
  }
}
