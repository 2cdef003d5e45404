/*
 * Exposes chosen properties of one user entitlement as JSON. Each getter reads straight from the
 * wrapped entitlement on every call, so the resource holds no copy of its values. Some getters
 * rename or convert what they read: the install status becomes its enum name, and the favorite and
 * ThinApp flags come from differently named entitlement methods. Annotations on individual getters
 * drop a property from the output when it is null or empty.
 */
package com.vmware.endusercatalog.api.web.resources;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.vmware.endusercatalog.domain.AppSubType;
import com.vmware.endusercatalog.domain.AppType;
import com.vmware.endusercatalog.domain.UserEntitlement;

import java.util.Map;

/**
 * A representation of {@link UserEntitlement}.
 *
 */
public class EntitlementResource extends BaseWebResource {

    private final UserEntitlement userEntitlement;

    public EntitlementResource(UserEntitlement entitlement) {
        userEntitlement = entitlement;
    }

    /**
     * Package-private constructor that leaves the entitlement null. No getter checks for null, so
     * calling any getter on such an instance throws NullPointerException.
     */
    EntitlementResource() {
        this.userEntitlement = null;
    }

    public String getName() {
        return userEntitlement.getName();
    }

    /**
     * NON_EMPTY omits the bundle id when it is null or "".
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public String getBundleId() {
        return userEntitlement.getBundleId();
    }

    public AppType getType() {
        return userEntitlement.getType();
    }

    public AppSubType getSubType() {
        return userEntitlement.getSubType();
    }

    /**
     * Returns the status enum's name() string rather than the enum itself. A null install status
     * makes this getter throw NullPointerException.
     */
    public String getInstallStatus() {
        return userEntitlement.getInstallStatus().name();
    }

    public String getAppId() {
        return userEntitlement.getAppId();
    }

    /**
     * Jackson names this property "favorite", even though it reads isFavoriteApp.
     */
    public boolean isFavorite() {
        return userEntitlement.isFavoriteApp();
    }

    public boolean isVisible() {
        return userEntitlement.isVisible();
    }

    public boolean isMgmtRequired() {
        return userEntitlement.isMgmtRequired();
    }

    public boolean isMdmManagedAutoDeployed() {
        return userEntitlement.isMdmManagedAutoDeployed();
    }

    /**
     * The return type is primitive long, so the size can never be null and is always written,
     * including a value of 0.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public long getSize() {
        return userEntitlement.getSize();
    }

    public String getPrice() {
        return userEntitlement.getPrice();
    }

    public String getVersion() {
        return userEntitlement.getVersion();
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String getInstallMessage() {
        return userEntitlement.getInstallMessage();
    }

    public Map<String,Object> getOptionalAppInfo() {
        return userEntitlement.getOptionalAppInfo();
    }

    public boolean isPerDeviceActivationRequired() {
        return userEntitlement.isPerDeviceActivationRequired();
    }

    /**
     * Jackson names this property "thinappPackage", and it reads
     * isThinappPackageFromUserEntitlement.
     */
    public boolean isThinappPackage() {
        return userEntitlement.isThinappPackageFromUserEntitlement();
    }

    /**
     * Jackson names this property "thinapp", and it reads isThinappFromUserEntitlement.
     */
    public boolean isThinapp() {
        return userEntitlement.isThinappFromUserEntitlement();
    }

    public boolean isApprovalRequired() {
        return userEntitlement.isApprovalRequired();
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String getApprovalMessage() {
        return userEntitlement.getApprovalMessage();
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String getLaunchUrl() {
        return userEntitlement.getLaunchUrl();
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String getVersionHash() {
        return userEntitlement.getVersionHash();
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String getPackageFamilyName() {
        return userEntitlement.getPackageFamilyName();
    }

    public boolean isUseAirwatchBrowser() {
        return userEntitlement.isUseAirwatchBrowser();
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String getVpnAppId() {return userEntitlement.getVpnAppId();}

    public boolean isApprovalRequiredForMdmApp() {
        return userEntitlement.isApprovalRequiredForMdmApp();
    }

    /**
     * NON_EMPTY omits the app state reason when it is null or "".
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public String getAppStateReason() {return userEntitlement.getAppStateReason();}
}
