/*
 * Rejects a request with HTTP 409 Conflict when catalog customizations already exist.
 */
package com.vmware.endusercatalog.api.exception;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.CONFLICT)
@MsgKey("console.catalogCustomizations.exist")
public class CatalogCustomizationsExistsException extends LocalizationParamValueException {

    public CatalogCustomizationsExistsException() {
        // Passes no cause and no message parameters, so the localized message has nothing to fill.
        super(null);
    }

}
