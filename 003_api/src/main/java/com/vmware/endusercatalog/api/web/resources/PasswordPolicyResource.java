/*
 * Flattens a PasswordPolicyResponse into the resource JSON and rejects a null response at
 * construction.
 */
package com.vmware.endusercatalog.api.web.resources;

import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.google.common.base.Preconditions;
import com.vmware.endusercatalog.domain.PasswordPolicyResponse;

public class PasswordPolicyResource extends BaseWebResource {

    @JsonUnwrapped
    private final PasswordPolicyResponse passwordPolicyResponse;

    public PasswordPolicyResource(PasswordPolicyResponse passwordPolicyResponse) {
        // Guava throws IllegalArgumentException with this message when the response is null, so
        // the getter and serialization never see null.
        Preconditions.checkArgument(passwordPolicyResponse != null, "PasswordPolicyResponse cannot be null");
        this.passwordPolicyResponse = passwordPolicyResponse;
    }

    public PasswordPolicyResponse getPasswordPolicyResponse() {
        return passwordPolicyResponse;
    }
}
