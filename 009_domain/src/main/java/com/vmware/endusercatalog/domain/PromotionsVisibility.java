/*
 * Read-only pair of flags for browser and app promotion visibility, both defaulting to true.
 */
package com.vmware.endusercatalog.domain;

public class PromotionsVisibility {

    boolean browser = true;
    boolean app = true;

    public boolean isBrowser() {
        return browser;
    }

    public boolean isApp() {
        return app;
    }
}
