/*
 * Caches each user's rating of an app and keeps the app's like and dislike totals in step with
 * rating changes, by wrapping the getAppRating and updateAppRating methods of any AppRatingService
 * implementation. Reads check the APP_RATING cache bucket first and run the wrapped method only on
 * a miss, caching what it returns. Updates run in a fixed order: read the previous rating, let the
 * real update run, overwrite the cached rating, then adjust the statistics through
 * AppRatingStatisticsService if the rating changed. Failures from the wrapped methods surface as
 * AspectProcessingException, except that the read path logs and rethrows DatabaseException
 * unchanged.
 */
package com.vmware.endusercatalog.api.service;

import com.vmware.endusercatalog.cache.client.CacheBucketType;
import com.vmware.endusercatalog.cache.client.CacheEngineClient;
import com.vmware.endusercatalog.cache.client.cacheable.EucCacheValue;
import com.vmware.endusercatalog.domain.AppKey;
import com.vmware.endusercatalog.domain.AppRatingStatisticsData;
import com.vmware.endusercatalog.domain.AppRatingStatus;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.repositories.DatabaseException;
import com.vmware.endusercatalog.repositories.TenantAdapters;
import com.vmware.endusercatalog.utils.JsonUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.function.Function;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Aspect
@Component
public class AppRatingAspect {

    @SuppressFBWarnings(justification = "generated code")
    private static final Logger LOGGER = LoggerFactory.getLogger(AppRatingAspect.class);

    /**
     * Joins tenant code, app id and user id into the rating cache key.
     */
    private static final String CACHE_ID_SEPARATOR = ":";

    /**
     * Time-to-live, in seconds, passed with every rating cache write; it is 7200, two hours, when
     * the property is unset.
     */
    @Value("${euc.appRating.cache.maxAge:7200}")
    private int cacheMaxAgeInSeconds;

    @Autowired
    private CacheEngineClient cacheEngineClient;

    @Autowired
    private AppRatingStatisticsService appRatingStatisticsService;

    /**
     * Injected bean, so the getAppRating call in the update advice goes through the Spring bean
     * and can be answered from the cache by this aspect's own read advice.
     */
    @Autowired
    private AppRatingService appRatingService;

    /**
     * The trailing plus makes this match updateAppRating on AppRatingService and on every subtype
     * that implements it.
     */
    @Pointcut("execution(public * com.vmware.endusercatalog.api.service.AppRatingService+.updateAppRating(..))")
    public void updateAppRatingPointCut() {
        // pointcut body, should be empty!!
    }

    @Pointcut("execution(public * com.vmware.endusercatalog.api.service.AppRatingService+.getAppRating(..))")
    public void pointCutForGetAppRating() {
        // pointcut body, should be empty!!
    }

    /**
     * The args clause binds the arguments by name, so the advice applies only when updateAppRating
     * receives a TenantAdapters, a UserContext, a String and an int, in that order.
     */
    @Around("updateAppRatingPointCut() && args(tenantAdapters, userContext, appId, appRating)")
    public void updateAppRatingStatisticsAndCache(ProceedingJoinPoint updateAppRatingJoinPoint,
            TenantAdapters tenantAdapters, UserContext userContext, String appId, int appRating) {
        // The raw app id is parsed through AppKey, and the value from getAppId, not the argument,
        // keys the previous-rating lookup, the cache and the statistics.
        AppKey appKey = AppKey.createAppKey(appId);

        String decodedGreenBoxAppId = appKey.getAppId();
        // Must be read before the update proceeds; read afterwards, it would return the new
        // rating, and the statistics could not move the vote from the old status to the new one.
        final int previousAppRating =
                appRatingService.getAppRating(tenantAdapters, userContext, decodedGreenBoxAppId);
        LOGGER.info("User {} from tenant {} previous rating for app {} is {}",
                userContext.getAuthenticatedUserId(),
                tenantAdapters.getTenantId(),
                decodedGreenBoxAppId,
                previousAppRating);

        // If the real update throws, the wrapped exception leaves the advice here, so neither the
        // cache nor the statistics change.
        updateAppRating(updateAppRatingJoinPoint);

        String cacheId = createCacheId(userContext, decodedGreenBoxAppId);
        // Overwrites the cached rating with the new value instead of evicting it, so the next read
        // is served from the cache.
        updateCache(cacheId, appRating);

        updateAppRatingStatistics(tenantAdapters, decodedGreenBoxAppId, previousAppRating, appRating);
    }

    private void updateAppRatingStatistics(
            TenantAdapters tenantAdapters,
            String appId,
            int previousAppRating,
            int appRating
    ) {
        // Equal ratings skip the statistics entirely, so posting the same rating again does not
        // count it twice.
        if (previousAppRating != appRating) {
            AppRatingStatisticsData appRatingStatsData =
                    prepareAppRatingStatisticsDataToUpdate(tenantAdapters, appId, previousAppRating, appRating);

            LOGGER.info("Updating app rating statistics for tenant {} app {} with likes {} and dislikes {}",
                    tenantAdapters.getTenantId(),
                    appId,
                    appRatingStatsData.getLikes(),
                    appRatingStatsData.getDislikes());

            appRatingStatisticsService.updateAppRatingStatistics(tenantAdapters, appId, appRatingStatsData);
        }
    }

