package com.vmware.endusercatalog.api.web.resources;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.vmware.endusercatalog.domain.AppCatalogResponseStatus;
import com.vmware.endusercatalog.localization.Messages;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Base for catalog responses that carry a status, SUCCESS by default, and a list of error
 * messages.
 */
public abstract class BaseAppCatalogResource extends BaseWebResource {

   @JsonUnwrapped
   protected List<String> errorMessages = new ArrayList<>();

   @JsonProperty
   protected AppCatalogResponseStatus appCatalogResponseStatus = AppCatalogResponseStatus.SUCCESS;

   public BaseAppCatalogResource() {

   }

   /**
    * A null status adds no message. Otherwise the status's localized error message, if it has one,
    * is added as the only entry.
    */
   public BaseAppCatalogResource(AppCatalogResponseStatus appCatalogResponseStatus, Messages messages) {
      this.appCatalogResponseStatus = appCatalogResponseStatus;
      // Optional.ofNullable guards against a null status before getErrorMessage is called with
      // messages.
      Optional.ofNullable(appCatalogResponseStatus).flatMap(responseStatus -> responseStatus.getErrorMessage(messages))
            .ifPresent(errorMessages::add);
   }

   public AppCatalogResponseStatus getAppCatalogResponseStatus() {
      return appCatalogResponseStatus;
   }
}
