/*
 * Exposes the content text of a terms-of-use response as a web resource with a self link from the
 * request.
 */
package com.vmware.endusercatalog.api.web.resources;

import com.vmware.endusercatalog.api.web.ApiRequest;
import com.vmware.endusercatalog.domain.TermsOfUseResponseWrapper;

public class TermsOfUseResource extends BaseWebResource {

    private final String content;

    public TermsOfUseResource(TermsOfUseResponseWrapper termsOfUseResponseWrapper, ApiRequest apiRequest) {
        // Only the content is copied out, and the wrapper is not kept, so nothing else it holds
        // reaches the response.
        content = termsOfUseResponseWrapper.getContent();
        addSelfLink(apiRequest);
    }

    public String getContent() {
        return content;
    }
}
