/*
 * Signals non-unique bookmark orders as HTTP 400 with message key bookmark.order.non.unique; it
 * carries no cause and passes null to its base.
 */
package com.vmware.endusercatalog.api.service;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.BAD_REQUEST)
@MsgKey("bookmark.order.non.unique")
public class NonUniqueBookmarkOrderException extends LocalizationParamValueException {

    public NonUniqueBookmarkOrderException() {
        super(null);
    }
}
