/*
 * Signals a conflict: @ResponseStatus maps it to HTTP 409, and MsgKey names its localized message.
 * The constructor passes null as the first argument, followed by the parameter map and arguments.
 */
package com.vmware.endusercatalog.api.web;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.CONFLICT)
@MsgKey("direct.enrollment.enabled")
public class DirectEnrollmentUrlException extends LocalizationParamValueException {

    public DirectEnrollmentUrlException(Map<String, Object> map, Object ... args) {
        super(null, map, args);
    }


}
