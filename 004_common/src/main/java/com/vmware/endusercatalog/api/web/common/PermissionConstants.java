/*
 * Holds one permission name as a shared constant; the class cannot be instantiated.
 */
package com.vmware.endusercatalog.api.web.common;

public final class PermissionConstants {

    private PermissionConstants() {}

    public static final String CREATE_TENANT_PERMISSION = "CreateWSOneCatalogTenant";
}
