package com.vmware.endusercatalog.adapters;

import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.endusercatalog.domain.AdapterAttributes;
import com.vmware.endusercatalog.domain.UserContext;

import java.util.Optional;
import java.util.function.Consumer;

/**
 * Walks a tenant's app catalog at one adapter, handing each catalog item to a consumer.
 */
public interface AppCatalogService {

  /**
   * Failures propagate to the caller.
   */
  void forEachCatalogItem(AdapterAttributes adapterAttributes, UserContext userContext, Consumer<JsonNode> catalogItemConsumer);

  /**
   * A failure stops the walk and is returned; the items consumed before it stay consumed.
   */
  Optional<Exception> forEachCatalogItemWithExceptionHandling(AdapterAttributes adapterAttributes, UserContext userContext,
      Consumer<JsonNode> catalogItemConsumer);
}
