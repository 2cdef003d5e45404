/*
 * Localized exception that Spring MVC answers with 500 Internal Server Error, tagged with message
 * key mdm.catalog.error.
 */
package com.vmware.endusercatalog.mdm.exception;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Wraps any possible exceptions from MDM integration
 */
@MsgKey("mdm.catalog.error")
@ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
public class MdmCatalogException extends LocalizationParamValueException {
    /**
     * Wraps an underlying throwable together with the message arguments.
     */
    public MdmCatalogException(final Throwable throwable, final Object... msgArgs) {
        super(throwable, msgArgs);
    }

    /**
     * Used when there is no underlying throwable; null goes in the cause position.
     */
    public MdmCatalogException(final Object... msgArgs) {
        super(null, msgArgs);
    }
}
