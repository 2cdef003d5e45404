package com.vmware.endusercatalog.repositories;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * DatabaseException to wrap around exceptions thrown by the database layer.
 */
@ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
@MsgKey("database.exception")
public class DatabaseException extends LocalizationParamValueException {

    /**
     * Base constructor for DatabaseException.
     *
     * @param t      the cause exception.
     * @param params additional params for localization of the exception message.
     */
    public DatabaseException(Throwable t, Object... params) {
        // Answered as HTTP 500 under the "database.exception" message key. The cause and the
        // localization params are passed on unchanged.
        super(t, params);
    }

}
