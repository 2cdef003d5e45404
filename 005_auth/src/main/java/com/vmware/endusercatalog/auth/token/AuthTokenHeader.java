package com.vmware.endusercatalog.auth.token;

import io.jsonwebtoken.impl.DefaultJwsHeader;

import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Represents the auth token header data.
 */
public class AuthTokenHeader extends DefaultJwsHeader {
    /**
     * Initialize a new instance with no initial values.
     */
    public AuthTokenHeader() {
    }

    /**
     * Initialize a new instance with the initial values specified.
     * @param headers the headers with which to initialize the new instance
     */
    public AuthTokenHeader(final Map<String, Object> headers) {
        // Starts from the given header entries.
        super(headers);
    }

    /**
     * Get the hash code associated with this class
     * @return the hash code.
     */
    @Override
    public int hashCode() {
        // Only type and algorithm are hashed, matching equals.
        return new HashCodeBuilder(AuthTokenConstants.INITIAL_ODD_NUMBER_TO_GENERATE_HASH,
                AuthTokenConstants.MULTIPLIER_ODD_NUMBER_TO_GENERATE_HASH)
                .append(getType())
                .append(getAlgorithm()).build();
    }

    /**
     * Check the equality of the given object to this object.
     * @param o the object to compare.
     * @return true if they are equal, otherwise false.
     */
    @Override
    public boolean equals(final Object o) {
        // Only type and algorithm are compared, so headers differing in any other field are equal.
        if (Objects.isNull(o)) {
            return false;
        }
        if (!(o instanceof AuthTokenHeader)) {
            return false;
        }

        final AuthTokenHeader otherHeaders = (AuthTokenHeader) o;
        return new EqualsBuilder()
                .append(getType(), otherHeaders.getType())
                .append(getAlgorithm(), otherHeaders.getAlgorithm()).build();
    }
}
