/*
 * Wraps a user whose own properties are inlined into the resource's JSON, with the links set by
 * whichever constructor is used.
 */
package com.vmware.endusercatalog.api.web.resources;

import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.vmware.endusercatalog.api.web.ApiRequest;
import com.vmware.endusercatalog.domain.User;

public class UserResource extends BaseWebResource {

    @JsonUnwrapped
    private User user;

    public UserResource(User userDetails, ApiRequest apiRequest) {
        this.user = userDetails;
        add(createSelfLink(apiRequest));
    }

    /**
     * Used for users listed inside other resources: it adds no self link, only userDetails and
     * orgHierarchy links keyed by the user's id.
     */
    public UserResource(User userDetails, String baseUrl) {
        this.user = userDetails;
        add(createRelativeUserDetailsLink(baseUrl,userDetails.getId(), "userDetails"));
        add(createRelativeUserOrgHierarchyLink(baseUrl, userDetails.getId(), "orgHierarchy"));
    }

    /**
     * Gets a self link through the two-argument constructor first, then adds an orgHierarchy link
     * from the separate base URL.
     */
    public UserResource(User userDetails, ApiRequest apiRequest, String baseUrl) {
        this(userDetails, apiRequest);
        add(createRelativeUserOrgHierarchyLink(baseUrl, userDetails.getId(), "orgHierarchy"));
    }

    public User getUser() {
        return user;
    }
}
