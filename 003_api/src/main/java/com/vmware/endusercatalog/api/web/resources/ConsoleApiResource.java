/*
 * Builds the entry-point resource for the console API: a list of links, one per console endpoint,
 * each made from the request's base URL, a fixed path and a rel name. The constructor delegates
 * everything to addConsoleApiLinks, which adds the links in a fixed order, so they appear in that
 * order in the output. Only the mobile flows link depends on the feature toggle map passed in.
 */
package com.vmware.endusercatalog.api.web.resources;

import com.vmware.endusercatalog.api.web.ApiRequest;
import com.vmware.endusercatalog.domain.toggles.FeatureType;

import java.util.Map;

import org.springframework.hateoas.Link;

public class ConsoleApiResource extends BaseWebResource {

   public ConsoleApiResource(final ApiRequest apiRequest, Map<FeatureType, Boolean> featureToggleStatus) {
      addConsoleApiLinks(apiRequest, featureToggleStatus);
   }

   private void addConsoleApiLinks(final ApiRequest apiRequest, Map<FeatureType, Boolean> featureToggleStatus) {
      // The self link points at the console API root, not at the request URI.
      add(createRelativeLink(apiRequest.getBaseUrl(), "/services/console/api", Link.REL_SELF));
      add(createRelativeLink(apiRequest.getBaseUrl(), "/services/console/api/users/current",
            BaseWebResource.CONSOLE_USER_DETAILS_KEY));
      add(createRelativeLink(apiRequest.getBaseUrl(), "/services/console/api/hub-branding",
            BaseWebResource.CONSOLE_HUB_BRANDING_KEY));
      add(createRelativeLink(apiRequest.getBaseUrl(), "/services/console/api/catalogCustomizations",
            BaseWebResource.CONSOLE_CATALOG_CUSTOMIZATIONS_KEY));
      add(createRelativeLink(apiRequest.getBaseUrl(), "/services/console/api/tenants/airWatchConfig",
            BaseWebResource.CONSOLE_AIRWATCH_CONFIG_URL_KEY));

      add(createRelativeLink(apiRequest.getBaseUrl(), "/services/console/api/featureCustomizations",
            BaseWebResource.CONSOLE_FEATURE_CUSTOMIZATIONS_KEY));
      add(createRelativeLink(apiRequest.getBaseUrl(), "/services/console/api/featureCustomizations/supportedTypes",
            BaseWebResource.CONSOLE_FEATURE_CUSTOMIZATIONS_SUPPORTED_TYPES_KEY));
      add(createRelativeLink(apiRequest.getBaseUrl(), "/services/console/api/appRating",
            BaseWebResource.CONSOLE_APP_RATING_DELETE_KEY));
      add(createRelativeLink(apiRequest.getBaseUrl(), "/services/console/api/appRating/report",
            BaseWebResource.CONSOLE_APP_RATING_REPORT_KEY));
      add(createRelativeLink(apiRequest.getBaseUrl(), "/services/console/api/logout",
            BaseWebResource.CONSOLE_LOGOUT_KEY));
      // These two rels are literal strings with no matching constant in BaseWebResource.
      add(createRelativeLink(apiRequest.getBaseUrl(), "/services/console/api/catalog/apps",
            "consoleAppCatalogItems"));
      add(createRelativeLink(apiRequest.getBaseUrl(), "/services/console/api/catalog/categories",
            "consoleAppCatalogCategories"));
      // The toggles link points under /services/api, outside the console path.
      add(createRelativeLink(apiRequest.getBaseUrl(), "/services/api/toggles", BaseWebResource.TOGGLES_URL_KEY));

      // Added only when the map marks HUB_MOBILE_FLOWS_INTEGRATION as enabled; a missing entry
      // counts as disabled.
      if (isFeatureToggleEnabled(featureToggleStatus, FeatureType.HUB_MOBILE_FLOWS_INTEGRATION))
         add(createRelativeLink(apiRequest.getBaseUrl(), "/services/console/api/mobileflows/config",
               BaseWebResource.MOBILE_FLOWS_CONFIG_KEY));
   }

   /**
    * getOrDefault maps a missing feature to false; the map itself must be non-null.
    */
   private boolean isFeatureToggleEnabled(Map<FeatureType, Boolean> featureToggleStatus,
         FeatureType feature) {
      return featureToggleStatus.getOrDefault(feature, Boolean.FALSE);
   }
}
