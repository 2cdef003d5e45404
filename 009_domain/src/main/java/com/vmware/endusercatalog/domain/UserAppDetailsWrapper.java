/*
 * Pairs an app's additional info with its entitlement details so both travel as one serializable
 * value. Non-null values of both referenced types must themselves be serializable for writing to
 * succeed.
 */
package com.vmware.endusercatalog.domain;

import java.io.Serializable;

public class UserAppDetailsWrapper implements Serializable {

    private static final long serialVersionUID = 207627795574846685L;

    private final AppAdditionalInfo appAdditionalInfo;
    private final AppEntitlementDetails entitlementDetails;

    /**
     * Stores both arguments as given, without null checks, so either getter may return null.
     */
    public UserAppDetailsWrapper(AppAdditionalInfo appAdditionalInfo, AppEntitlementDetails entitlementDetails) {
        this.appAdditionalInfo = appAdditionalInfo;
        this.entitlementDetails = entitlementDetails;
    }

    public AppAdditionalInfo getAppAdditionalInfo() {
        return appAdditionalInfo;
    }

    public AppEntitlementDetails getEntitlementDetails() {
        return entitlementDetails;
    }
}
