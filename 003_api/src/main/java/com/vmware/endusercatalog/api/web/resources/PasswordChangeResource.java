/*
 * Reports a password change result as its list of errors plus a self link from the request.
 */
package com.vmware.endusercatalog.api.web.resources;

import com.vmware.endusercatalog.api.web.ApiRequest;
import com.vmware.endusercatalog.domain.PasswordChangeErrorResponse;
import com.vmware.endusercatalog.domain.PasswordChangeResponseWrapper;

import java.util.List;

public class PasswordChangeResource extends BaseWebResource {

    private final List<PasswordChangeErrorResponse> errors;

    public PasswordChangeResource(PasswordChangeResponseWrapper passwordChangeResponseWrapper, ApiRequest apiRequest) {
        // Only the error list is read from the wrapper; nothing else in it reaches the JSON.
        this.errors = passwordChangeResponseWrapper.getErrors();
        addSelfLink(apiRequest);
    }

    public List<PasswordChangeErrorResponse> getErrors() {
        return errors;
    }
}
