/*
 * String constants named as profiles, grouped for outbound calls, caching, storage, tenant storage
 * and Swagger; they hold only the literal names, so any code that selects by profile must match
 * these values exactly.
 */
package com.vmware.endusercatalog.utils;

public final class AppStartUpConstants {

    public static final String REAL_OUTBOUND_PROFILE = "realOutbound";
    public static final String MOCK_OUTBOUND_PROFILE = "mockOutbound";

    public static final String IN_MEMORY_CACHE_PROFILE = "inMemoryCache";
    public static final String AWS_DIST_CACHE_PROFILE = "awsDistCache";
    public static final String HAZEL_CACHE_PROFILE = "hazelDistCache";

    public static final String CLOUD_STORAGE_PROFILE = "cloudStorage";
    public static final String SQL_STORAGE_PROFILE = "sqlStorage";
    public static final String LOCAL_DYNAMO_STORAGE_PROFILE = "localDynamoStorage";

    public static final String WS_TENANTS_STORAGE_PROFILE = "wsTenantStorage";
    public static final String LOCAL_TENANTS_STORAGE_PROFILE = "localTenantStorage";

    public static final String SWAGGER_PROFILE = "swagger";

    /**
     * Private, so the class is never instantiated.
     */
    private AppStartUpConstants() { }
}
