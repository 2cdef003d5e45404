package com.vmware.endusercatalog.api;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.List;

import org.springframework.hateoas.Link;
import org.springframework.hateoas.hal.Jackson2HalModule;

/**
 * Jackson mix-in that writes a resource's links as the HAL "_links" object. It does the work of
 * spring-hateoas's own links mix-in, but through
 * {@link HalHandlerInstantiator.HalLinkListSerializer}, which also knows the
 * {@link HalMultipleLinkRels}. WebConfig registers it for Link as well, in place of
 * spring-hateoas's Link mix-in; there it matches no method, and none is needed, because the
 * serializer writes each link's attributes itself.
 */
public abstract class HalLinkListMixin {

    @JsonProperty("_links")
    @JsonInclude(Include.NON_EMPTY)
    @JsonSerialize(using = HalHandlerInstantiator.HalLinkListSerializer.class)
    @JsonDeserialize(using = Jackson2HalModule.HalLinkListDeserializer.class)
    public abstract List<Link> getLinks();
}
