package com.vmware.endusercatalog.auth;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Exception that will be thrown when an user mismatch is observed between userID fetched from MDM and console.
 */
@ResponseStatus(HttpStatus.UNAUTHORIZED)
@MsgKey("authorization.invalid.usermismatch")
public class UserMismatchException extends LocalizationParamValueException {
    public UserMismatchException(Object... accessParams) {
        super(null, accessParams);
    }
}
