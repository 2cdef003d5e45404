/*
 * Holds string constants for the UI servlet's names, paths and request attribute. UI_ERROR_URI and
 * UNHANDLED_ERROR serve as the error controller's mappings, and UI_URI plus LOGOUT_URI build the
 * logout URL.
 */
package com.vmware.endusercatalog.ui.web;

public final class UiUrls {

  public static final String UI_SERVLET_NAME = "UI_SERVLET";
  public static final String UI_SERVLET_REG_BEAN = "UI_SERVLET_REG_BEAN";

  public static final String UI_CONTEXT = "/ui";
  public static final String OAUTH_VERIFY_URI = "/ui/oauth/verify";
  public static final String UI_CONTEXT_PATTERN = "/ui/*";

  public static final String UI_ERROR_URI = "/ui/view/error";
  public static final String UNHANDLED_ERROR = "/error";
  public static final String UI_URI ="/ui";
  public static final String LOGOUT_URI ="/logout";

  public static final String REQUEST_CONTEXT = "UI_REQUEST";

  private UiUrls() {
    // Prevent instantiation.
  }
}
