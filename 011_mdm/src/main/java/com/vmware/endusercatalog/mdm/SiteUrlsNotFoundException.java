/*
 * Localized exception that Spring MVC answers with 404 Not Found, tagged with message key
 * mdm.site.urls.not.found.
 */
package com.vmware.endusercatalog.mdm;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@MsgKey("mdm.site.urls.not.found")
@ResponseStatus(HttpStatus.NOT_FOUND)
public class SiteUrlsNotFoundException extends LocalizationParamValueException {
    /**
     * Used when there is no underlying exception; null goes in the cause position.
     */
    public SiteUrlsNotFoundException(final Object... msgArgs) {
        super(null, msgArgs);
    }

    /**
     * Keeps the triggering throwable along with the message arguments.
     */
    public SiteUrlsNotFoundException(final Throwable throwable, final Object... msgArgs) {
        super(throwable, msgArgs);
    }
}
