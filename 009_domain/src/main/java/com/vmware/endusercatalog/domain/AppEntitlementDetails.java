/*
 * Holds one user's entitlement state for an app: its install status, whether and where it sits
 * among favorites, its display status and whether it is shown. The constructor sets the starting
 * state and the setters change each field on its own.
 */
package com.vmware.endusercatalog.domain;

import com.google.common.base.Preconditions;

import java.io.Serializable;

public class AppEntitlementDetails implements Serializable {
    private static final long serialVersionUID = 425540343024161519L;

    private InstallStatus installState;

    private boolean favoriteApp;

    /**
     * Starts at -1, the same value the getter reports for a non-favorite, and setFavoriteApp never
     * changes it, so the flag and the order must be set separately.
     */
    private int favoriteAppOrder = -1;

    private AppDisplayStatus displayStatus;

    private boolean visible;

    /**
     * A missing install state fails here with IllegalArgumentException, and every new entitlement
     * starts as NEW and visible until the setters change it.
     */
    public AppEntitlementDetails(InstallStatus installState) {
        Preconditions.checkArgument(installState != null, "Install state can't be null.");
        this.installState = installState;
        this.displayStatus = AppDisplayStatus.NEW;
        this.visible = true;
    }

    public void setInstallStatus(InstallStatus installStatus) {
        this.installState = installStatus;
    }

    public InstallStatus getInstallStatus() {
        return this.installState;
    }

    /**
     * The decision is made by InstallStatus, so which states count as installed is defined there,
     * not here.
     */
    public boolean isAppInstalled() {
        return InstallStatus.isAppInstalled(this.installState);
    }

    public boolean isFavoriteApp() {
        return this.favoriteApp;
    }

    public void setFavoriteApp(boolean favoriteApp) {
        this.favoriteApp = favoriteApp;
    }

    /**
     *  @return the favorite order, or -1 if app isn't a favorite
     */
    public int getFavoriteAppOrder() {
        return this.favoriteAppOrder;
    }

    public void setFavoriteAppOrder(int favoriteAppOrder) {
        this.favoriteAppOrder = favoriteAppOrder;
    }

    public AppDisplayStatus getDisplayStatus() {
        return displayStatus;
    }

    public void setDisplayStatus(AppDisplayStatus displayStatus) {
        this.displayStatus = displayStatus;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
