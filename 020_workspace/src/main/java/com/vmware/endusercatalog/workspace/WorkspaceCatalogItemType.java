/*
 * Maps a Workspace catalog item type name to an AppType. A name equal to ANYAPP's name, ignoring
 * case, gives ANYAPP. Sub types in NATIVE give NATIVE, those in VIRTUAL give VIRTUAL, and any
 * other known sub type gives WEB. A name with no matching sub type throws
 * IllegalArgumentException.
 */
package com.vmware.endusercatalog.workspace;

import com.vmware.endusercatalog.domain.AppSubType;
import com.vmware.endusercatalog.domain.AppType;

import java.util.EnumSet;

public interface WorkspaceCatalogItemType {
    /**
     * Interface fields are implicitly public static final, so these sets are shared constants seen
     * by every caller.
     */
    EnumSet<AppSubType> VIRTUAL =
            EnumSet.of(AppSubType.VIEWAPP, AppSubType.VIEWPOOL, AppSubType.DESKTONEAPPLICATION,
                    AppSubType.DESKTONEDESKTOP, AppSubType.XENAPP, AppSubType.XENAPPDELIVERYGROUP);

    EnumSet<AppSubType> NATIVE = EnumSet.of(AppSubType.APPV, AppSubType.THINAPP);

    static AppType getAppType(String catalogItemTypeName){
        if(catalogItemTypeName!= null && catalogItemTypeName.equalsIgnoreCase(AppType.ANYAPP.getName())){
            return AppType.ANYAPP;
        }
        final AppSubType appSubType = AppSubType.getAppSubType(catalogItemTypeName);
        if(appSubType == null) {
            throw new IllegalArgumentException("Invalid Catalog Item Type.");
        }
        // WEB is the default for any recognised sub type that is in neither set.
        AppType appType = AppType.WEB;
        if(NATIVE.contains(appSubType)){
            appType = AppType.NATIVE;
        }else if(VIRTUAL.contains(appSubType)){
            appType = AppType.VIRTUAL;
        }
        return appType;
    }
}
