/*
 * Exception mapped by Spring to HTTP 502 Bad Gateway when it escapes a handler, tagged with
 * message key device.unenrolled.
 */
package com.vmware.endusercatalog.mdm;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.BAD_GATEWAY)
@MsgKey("device.unenrolled")
public class DeviceUnenrolledException extends LocalizationParamValueException {
    /**
     * The device UDID is the only argument passed up, alongside a null Throwable.
     */
    public DeviceUnenrolledException(String deviceUdid) {
        super(null, deviceUdid);
    }
}
