/*
 * Returns a list of InstallAppDetailsWrapper entries with one self link built from the request.
 */
package com.vmware.endusercatalog.api.web.resources;

import com.vmware.endusercatalog.api.web.ApiRequest;
import com.vmware.endusercatalog.domain.InstallAppDetailsWrapper;

import java.util.List;

public class InstallAppsResource extends BaseWebResource {
    /**
     * Serialized through getInstallAppDetails, so the JSON property is installAppDetails rather
     * than the field name.
     */
    private final List<InstallAppDetailsWrapper> installAppDetailsList;

    public InstallAppsResource(ApiRequest apiRequest, List<InstallAppDetailsWrapper> installAppDetailsList) {
        this.installAppDetailsList = installAppDetailsList;
        add(createRelativeLink(apiRequest, "self"));
    }

    public List<InstallAppDetailsWrapper> getInstallAppDetails() {
        return installAppDetailsList;
    }
}
