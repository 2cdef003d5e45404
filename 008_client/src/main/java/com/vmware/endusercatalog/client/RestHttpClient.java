package com.vmware.endusercatalog.client;

import org.springframework.http.ResponseEntity;

public interface RestHttpClient {

  <T> ResponseEntity<T> executeRequestSync(
      final HttpRequestData requestData, final Class<T> responseType);

  /**
   * @return An {@link ResponseEntity} when the http status of the response is 2xx or 3xx. when the
   *     http status of response is 4xx or 5xx, http status code {@link ResponseEntity#getStatusCode()}
   *     will be set and no response body returned {@link ResponseEntity#getBody()}
   */
  <T> ResponseEntity<T> executeRequestSync(
      final HttpRequestData requestData,
      final Class<T> responseType,
      final boolean disableRedirect);

  /**
   * @return An {@link ResponseEntity} when the http status of the response is 2xx or 3xx. when the
   *     http status of response is 4xx or 5xx, http status code {@link ResponseEntity#getStatusCode()}
   *     will be set and if present a response body returned {@link ResponseEntity#getBody()}
   */
  <T> ResponseEntity<T> executeRequestSyncAndGetErrorBody(
      final HttpRequestData requestData, final Class<T> errorBodyResponseType);
}
