/*
 * Follows a chain of HATEOAS link relations from a base URI using Spring HATEOAS Traverson. It
 * returns either the final resource as a typed ResponseEntity or the final link. Both public
 * methods validate the same inputs and build the traversal through setupTraversalBuilder. They
 * turn any failure into HateoasTraversalFailedException, which carries a message extracted from
 * the failure.
 */
package com.vmware.endusercatalog.mobileflows.service;

import com.google.common.base.Preconditions;
import com.vmware.endusercatalog.mobileflows.exceptions.HateoasTraversalFailedException;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.net.URI;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.hateoas.Link;
import org.springframework.hateoas.client.Traverson;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.ResourceAccessException;

@Service
public class TraversonClient {

    @SuppressFBWarnings(justification = "generated code")
    private static final Logger LOGGER = LoggerFactory.getLogger(TraversonClient.class);

    public <T> ResponseEntity<T> traverse(final String baseUri, final HttpHeaders headers, final String[] relationsToTraverse,
                                          final Map<String, Object> params, Class<T> responseType) {
        validateInputsForTraversal(baseUri, headers, relationsToTraverse);
        // Checked separately because getLink shares the other validations but takes no response
        // type.
        Preconditions.checkArgument(Objects.nonNull(responseType), "Response type cannot be null.");

        try {
            return setupTraversalBuilder(baseUri, headers, relationsToTraverse, params).toEntity(responseType);
        } catch (Exception failure) {
            // handleTraversalFailures always throws, so the null return below is reached by no
            // path; Java still requires a return statement after the catch.
            handleTraversalFailures(failure, baseUri);
        }
        return null;
    }

    public Link getLink(final String baseUri, final HttpHeaders headers, final String[] relationsToTraverse,
                        final Map<String, Object> params) {
        validateInputsForTraversal(baseUri, headers, relationsToTraverse);

        try {
            return setupTraversalBuilder(baseUri, headers, relationsToTraverse, params).asLink();
        } catch (Exception failure) {
            handleTraversalFailures(failure, baseUri);
        }
        return null;
    }

    private void validateInputsForTraversal(final String baseUri, final HttpHeaders headers, final String[] relationsToTraverse) {
        Preconditions.checkArgument(StringUtils.hasText(baseUri), "Base uri cannot be null.");
        Preconditions.checkArgument(Objects.nonNull(headers), "Http headers cannot be null.");
        // The array must hold at least one relation; both null and zero-length arrays are
        // rejected.
        Preconditions.checkArgument(ArrayUtils.isNotEmpty(relationsToTraverse), "Relations to traverse cannot be empty.");
    }

    /**
     * The Accept media types of the supplied headers become the types Traverson accepts. The full
     * header set is also sent with the traversal, and relations are followed in the order given.
     */
    Traverson.TraversalBuilder setupTraversalBuilder(final String baseUri, final HttpHeaders headers, final String[] relationsToTraverse,
                                                     final Map<String, Object> params) {
        Traverson.TraversalBuilder builder = new Traverson(URI.create(baseUri), headers.getAccept())
                .follow(relationsToTraverse)
                .withHeaders(headers);

        // Template parameters are applied only when the map is non-null and non-empty; otherwise
        // the builder is used without them.
        if (!CollectionUtils.isEmpty(params)) {
            builder.withTemplateParameters(params);
        }

        return builder;
    }

    private void handleTraversalFailures(Exception failure, final String baseUri) {
        final String errorMsg = getErrorMessage(failure);
        LOGGER.error("Traversal of hateoas service url {} failed with http error {}.", baseUri, errorMsg, failure);
        throw new HateoasTraversalFailedException(failure, baseUri, errorMsg);
    }

    /**
     * Example: a ResourceAccessException wrapping a connection error reports the cause's message.
     * An HttpStatusCodeException such as a 404 reports the server's response body rather than the
     * status text. Any other exception reports its own message.
     */
    private String getErrorMessage(Exception failure) {
        if (failure instanceof ResourceAccessException) {
            Throwable cause = failure.getCause();
            // Falls back to the exception's own message when there is no underlying cause.
            return Objects.isNull(cause) ? failure.getMessage() : cause.getMessage();
        } else if (failure instanceof HttpStatusCodeException) {
            return ((HttpStatusCodeException) failure).getResponseBodyAsString();
        }
        return failure.getMessage();
    }

}
