/*
 * Wraps any Spring HATEOAS Resources collection so that its content and links are flattened into
 * this object's JSON.
 */
package com.vmware.endusercatalog.api.web.resources;

import com.fasterxml.jackson.annotation.JsonUnwrapped;

import org.springframework.hateoas.Resources;
import org.springframework.hateoas.core.Relation;

@Relation("profileslist")
public class ProfileResourcesWrapper extends BaseWebResource {

    /**
     * The wildcard lets a collection of any element type through; nothing here restricts it to
     * profiles.
     */
    @JsonUnwrapped
    private final Resources<?> profileResourceList;

    public ProfileResourcesWrapper(Resources<?> profileResourceList) {
        this.profileResourceList = profileResourceList;
    }

    public Resources<?> getProfileResourceList() {
        return profileResourceList;
    }
}
