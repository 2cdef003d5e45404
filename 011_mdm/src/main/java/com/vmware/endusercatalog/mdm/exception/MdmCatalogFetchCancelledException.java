/*
 * Localized exception that Spring MVC answers with 400 Bad Request, tagged with message key
 * mdm.catalog.retrieval.cancelled.
 */
package com.vmware.endusercatalog.mdm.exception;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@MsgKey("mdm.catalog.retrieval.cancelled")
@ResponseStatus(HttpStatus.BAD_REQUEST)
public class MdmCatalogFetchCancelledException extends LocalizationParamValueException {
    /**
     * Takes no arguments and passes an empty argument array.
     */
    public MdmCatalogFetchCancelledException() {
        super(null, new Object[0]);
    }
}
