package com.vmware.endusercatalog.api.service;

import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.repositories.TenantAdapters;

/**
 * Service definition for App rating routines.
 */
public interface AppRatingService {

    /**
     * Updates the user specific rating for an app.
     *
     * @param tenantAdapters the client for database access, never null
     * @param userContext    the context for the current API invocation, never null
     * @param appId          the app id for which rating is being posted, never null
     * @param rating         the rating for an app
     */
    void updateAppRating(TenantAdapters tenantAdapters, UserContext userContext, String appId, int rating);

    /**
     * Gets the user specific rating for an app.
     *
     * @param tenantAdapters the client for database access, never null
     * @param userContext    the context for the current API invocation, never null
     * @param appId          the app id for which rating is requested, never null
     * @return the rating for an app
     */
    int getAppRating(TenantAdapters tenantAdapters, UserContext userContext, String appId);
}
