/*
 * Wraps a set of catalog category names, with a self link for the current request. It can be built
 * from a bare set, or from an AppCatalogWrapper whose response status and Messages go to the base
 * class.
 */
package com.vmware.endusercatalog.api.web.resources;

import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.vmware.endusercatalog.api.web.ApiRequest;
import com.vmware.endusercatalog.domain.AppCatalogWrapper;
import com.vmware.endusercatalog.localization.Messages;

import java.util.Set;

/**
 * The resource that builds a set of categories.
 */
public class AppCatalogCategoryResource extends BaseAppCatalogResource {
  public static final String CONSOLE_APP_CATALOG_CATEGORIES_KEY =
      "consoleAppCatalogCategories";
  @JsonUnwrapped
  private final Set<String> categories;


  /**
   * The set is stored by reference, not copied, so later changes made by the caller show through
   * getCategories.
   */
  public AppCatalogCategoryResource(final Set<String> categories, ApiRequest apiRequest) {
    super();
    this.categories = categories;
    add(createSelfLink(apiRequest));
  }

  public AppCatalogCategoryResource(final AppCatalogWrapper appCatalogWrapper,
      final Messages messages, ApiRequest apiRequest) {
    // Passes the wrapper's status and messages to the base constructor, then sets the status field
    // again from the same wrapper.
    super(appCatalogWrapper.getAppCatalogResponseStatus(), messages);
    this.categories = appCatalogWrapper.getCatalogCategories();
    this.appCatalogResponseStatus = appCatalogWrapper.getAppCatalogResponseStatus();
    add(createSelfLink(apiRequest));
  }

  public Set<String> getCategories() {
    return categories;
  }

}
