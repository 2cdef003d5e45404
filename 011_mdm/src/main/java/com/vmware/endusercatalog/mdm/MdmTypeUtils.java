package com.vmware.endusercatalog.mdm;

import com.vmware.endusercatalog.domain.AppSubType;
import com.vmware.endusercatalog.domain.AppType;

/**
 * Maps subtypes and types for MDM apps, where WEB must become MDMWEB.
 */
public final class MdmTypeUtils {

    private MdmTypeUtils() {}

    /**
     * Only WEB is remapped. Any other result of AppSubType.getAppSubType, including null, is
     * returned as is.
     */
    public static AppSubType getAppSubType(String appSubTypeStr) {
        AppSubType appSubType = AppSubType.getAppSubType(appSubTypeStr);
        // "Web" sub type is used for both MDM & Catalog apps.
        // In case of MDM apps we are assuming "MDMWeb" as app sub type.
        if ( appSubType == AppSubType.WEB ){
            appSubType = AppSubType.MDMWEB;
        }
        return appSubType;
    }

    /**
     * Only MDMWEB yields WEB. A plain WEB, null or any other subtype yields NATIVE, so pass the
     * result of getAppSubType here.
     */
    public static AppType getAppType(AppSubType appSubType){
        // "Web" app type is used for both MDM & Catalog apps.
        // In case of MDM apps we are assuming "Web" as app type.
        return  appSubType == AppSubType.MDMWEB ? AppType.WEB : AppType.NATIVE;
    }
}
