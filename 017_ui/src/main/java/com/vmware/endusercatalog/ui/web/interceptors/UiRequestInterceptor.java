/*
 * Adds request tracing and caching headers to UI requests. preHandle stores a UiRequest under
 * "UI_REQUEST" with the base URL, the path plus query, and the locale, then logs it. postHandle
 * adds i18n locale names to view models, and afterCompletion logs elapsed time from the UiRequest
 * start time. afterCompletion relies on preHandle having stored that attribute.
 */
package com.vmware.endusercatalog.ui.web.interceptors;

import com.vmware.endusercatalog.ui.web.UiRequest;
import com.vmware.endusercatalog.ui.web.util.InterceptorLocaleHelper;
import com.vmware.endusercatalog.utils.UrlUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

/**
 * Http interceptor with request lifecycle callbacks. Handles request tracing and headers.
 */
public class UiRequestInterceptor extends HandlerInterceptorAdapter {

  @SuppressFBWarnings(justification = "generated code")
  private static final Logger LOGGER = LoggerFactory.getLogger(UiRequestInterceptor.class);



  /**
   * The key written in preHandle and read back in afterCompletion.
   */
  private static final String REQUEST_CONTEXT = "UI_REQUEST";

  /**
   * Model key holding the locale name as the helper returns it.
   */
  public static final String I18N_JS_FILE_LOCALE = "i18nJsFileLocale";

  /**
   * Model key holding the same locale, lowercased and with hyphens.
   */
  public static final String ANGULAR_I18N_JS_FILE_LOCALE = "angularI18nJsFileLocale";
  private final String urlScheme;
  private final Integer urlPort;

  public UiRequestInterceptor(final String urlScheme, final Integer urlPort) {
    this.urlScheme = urlScheme;
    this.urlPort = urlPort;
  }

  @Override
  public boolean preHandle(final HttpServletRequest request, final HttpServletResponse response,
                           final Object handler) {

    // Read request URI
    StringBuilder sb = new StringBuilder(request.getRequestURI());
    // getRequestURI excludes the query string, so it is appended to log the full requested path.
    String queryParams = request.getQueryString();
    if (queryParams != null) {
      sb.append('?').append(queryParams);
    }

    // The base URL honours the configured scheme and port instead of relying only on what the
    // request reports.
    UiRequest uiRequest = new UiRequest(UrlUtils.buildBaseUrl(request, urlScheme, urlPort),
      sb.toString(), request.getLocale());

    request.setAttribute(REQUEST_CONTEXT, uiRequest);

    LOGGER.info("Received request with URI {} and tagged with requestId {}.",
        uiRequest.getRequestUri(), uiRequest.getRequestId());

    // Every UI response is marked no-cache and private, so shared caches must not store user
    // pages.
    response.setHeader("Cache-Control", "no-cache,private");

    // Always lets the request continue; this interceptor never blocks.
    return true;
  }

  /**
  * Set i18n js file locale to model in case js file related to locale exists.
  */
  @Override
  public void postHandle(final HttpServletRequest request, final HttpServletResponse response,
                         final Object handler, final ModelAndView modelAndView) {

    // Spring passes null when the handler wrote the response itself, and then there is nothing to
    // add to.
    if (modelAndView != null) {
      final String i18nJsFileLocale;

      // Only a true "isOnPremise" model entry selects the variant that is given the webapp's root
      // directory on disk.
      Boolean isOnPrem = (Boolean) modelAndView.getModel().get("isOnPremise");
      if (isOnPrem != null && isOnPrem) {
        String appRoot = request.getSession().getServletContext().getRealPath("/");
        i18nJsFileLocale = InterceptorLocaleHelper.getI18nFileLocale(request.getLocale(), appRoot);
      } else {
        i18nJsFileLocale = InterceptorLocaleHelper.getI18nFileLocale(request.getLocale());
      }

      // When the helper returns null, neither key is added, so views must handle their absence.
      if (i18nJsFileLocale != null) {
        modelAndView.addObject(I18N_JS_FILE_LOCALE, i18nJsFileLocale);

        // Example: "zh_TW" becomes "zh-tw".
        modelAndView.addObject(
            ANGULAR_I18N_JS_FILE_LOCALE,
            i18nJsFileLocale.replaceAll("_", "-").toLowerCase());
      }
    }
  }

  @Override
  public void afterCompletion(final HttpServletRequest request, final HttpServletResponse response,
                              final Object handler, final Exception ex) {

    // Skipped on error dispatches, where the container has set ERROR_MESSAGE.
    if (request.getAttribute(RequestDispatcher.ERROR_MESSAGE) == null) {
      UiRequest uiRequest = (UiRequest) request.getAttribute(REQUEST_CONTEXT);

      // Elapsed time is the current milliseconds minus the stored start time; for example, a start
      // at 1000 and an end at 1250 logs 250ms.
      LOGGER.info("Processed request successfully with requestId {} in {}ms.",
          uiRequest.getRequestId(), System.currentTimeMillis() - uiRequest.getStartTime());
    }
  }
}
