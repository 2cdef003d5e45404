/*
 * Holds immutable per-request UI context: base URL, request URI and locale, plus a random UUID id
 * and the creation time in epoch milliseconds. UiApplicationExceptionResolver logs the id and the
 * time elapsed since the start time, and localizes messages with the locale.
 */
package com.vmware.endusercatalog.ui.web;

import com.google.common.base.Preconditions;
import com.vmware.endusercatalog.logging.EucRequest;

import java.util.Locale;
import java.util.UUID;

public class UiRequest implements EucRequest {

  private final String uiRequestId;

  private final String requestUri;

  private final Locale locale;

  private final String baseUrl;

  private final long startTime;

  /**
   * Rejects any null argument with IllegalArgumentException through Preconditions; id and start
   * time are fixed at construction.
   */
  public UiRequest(String baseUrl, String requestUri, Locale locale) {
    Preconditions.checkArgument(baseUrl != null, "Base URL can't be null.");
    Preconditions.checkArgument(requestUri != null, "Request URI can't be null.");
    Preconditions.checkArgument(locale != null, "Locale can't be null.");
    this.baseUrl = baseUrl;
    this.requestUri = requestUri;
    this.locale = locale;
    uiRequestId = UUID.randomUUID().toString();
    startTime = System.currentTimeMillis();
  }

  @Override
  public String getRequestId() {
    return uiRequestId;
  }

  @Override
  public String getRequestUri() {
    return requestUri;
  }

  @Override
  public Locale getLocale() {
    return locale;
  }

  @Override
  public String getBaseUrl() {
    return baseUrl;
  }

  @Override
  public long getStartTime() {
    return startTime;
  }

}
