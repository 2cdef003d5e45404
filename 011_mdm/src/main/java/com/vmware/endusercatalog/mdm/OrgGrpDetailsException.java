/*
 * Localized exception that Spring MVC answers with 424 Failed Dependency, tagged with message key
 * childgroups.invalid.response.
 */
package com.vmware.endusercatalog.mdm;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@MsgKey("childgroups.invalid.response")
@ResponseStatus(HttpStatus.FAILED_DEPENDENCY)
public class OrgGrpDetailsException extends LocalizationParamValueException {
    /**
     * Passes null where the Throwable-taking constructors in this package pass a cause.
     */
    public OrgGrpDetailsException(final Object... msgArgs) {
        super(null, msgArgs);
    }
}
