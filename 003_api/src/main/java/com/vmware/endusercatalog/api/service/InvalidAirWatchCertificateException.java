/*
 * Reports an invalid AirWatch certificate as HTTP 400 with message key
 * airwatch.certificate.invalid; the constructor hands the cause and the tenant id to the localized
 * exception base.
 */
package com.vmware.endusercatalog.api.service;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.BAD_REQUEST)
@MsgKey("airwatch.certificate.invalid")
public class InvalidAirWatchCertificateException extends LocalizationParamValueException {

    public InvalidAirWatchCertificateException(Throwable t, String tenantId) {
        super(t, tenantId);
    }
}
