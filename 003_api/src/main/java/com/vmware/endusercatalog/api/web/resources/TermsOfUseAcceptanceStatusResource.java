/*
 * Wraps a terms-of-use acceptance status, held exactly as given, in a web resource and exposes it
 * unchanged through one getter.
 */
package com.vmware.endusercatalog.api.web.resources;

import com.vmware.endusercatalog.api.web.ApiRequest;
import com.vmware.endusercatalog.domain.workspace.TermsOfUseAcceptanceStatus;

public class TermsOfUseAcceptanceStatusResource extends BaseWebResource {

    private final TermsOfUseAcceptanceStatus termsOfUseAcceptanceStatus;

    public TermsOfUseAcceptanceStatusResource(TermsOfUseAcceptanceStatus termsOfUseAcceptanceStatus, ApiRequest apiRequest) {
        this.termsOfUseAcceptanceStatus = termsOfUseAcceptanceStatus;
        // The self link is built from the incoming request, not from anything in the status
        // object.
        addSelfLink(apiRequest);
    }

    public TermsOfUseAcceptanceStatus getTermsOfUseAcceptanceStatus() {
        return termsOfUseAcceptanceStatus;
    }
}
