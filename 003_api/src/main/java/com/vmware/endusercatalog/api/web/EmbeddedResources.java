/*
 * A Resources collection over a plain list. Its getLinks is marked @JsonIgnore, so Jackson writes
 * the content without a links property.
 */
package com.vmware.endusercatalog.api.web;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

import org.springframework.hateoas.Link;
import org.springframework.hateoas.Resources;

public class EmbeddedResources<T> extends Resources<T> {

    public EmbeddedResources(List<T> combinedResourceList) {
        super(combinedResourceList);
    }

    @Override
    @JsonIgnore
    public List<Link> getLinks() {
        return super.getLinks();
    }
}