    private AppRatingStatisticsData prepareAppRatingStatisticsDataToUpdate(
            TenantAdapters tenantAdapters,
            String appId,
            int previousAppRating,
            int appRating
    ) {
        // Starts from the current totals, which may come from the statistics cache, then moves one
        // vote from the previous rating's counter to the new one.
        AppRatingStatisticsData appRatingStatsData =
                appRatingStatisticsService.getAppRatingStatistics(tenantAdapters, appId);

        // Example: previous LIKE and new DISLIKE, with stored likes 5 and dislikes 2, give likes 4
        // and dislikes 3.
        decrementAppRatingStatisticsDataForPreviousAppRating(previousAppRating, appRatingStatsData);
        incrementAppRatingStatisticsDataForCurrentAppRating(appRating, appRatingStatsData);

        return appRatingStatsData;
    }

    private void decrementAppRatingStatisticsDataForPreviousAppRating(int previousAppRating,
            AppRatingStatisticsData appRatingStatsData) {
        // Floors at zero: a count of 3 becomes 2, but 0 stays 0, so a total never goes negative.
        Function<Integer, Integer> decrementFunction = count -> count > 0 ? --count : count;
        incrementOrDecrementAppRatingStatisticsData(appRatingStatsData, previousAppRating, decrementFunction);
    }

    private void incrementAppRatingStatisticsDataForCurrentAppRating(int appRating,
            AppRatingStatisticsData appRatingStatsData) {
        Function<Integer, Integer> incrementFunction = count -> ++count;
        incrementOrDecrementAppRatingStatisticsData(appRatingStatsData, appRating, incrementFunction);
    }

    private void incrementOrDecrementAppRatingStatisticsData(
            AppRatingStatisticsData appRatingStatsData, int appRating,
            Function<Integer, Integer> incrementOrDecrementFunction) {
        // A rating whose status is neither LIKE nor DISLIKE falls to the default branch and leaves
        // both counters unchanged.
        AppRatingStatus appRatingStatus = AppRatingStatus.getAppRatingStatus(appRating);
        switch (appRatingStatus) {
            case LIKE:
                int likes = incrementOrDecrementFunction.apply(appRatingStatsData.getLikes());
                appRatingStatsData.setLikes(likes);
                break;
            case DISLIKE:
                int dislikes = incrementOrDecrementFunction.apply(appRatingStatsData.getDislikes());
                appRatingStatsData.setDislikes(dislikes);
                break;
            default:
                break;
        }
    }

    /**
     * Turns the Throwable declared by proceed into an unchecked AspectProcessingException, which
     * maps to HTTP 500.
     */
    private void updateAppRating(ProceedingJoinPoint updateAppRatingJoinPoint) {
        try {
            updateAppRatingJoinPoint.proceed();
        } catch (Throwable throwable) {
            throw new AspectProcessingException(throwable);
        }
    }

    /**
     * A cached value for this tenant, app and user replaces the wrapped method's result; the
     * wrapped method runs only on a cache miss.
     */
    @Around("pointCutForGetAppRating() && args(tenantAdapters, userContext, decodedGreenBoxAppId)")
    public int getAppRating(ProceedingJoinPoint getAppRatingJoinPoint, TenantAdapters tenantAdapters,
            UserContext userContext, String decodedGreenBoxAppId) {
        String cacheId = createCacheId(userContext, decodedGreenBoxAppId);

        // @formatter:off
        return cacheEngineClient.getData(CacheBucketType.APP_RATING, cacheId)
            .map(eucCacheable -> {
                LOGGER.debug("Retrieved cached app rating for cacheId {}", cacheId);
                // Cached data is decoded and decompressed, then read as JSON into an Integer that
                // unboxes to the int return type.
                return JsonUtils.convertFromJsonBytes(eucCacheable.getDecodedAndDecompressedCachedData(), Integer.class);
            })
            .orElseGet(() -> {
                try {
                    // On a miss the real lookup runs, and its result is cached for
                    // cacheMaxAgeInSeconds before being returned.
                    final int appRating = (int) getAppRatingJoinPoint.proceed();
                    updateCache(cacheId, appRating);
                    return appRating;
                } catch (DatabaseException ex){
                    LOGGER.error("Failed to get app rating for tenantId : {}, with exception ",
                            tenantAdapters.getTenantId(),
                            ex);
                    throw ex;
                } catch (Throwable throwable) {
                    throw new AspectProcessingException(throwable);
                }
            });
        //@formatter:on
    }

    /**
     * The read-miss path and the update path both store through here, so both use the same bucket
     * and the same time-to-live.
     */
    private void updateCache(String cacheId, int appRating) {
        // @formatter:off
        cacheEngineClient.lockAndPutData(CacheBucketType.APP_RATING, cacheId,
                new EucCacheValue.Builder().withCacheableData(appRating).build(),
                cacheMaxAgeInSeconds);
        // @formatter:on
    }

    /**
     * Example: tenant code "t1", app "42" and user "u1" give "t1:42:u1", so each user of each
     * tenant has a separate entry per app.
     */
    private String createCacheId(UserContext userContext, String decodedGreenBoxAppId) {
        return String.join(CACHE_ID_SEPARATOR, userContext.getTenantCode(), decodedGreenBoxAppId,
                userContext.getAuthenticatedUserId());
    }
}
