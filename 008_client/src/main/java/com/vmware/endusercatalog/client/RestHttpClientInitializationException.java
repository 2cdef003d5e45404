/*
 * Unchecked wrapper for failures while loading the client keystore.
 */
package com.vmware.endusercatalog.client;

public class RestHttpClientInitializationException extends RuntimeException {

  public RestHttpClientInitializationException(final Throwable cause) {
    super(cause);
  }
}
