package com.vmware.endusercatalog.db;

/**
 * Enum, which defines the possible buckets, where data can be stored
 */
public enum BucketType {
    /**
     * A null bucket fails validateBucketInput before any engine work.
     */
    APP_PREFERENCES,
    TENANTS,
    TOGGLES,
    USER_CONTEXT_PREF,
    USER_ENTITLEMENTS,
    USER_SEARCH_DATA,
    APP_RATING,
    APP_RATING_STATISTICS,
    BRANDING,
    CATALOG_CONFIGURATIONS,
    FEATURE_CUSTOMIZATIONS,
    CATALOG_PROMOTIONS,
}
