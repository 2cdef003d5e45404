/*
 * Exception for a failed HATEOAS link traversal, mapped to 502 Bad Gateway. It forwards the cause
 * and any number of arguments unchanged to the superclass.
 */
package com.vmware.endusercatalog.mobileflows.exceptions;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.BAD_GATEWAY)
@MsgKey("hateoas.traversal.failed")
public class HateoasTraversalFailedException extends LocalizationParamValueException {

    public HateoasTraversalFailedException(Throwable t, Object... msgArgs) {
        super(t, msgArgs);
    }
}
