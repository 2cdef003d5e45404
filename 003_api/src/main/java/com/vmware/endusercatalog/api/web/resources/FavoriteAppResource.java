package com.vmware.endusercatalog.api.web.resources;

import com.vmware.endusercatalog.api.web.ApiRequest;

import org.springframework.hateoas.Link;

/**
 * The favorite flag is carried only in the self link, not as a field.
 */
public class FavoriteAppResource extends BaseWebResource {

    public FavoriteAppResource(final String appId, final boolean favorite, final ApiRequest apiRequest) {
        // For example, appId "42" with favorite true gives
        // {base}/services/api/favorites/42?favorite=true. appId is appended as is, and
        // Link(String) gives the link the self rel.
        final StringBuilder selfUrl = new StringBuilder(apiRequest.getBaseUrl()).append("/services/api/favorites")
                .append('/')
                .append(appId)
                .append("?favorite=")
                .append(favorite);
        this.add(new Link(selfUrl.toString()));
    }
}
