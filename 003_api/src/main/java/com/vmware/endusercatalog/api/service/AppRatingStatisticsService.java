/*
 * Reads and writes the like and dislike totals of one app in a tenant; the caching aspect's
 * pointcuts match both methods on every implementation.
 */
package com.vmware.endusercatalog.api.service;

import com.vmware.endusercatalog.domain.AppRatingStatisticsData;
import com.vmware.endusercatalog.repositories.TenantAdapters;

public interface AppRatingStatisticsService {

    AppRatingStatisticsData getAppRatingStatistics(TenantAdapters tenantAdapters, String greenBoxAppId);

    void updateAppRatingStatistics(TenantAdapters tenantAdapters, String greenBoxAppId,
            AppRatingStatisticsData appRatingStatsData);
}
