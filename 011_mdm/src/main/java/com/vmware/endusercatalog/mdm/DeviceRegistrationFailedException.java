/*
 * Exception mapped by Spring to HTTP 502 Bad Gateway when it escapes a handler, tagged with
 * message key device.container.registration.failed.
 */
package com.vmware.endusercatalog.mdm;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.BAD_GATEWAY)
@MsgKey("device.container.registration.failed")
public class DeviceRegistrationFailedException extends LocalizationParamValueException {

    /**
     * Forwards the arguments with a null Throwable to the superclass.
     */
    public DeviceRegistrationFailedException(Object... args) {
        super(null, args);
    }
}
