/*
 * Lists the cache buckets callers pick when storing, reading or locking entries, each paired with
 * an object id string that getObjectId and mapToDistributedObject return. Every id equals the
 * constant's name except SESSION, whose id is "USER_SESSION_MAP".
 */
package com.vmware.endusercatalog.cache.client;

public enum CacheBucketType {
    SESSION("USER_SESSION_MAP"),
    USER_ENTITLEMENTS("USER_ENTITLEMENTS"),
    TENANT("TENANT"),
    TENANT_TOGGLES("TENANT_TOGGLES"),
    TENANT_TOGGLES_OVERRIDE("TENANT_TOGGLES_OVERRIDE"),
    TENANT_BRANDING("TENANT_BRANDING"),
    TENANT_HUB_BRANDING("TENANT_HUB_BRANDING"),
    TENANT_CUSTOMIZATIONS("TENANT_CUSTOMIZATIONS"),
    CATALOG_CUSTOMIZATIONS("CATALOG_CUSTOMIZATIONS"),
    FEATURE_CUSTOMIZATIONS("FEATURE_CUSTOMIZATIONS"),
    HEALTH_CHECK("HEALTH_CHECK"),
    EVENTS("EVENTS"),
    SERVICE_TOKENS("SERVICE_TOKENS"),
    USER_CONTEXT_PREF("USER_CONTEXT_PREF"),
    LOCKS("LOCKS"),
    APP_RATING("APP_RATING"),
    APP_RATING_STATISTICS("APP_RATING_STATISTICS"),
    TIMESTAMPS("TIMESTAMPS"),
    TENANT_HUB_BROWSER("TENANT_HUB_BROWSER");

    private String objectId;

    CacheBucketType(String objectId) {
        this.objectId = objectId;
    }

    public String getObjectId() {
        return objectId;
    }

    /**
     * Same as calling getObjectId on the argument, so a null argument throws NullPointerException.
     */
    public static String mapToDistributedObject(CacheBucketType cacheBucketType) {
        return cacheBucketType.getObjectId();
    }
}
