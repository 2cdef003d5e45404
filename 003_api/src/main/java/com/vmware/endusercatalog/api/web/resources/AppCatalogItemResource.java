/*
 * Wraps a list of app catalog items, with a self link for the current request. It is built either
 * from a bare list or from an AppCatalogWrapper, whose response status and Messages go to the base
 * class.
 */
package com.vmware.endusercatalog.api.web.resources;

import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.vmware.endusercatalog.api.web.ApiRequest;
import com.vmware.endusercatalog.domain.AppCatalogItem;
import com.vmware.endusercatalog.domain.AppCatalogWrapper;
import com.vmware.endusercatalog.localization.Messages;

import java.util.List;

/**
 * The resource that builds list of apps.
 */
public class AppCatalogItemResource extends BaseAppCatalogResource {

  public static final String CONSOLE_APP_CATALOG_ITEMS_KEY = "consoleAppCatalogItems";
  @JsonUnwrapped
  private final List<AppCatalogItem> appCatalogItems;

  /**
   * The list is stored by reference and not copied, so later changes made by the caller show
   * through getAppCatalogItems.
   */
  public AppCatalogItemResource(final List<AppCatalogItem> appCatalogItems,
      ApiRequest apiRequest) {
    super();
    this.appCatalogItems = appCatalogItems;
    add(createSelfLink(apiRequest));
  }

  public AppCatalogItemResource(final AppCatalogWrapper appCatalogWrapper,
      final Messages messages, ApiRequest apiRequest) {
    // Here the wrapper's status reaches the resource only through the base constructor.
    super(appCatalogWrapper.getAppCatalogResponseStatus(), messages);
    this.appCatalogItems = appCatalogWrapper.getAppCatalogItemList();
    add(createSelfLink(apiRequest));
  }

  public List<AppCatalogItem> getAppCatalogItems() {
    return appCatalogItems;
  }
}
