/*
 * Carries terms-of-use content as an immutable value assembled by its nested Builder; the
 * constructor copies content once, and content that is never set stays null.
 */
package com.vmware.endusercatalog.domain;

public class TermsOfUseResponseWrapper {
    private final String content;

    public TermsOfUseResponseWrapper(final Builder builder) {
        content = builder.content;
    }

    public String getContent() {
        return content;
    }

    public static class Builder {
        String content;

        public Builder withContent(final String content) {
            this.content = content;
            return this;
        }

        public TermsOfUseResponseWrapper build() {
            return new TermsOfUseResponseWrapper(this);
        }
    }
}
