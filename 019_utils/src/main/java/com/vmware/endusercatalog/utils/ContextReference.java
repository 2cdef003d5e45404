package com.vmware.endusercatalog.utils;

/**
 * Helper class with definitions of references used when server side context is used.
 */
public final class ContextReference {
    /**
     * Name of the context used when requests comes to gateway.
     */
    public static final String USER_CONTEXT_NAME = "USER_CATALOG_CONTEXT";
    /**
     * Name of the browser cookie needed for Jade context validation.
     */
    public static final String JADE_COOKIE_NAME = "AWJADE";
    /**
     * Tenant context (cookie).
     */
    public static final String TENANT_CONTEXT = "USER_TENANT_CONTEXT";
    /**
     * Cookie which stores the Hzn context data.
     */
    public static final String HZN_CONTEXT = "HZN";
    /**
     * Name of the XSRF token.
     */
    public static final String EUC_XSRF_TOKEN = "EUC_XSRF_TOKEN";
    /**
     * Used for admin console context persisting.
     */
    public static final String ADMIN_CONTEXT_NAME = "ADMIN_CONSOLE_CONTEXT";

    /**
     * Holds only name constants; the private constructor prevents instances.
     */
    private ContextReference() { }
}
