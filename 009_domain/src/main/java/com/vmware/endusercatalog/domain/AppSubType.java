/*
 * Pairs each app subtype with the exact string it is known by, and turns such strings back into
 * constants through a table built once at class load. The Okta subtypes have their own spellings,
 * so "SAML_2_0" gives OKTASAML20 while "Saml20" gives SAML20.
 */
package com.vmware.endusercatalog.domain;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum AppSubType {

    /**
     * Application Subtypes
     */

    PURCHASED("Purchased"),
    PUBLIC("Public"),
    INTERNAL("Internal"),
    WEB("Web"),
    CUSTOMB2B("CustomB2B"),
    PRODUCT("Product"),
    SAML11("Saml11"),
    SAML20("Saml20"),
    VIEWPOOL("ViewPool"),
    VIEWAPP("ViewApp"),
    DESKTONEDESKTOP("DesktoneDesktop"),
    DESKTONEAPPLICATION("DesktoneApplication"),
    THINAPP("ThinApp"),
    APPV("AppV"),
    XENAPP("XenApp"),
    XENAPPDELIVERYGROUP("XenAppDeliveryGroup"),
    MDMWEB("MdmWeb"),
    WEBAPPLINK("WebAppLink"),
    WSFED12("WSFed12"),
    PASSWORDVAULT("PasswordVault"),
    PROFILE("Profile"),
    ANYAPP("AnyApp"),
    UNKNOWN("Unknown"),
    /**
     * This is the only name written all in upper case, and lookup matches case exactly.
     */
    BOOKMARK("BOOKMARK"),

    /**
     * Application Subtypes used with Okta
     */

     OPENIDCONNECT("OPENID_CONNECT"),
     OKTASAML20("SAML_2_0"),
     WSFEDERATION("WS_FEDERATION"),
     OKTASAML11("SAML_1_1");

    private final String name;

    private static final Map<String, AppSubType> APP_SUB_TYPES = new HashMap<>();

    static {
        EnumSet<AppSubType> appSubTypes  = EnumSet.allOf(AppSubType.class);
        appSubTypes.forEach(appSubType -> APP_SUB_TYPES.put(appSubType.name, appSubType));
    }

    AppSubType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns null, not UNKNOWN, for a string with no matching constant, such as "saml20".
     */
    public static AppSubType getAppSubType(String name) {
        return APP_SUB_TYPES.get(name);
    }
}
