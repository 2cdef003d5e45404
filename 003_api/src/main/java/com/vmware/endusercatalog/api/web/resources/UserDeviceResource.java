/*
 * Presents a workspace user device as a web resource. Each getter reads straight through to the
 * wrapped device, so the output reflects that object at serialization time. Instead of a self
 * link, the constructor attaches an unlink link built from the request's base URL and the device's
 * user device id.
 */
package com.vmware.endusercatalog.api.web.resources;

import com.vmware.endusercatalog.api.web.ApiRequest;
import com.vmware.endusercatalog.domain.workspace.ThinappDeviceStatus;
import com.vmware.endusercatalog.domain.workspace.WorkspaceUserDevice;

import java.util.Map;

public class UserDeviceResource extends BaseWebResource {

    /**
     * Label handed to the link builder for the one link this resource carries.
     */
    private static final String UNLINK_DEVICE_URL_KEY = "unlink";

    private final WorkspaceUserDevice userDevice;

    public UserDeviceResource(WorkspaceUserDevice userDevice, ApiRequest apiRequest) {
        this.userDevice = userDevice;
        // The link is keyed by getUserDeviceId, not getDeviceId, and only the base URL of the
        // request is used.
        add(createUnlinkThinappDeviceLink(apiRequest.getBaseUrl(), userDevice.getUserDeviceId(), UNLINK_DEVICE_URL_KEY));
    }

    public String getDeviceId() {
        return userDevice.getDeviceId();
    }

    public Long getLastLoginTime() {
        return userDevice.getLastLoginTime();
    }

    public String getMachineName() {
        return userDevice.getMachineName();
    }

    public String getOsFamily() {
        return userDevice.getOsFamily();
    }

    public String getOsName() {
        return userDevice.getOsName();
    }

    public String getOsVersion() {
        return userDevice.getOsVersion();
    }

    public String getUserDeviceId() {
        return userDevice.getUserDeviceId();
    }

    public ThinappDeviceStatus getStatus() {
        return userDevice.getStatus();
    }

    public Map<String, String> getExtendedAttributeMap() {
        return userDevice.getExtendedAttributeMap();
    }
}
