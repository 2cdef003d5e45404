/*
 * Builds, for one tenant and a list of consolidated app rating records, a callback that is handed
 * catalog item JSON nodes one at a time.
 */
package com.vmware.endusercatalog.api.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.endusercatalog.domain.apprating.ConsolidatedAppRatingRecord;
import com.vmware.endusercatalog.repositories.TenantAdapters;

import java.util.List;
import java.util.function.Consumer;

public interface AppRatingCatalogItemNodeConsumerProvider {

    Consumer<JsonNode> getCatalogItemNodeConsumer(TenantAdapters tenantAdapters, List<ConsolidatedAppRatingRecord>
            appRatingRecords);
}
