/*
 * Mutable description of one catalog app, assembled by the nested Builder and afterwards updated
 * through setters as approval, entitlement, rating, support and install data change. The
 * constructor copies each Builder field by reference, including the single InstallInfo the Builder
 * creates. Install status and message are therefore stored only in that InstallInfo, and every
 * getter and setter for them passes through to it. Thinapp checks are answered by the entitlement
 * when one is set. Final fields such as name, type and version can only be set before build().
 */
package com.vmware.endusercatalog.domain;

import java.util.List;

/**
 * Model Object for containing App details
 */
public class AppDetails {
    private final AppType type;
    private final AppSubType subType;
    private final String name;
    private final String description;
    private final List<String> screenshots;
    private final List<String> categories;
    private final String iconUrl;
    /**
     * Filled by Builder.setAirwatchBrowser, whose name drops the "use" prefix that this field and
     * its getter carry.
     */
    private final boolean useAirwatchBrowser;
    private final String version;
    private final long size;
    private final String price;
    private final int rating;
    /**
     * Never null once built, because the Builder always supplies its own instance. It is shared
     * with that Builder and with any other object built from it.
     */
    private final InstallInfo installInfo;
    /**
     * Non-final fields like this one keep the Builder's value until a setter below replaces it
     * after construction.
     */
    private boolean visible;
    private final boolean mgmtRequired;
    private boolean perDeviceActivationRequired;
    private boolean approvalRequired;
    private String approvalMessage;
    private String vpnAppId;
    private final String versionHash;
    private final String packageFamilyName;
    private UserEntitlement entitlement;
    /**
     * True unless the Builder was told otherwise, since the Builder starts it at true and this
     * class has no setter for it.
     */
    private final boolean fromCache;
    private String supportEmail;
    private String supportPhone;
    private int currentUserAppRating;
    /**
     * Each setter replaces this with a new object made from the given likes and dislikes, never
     * the caller's own instance.
     */
    private AppRatingStatisticsData appRatingStats;
    private String creator;
    private boolean approvalRequiredForMdmApp; // different from approvalRequired

    // Reason why the app is in its current state.
    private String appStatusReason;

    private boolean loadFromDbFailed;

    /**
     * Copies each field as is. Lists and the InstallInfo are not copied, so later changes to the
     * passed lists, or through the Builder's install setters, are seen by this object.
     */
    public AppDetails(AppDetails.Builder builder) {
        this.name = builder.name;
        this.type = builder.type;
        this.subType = builder.subType;
        this.description = builder.description;
        this.screenshots = builder.screenshots;
        this.categories = builder.categories;
        this.size = builder.size;
        this.price = builder.price;
        this.rating = builder.rating;
        this.installInfo = builder.installInfo;
        this.iconUrl = builder.iconUrl;
        this.version = builder.version;
        this.visible = builder.visible;
        this.mgmtRequired = builder.mgmtRequired;
        this.perDeviceActivationRequired = builder.perDeviceActivationRequired;
        this.approvalRequired = builder.approvalRequired;
        this.approvalMessage = builder.approvalMessage;
        this.useAirwatchBrowser = builder.useAirwatchBrowser;
        this.versionHash = builder.versionHash;
        this.vpnAppId = builder.vpnAppId;
        this.packageFamilyName = builder.packageFamilyName;
        this.entitlement = builder.entitlement;
        this.fromCache = builder.fromCache;
        this.supportEmail = builder.supportEmail;
        this.supportPhone = builder.supportPhone;
        this.currentUserAppRating = builder.currentUserAppRating;
        this.appRatingStats = builder.appRatingStats;
        this.creator = builder.creator;
        this.approvalRequiredForMdmApp = builder.approvalRequiredForMdmApp;
        this.appStatusReason = builder.appStatusReason;
        this.loadFromDbFailed = builder.loadFromDbFailed;
    }

