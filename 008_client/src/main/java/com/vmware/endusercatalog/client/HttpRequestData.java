/*
 * Immutable holder for one request's URI, method, headers and optional body. The constructor
 * parses the URI string eagerly, so a malformed address fails at construction rather than when the
 * request is sent. Equality and toString use only the URI and method, so two requests that differ
 * only in headers or body compare equal.
 */
package com.vmware.endusercatalog.client;

import com.google.common.base.Preconditions;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Optional;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;

/** Encapsulates HTTP client request data */
@ToString(of = {"uri", "httpMethod"})
@EqualsAndHashCode(of = {"uri", "httpMethod"})
public class HttpRequestData {

  private final URI uri;
  private final HttpHeaders headers;
  private final HttpMethod httpMethod;
  private final ByteArrayOutputStream outputStream;

  public HttpRequestData(
      final String uri,
      final HttpMethod httpMethod,
      final HttpHeaders headers,
      final ByteArrayOutputStream outputStream) {

    // The body stream is deliberately not checked; null means a request with no body.
    Preconditions.checkArgument(uri != null, "URI can't be null");
    Preconditions.checkArgument(httpMethod != null, "http method can't be null");
    Preconditions.checkArgument(headers != null, "Headers can't be null");

    try {
      // A syntax error such as an unescaped space becomes the unchecked UriFormatException.
      this.uri = new URI(uri);
    } catch (URISyntaxException ure) {
      throw new UriFormatException(ure);
    }
    this.headers = headers;
    this.httpMethod = httpMethod;
    this.outputStream = outputStream;
  }

  public URI getUri() {
    return uri;
  }

  public HttpHeaders getHeaders() {
    return headers;
  }

  public HttpMethod getHttpMethod() {
    return httpMethod;
  }

  // Empty when the constructor received a null stream.
  public Optional<ByteArrayOutputStream> getEntity() {
    return Optional.ofNullable(outputStream);
  }
}
