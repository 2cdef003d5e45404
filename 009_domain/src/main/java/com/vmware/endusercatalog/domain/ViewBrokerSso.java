/*
 * Immutable pair of a pod GUID and an SSO URL. It is built through a Builder whose Lombok setters
 * return the builder, so calls chain up to build(), which copies both fields.
 */
package com.vmware.endusercatalog.domain;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
public class ViewBrokerSso {

    private final String viewPodGUID;
    private final String ssoUrl;

    public ViewBrokerSso(final Builder builder) {
        this.viewPodGUID = builder.viewPodGUID;
        this.ssoUrl = builder.ssoUrl;
    }

    @Setter
    @Accessors(chain = true)
    public static class Builder {

        String viewPodGUID;
        String ssoUrl;

        public ViewBrokerSso build() {
            return new ViewBrokerSso(this);
        }
    }

}