    public AppType getType() {
        return this.type;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Reads from installInfo, so the result is whatever the Builder or setInstallStatus last
     * stored there.
     */
    public InstallStatus getInstallStatus() {
        return this.installInfo.getInstallStatus();
    }

    public String getInstallMessage() {
        return this.installInfo.getInstallMessage();
    }

    public String getDescription() {
        return this.description;
    }

    public List<String> getScreenshots() {
        return this.screenshots;
    }


    public String getVersion() {
        return this.version;
    }

    public String getIconUrl() {
        return this.iconUrl;
    }

    public boolean isUseAirwatchBrowser() {
        return useAirwatchBrowser;
    }

    public long getSize() {
        return this.size;
    }

    public String getPrice() {
        return this.price;
    }

    public List<String> getCategories() {
        return this.categories;
    }

    public AppSubType getSubType() {
        return this.subType;
    }

    public int getRating() {
        return this.rating;
    }

    public boolean getVisible() {
        return this.visible;
    }

    public boolean getMgmtRequired() {
        return this.mgmtRequired;
    }

    public boolean isPerDeviceActivationRequired() {
        return this.perDeviceActivationRequired;
    }

    public String getVersionHash() {
        return versionHash;
    }

    public String getPackageFamilyName() {
        return packageFamilyName;
    }

    public void setPerDeviceActivationRequired(boolean perDeviceActivationRequired) {
        this.perDeviceActivationRequired = perDeviceActivationRequired;
    }
    
    /**
     * Writes into the shared InstallInfo, so the Builder that made this object, and any other
     * object it built, also sees the new status.
     */
    public void setInstallStatus(InstallStatus installStatus) {
    	this.installInfo.setInstallStatus(installStatus);
    }

	public boolean isApprovalRequired() {
		return approvalRequired;
	}

	public void setApprovalRequired(boolean approvalRequired) {
		this.approvalRequired = approvalRequired;
	}

	public String getApprovalMessage() {
		return approvalMessage;
	}

	public void setApprovalMessage(String approvalMessage) {
		this.approvalMessage = approvalMessage;
	}

    public String getVpnAppId() {
        return vpnAppId;
    }

    public void setVpnAppId(String vpnAppId) {
        this.vpnAppId = vpnAppId;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Replacing or clearing the entitlement changes what both Thinapp checks return; null makes
     * both return false.
     */
    public void setEntitlement(UserEntitlement entitlement) {
        this.entitlement = entitlement;
    }

    public UserEntitlement getEntitlement() {
        return this.entitlement;
    }

    public String getSupportEmail() {
        return supportEmail;
    }

    public void setSupportEmail(String supportEmail) {
        this.supportEmail = supportEmail;
    }

    public String getSupportPhone() {
        return supportPhone;
    }

    public void setSupportPhone(String supportPhone) {
        this.supportPhone = supportPhone;
    }
    
    public void setCurrentUserAppRating(int currentUserAppRating) {
        this.currentUserAppRating = currentUserAppRating;
    }
    
    /**
     * Stores a copy holding only likes and dislikes. A null argument throws NullPointerException
     * at getLikes.
     */
    public void setAppRatingStats(AppRatingStatisticsData appRatingStats) {
        this.appRatingStats = new AppRatingStatisticsData(appRatingStats.getLikes(), appRatingStats.getDislikes());
    }
    
    public int getCurrentUserAppRating() {
        return currentUserAppRating;
    }

    public AppRatingStatisticsData getAppRatingStats() {
        return appRatingStats;
    }

    /**
     * Returns false when no entitlement is set and otherwise defers to the entitlement, as
     * isThinappPackageFromAppDetails does for packages.
     */
    public boolean isThinappFromAppDetails() {

        if (null != getEntitlement()) {
            return getEntitlement().isThinappFromUserEntitlement();
        }
        return false;
    }

    public boolean isThinappPackageFromAppDetails() {
        if (null != getEntitlement()) {
            return getEntitlement().isThinappPackageFromUserEntitlement();
        }
        return false;
    }

    public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	/**
	 * Fixed at build time: true unless setFromCache(false) was called on the Builder.
	 */
	public boolean isFromCache() {
        return fromCache;
    }

    /**
     * Reads approvalRequiredForMdmApp, a flag kept apart from approvalRequired, which
     * isApprovalRequired returns.
     */
    public boolean isRequiresApproval() {
        return approvalRequiredForMdmApp;
    }

    /**
     * Sets the same flag that isRequiresApproval reads, leaving approvalRequired untouched.
     */
    public void setRequiresApproval(boolean requiresApproval) {
        this.approvalRequiredForMdmApp = requiresApproval;
    }

    public String getAppStatusReason() {
        return appStatusReason;
    }

    public void setAppStatusReason(String appStatusReason) {
        this.appStatusReason = appStatusReason;
    }

    public boolean isLoadFromDbFailed() {
        return loadFromDbFailed;
    }

    public void setLoadFromDbFailed(boolean loadFromDbFailed) {
        this.loadFromDbFailed = loadFromDbFailed;
    }

    /**
     * Builder for App details
     */
    public static class Builder {
        private AppType type;
        private AppSubType subType;
        private String name;
        private String description;
        private List<String> screenshots;
        private List<String> categories;
        private String iconUrl;
        private boolean useAirwatchBrowser;
        private String version;
        private long size;
        private String price;
        private int rating;
        /**
         * One instance per Builder, created with it and handed to each AppDetails it builds. The
         * install setters write here instead of to fields of their own.
         */
        private final InstallInfo installInfo = new InstallInfo();
        private boolean visible;
        private boolean mgmtRequired;
        private boolean perDeviceActivationRequired;
        private boolean approvalRequired;
        private String approvalMessage;
        private String versionHash;
        private String packageFamilyName;
        private String vpnAppId;
        private UserEntitlement entitlement;
        /**
         * Starts true, so built objects report fromCache unless setFromCache(false) is called
         * first.
         */
        private boolean fromCache = true;
        private String supportEmail;
        private String supportPhone;
        private int currentUserAppRating;
        private AppRatingStatisticsData appRatingStats;
        private String creator;
        private boolean approvalRequiredForMdmApp;
        private String appStatusReason;
        private boolean loadFromDbFailed;

        public Builder() {
        }

        /**
         * Every setter returns this Builder so calls can be chained before build().
         */
        public AppDetails.Builder setType(AppType type) {
            this.type = type;
            return this;
        }

        public AppDetails.Builder setSubType(AppSubType subType) {
            this.subType = subType;
            return this;
        }

        public AppDetails.Builder setName(String name) {
            this.name = name;
            return this;
        }

        public AppDetails.Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        /**
         * Keeps the caller's list itself, not a copy, as setCategories does.
         */
        public AppDetails.Builder setScreenshots(List<String> screenshots) {
            this.screenshots = screenshots;
            return this;
        }

        public AppDetails.Builder setCategories(List<String> categories) {
            this.categories = categories;
            return this;
        }

        public AppDetails.Builder setIconUrl(String iconUrl) {
            // Replaces null with an empty string, so getIconUrl returns null only when this setter
            // was never called, for example after new Builder().build().
            this.iconUrl = iconUrl == null ? "" : iconUrl;
            return this;
        }

        public AppDetails.Builder setAirwatchBrowser(boolean useAirwatchBrowser) {
            this.useAirwatchBrowser = useAirwatchBrowser;
            return this;
        }

        public AppDetails.Builder setVersion(String version) {
            // Same null handling as setIconUrl: setVersion(null) stores an empty string.
            this.version = version == null ? "" : version;
            return this;
        }

        public AppDetails.Builder setSize(long size) {
            this.size = size;
            return this;
        }

        public AppDetails.Builder setPrice(String price) {
            this.price = price;
            return this;
        }

        public AppDetails.Builder setRating(int rating) {
            this.rating = rating;
            return this;
        }

        /**
         * Writes into the Builder's InstallInfo, which the built object will share.
         */
        public AppDetails.Builder setInstallStatus(InstallStatus installStatus) {
            this.installInfo.setInstallStatus(installStatus);
            return this;
        }

        /**
         * Stored in the same InstallInfo as the status.
         */
        public AppDetails.Builder setInstallMessage(String installMessage) {
            this.installInfo.setInstallMessage(installMessage);
            return this;
        }

        public AppDetails.Builder setVisible(boolean visible) {
            this.visible = visible;
            return this;
        }

        public AppDetails.Builder setMgmtRequired(boolean mgmtRequired) {
            this.mgmtRequired = mgmtRequired;
            return this;
        }

        public AppDetails.Builder setPerDeviceActivationRequired(boolean perDeviceActivationRequired) {
            this.perDeviceActivationRequired = perDeviceActivationRequired;
            return this;
        }

        public AppDetails.Builder setApprovalRequired(boolean approvalRequired) {
            this.approvalRequired = approvalRequired;
            return this;
        }

        public AppDetails.Builder setApprovalMessage(String approvalMessage) {
            this.approvalMessage = approvalMessage;
            return this;
        }

        public AppDetails.Builder setVpnAppId(String vpnAppId) {
            this.vpnAppId = vpnAppId;
            return this;
        }

        public AppDetails.Builder setVersionHash(String versionHash) {
            this.versionHash = versionHash;
            return this;
        }

        public AppDetails.Builder setPackageFamilyName(String packageFamilyName) {
            this.packageFamilyName = packageFamilyName;
            return this;
        }

        public AppDetails.Builder setSupportEmail(String supportEmail) {
            this.supportEmail = supportEmail;
            return this;
        }

        public AppDetails.Builder setSupportPhone(String supportPhone) {
            this.supportPhone = supportPhone;
            return this;
        }

        public AppDetails.Builder setCurrentUserAppRating(int currentUserAppRating) {
            this.currentUserAppRating = currentUserAppRating;
            return this;
        }

        public AppDetails.Builder setAppRatingStats(AppRatingStatisticsData appRatingStats) {
            // Copies likes and dislikes into a new object; a null argument throws
            // NullPointerException here.
            this.appRatingStats = new AppRatingStatisticsData(appRatingStats.getLikes(), appRatingStats.getDislikes());
            return this;
        }

        /**
         * May be called more than once. Each result gets the same list references and the same
         * InstallInfo, so an install status set on one appears in all of them.
         */
        public AppDetails build() {
            return new AppDetails(this);
        }

        public AppDetails.Builder setEntitlement(UserEntitlement entitlement) {
            this.entitlement = entitlement;
            return this;
        }

        public AppDetails.Builder setCreator(String creator) {
            this.creator = creator;
            return this;
        }

        /**
         * The only way to mark data as not from the cache, since the default is true.
         */
        public AppDetails.Builder setFromCache(boolean fromCache) {
            this.fromCache = fromCache;
            return this;
        }

        /**
         * Sets approvalRequiredForMdmApp, independent of setApprovalRequired.
         */
        public AppDetails.Builder setRequiresApproval(boolean requiresApproval) {
            this.approvalRequiredForMdmApp = requiresApproval;
            return this;
        }

        public AppDetails.Builder setAppStatusReason(String appStatusReason) {
            this.appStatusReason = appStatusReason;
            return this;
        }

        public AppDetails.Builder setLoadFromDbFailed(boolean loadFromDbFailed) {
            this.loadFromDbFailed = loadFromDbFailed;
            return this;
        }
    }
}
