/*
 * Shared string constants for MDM calls: a parameter name, a tenant header, a versioned JSON media
 * type, JSON field names, template variable names and a profile type value. The private
 * constructor prevents instances, and PLATFORM is the field the catalog node consumer reads.
 */
package com.vmware.endusercatalog.mdm;

public final class MdmConstants {

    public static final String GROUP_ID = "groupId";
    public static final String MDM_TENANT_CODE_HEADER = "aw-tenant-code";
    public static final String APPLICATION_JSON_VERSION_2 = "application/json;version=2";
    public static final String APPLICATION_NAME = "ApplicationName";
    public static final String PLATFORM = "Platform";
    public static final String APP_ID_TEMPLATE_NAME = "appId";
    public static final String DEVICE_TYPE_TEMPLATE_NAME = "deviceType";
    public static final String DEVICE_ID_TEMPLATE_NAME = "deviceId";
    public static final String PROFILE_TYPE_TEMPLATE_NAME = "profileType";
    public static final String APP_TYPE_TEMPLATE_NAME = "appType";
    public static final String EXCHANGE_ACTIVE_SYNC_PROFILE_TYPE = "ExchangeActiveSync";

    private MdmConstants() {
    }
}
