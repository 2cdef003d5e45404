/*
 * Rejects a bookmark reorder request that is judged stale and reports it as HTTP 400, with the
 * message taken from the localisation key on the class.
 */
package com.vmware.endusercatalog.api.service;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@MsgKey("bookmark.reordering.request.stale")
@ResponseStatus(HttpStatus.BAD_REQUEST)
public class CannotReorderStaleBookmarksException extends LocalizationParamValueException {
    public CannotReorderStaleBookmarksException() {
        // Passes no cause and an empty parameter array, so the message is rendered without
        // parameters.
        super(null, new Object[0]);
    }
}
