/*
 * Exception mapped by Spring to HTTP 502 Bad Gateway when it escapes a handler, tagged with
 * message key managed.apps.status.update.error.
 */
package com.vmware.endusercatalog.mdm;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@MsgKey("managed.apps.status.update.error")
@ResponseStatus(HttpStatus.BAD_GATEWAY)
public class ManagedAppsStatusUpdateException extends LocalizationParamValueException {

    /**
     * The device id is the only argument passed up, alongside a null Throwable.
     */
    public ManagedAppsStatusUpdateException(String deviceId) {
        super(null, deviceId);
    }
}
