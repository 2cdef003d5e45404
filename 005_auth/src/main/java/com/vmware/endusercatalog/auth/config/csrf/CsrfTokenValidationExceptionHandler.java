/*
 * Handles access-denied failures from Spring Security, which the class comment ties to CSRF
 * validation. It records the exception, a localized message and a 412 status as the standard
 * servlet error attributes, then forwards the same request to the error endpoint. The handler
 * writes no response body itself, so the reply is left entirely to the forwarded endpoint.
 */
package com.vmware.endusercatalog.auth.config.csrf;

import com.vmware.endusercatalog.localization.Messages;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.web.access.AccessDeniedHandler;
import org.springframework.stereotype.Component;

/**
 * This class acts as a custom handler for CSRF errors. Once the CSRF validation fails this
 * exception handler will set the respective error message and forward the request to the
 * '/services/error' page.
 */
@Component
public class CsrfTokenValidationExceptionHandler implements AccessDeniedHandler {

  private static final String ERROR_CONFIG_URI = "/services/error";
  /**
   * Message key resolved through the localization bundle; the request URI is passed as its single
   * format argument.
   */
  private static final String SECURITY_HEADER_INVALID_MESSAGE = "csrf.security.header.invalid";

  @Autowired private Messages messages;

  @Override
  public void handle(
      HttpServletRequest request,
      HttpServletResponse response,
      AccessDeniedException accessDeniedException)
      throws IOException, ServletException {
    // All error attributes are set on the request before forwarding, so the target endpoint sees
    // them on the same request object.
    request.setAttribute(RequestDispatcher.ERROR_EXCEPTION, accessDeniedException);
    request.setAttribute(
        RequestDispatcher.ERROR_MESSAGE,
        messages.getLocalizedErrorMessage(
            SECURITY_HEADER_INVALID_MESSAGE,
            request.getLocale(),
            new Object[] {request.getRequestURI()}));
    // The status is 412 Precondition Failed rather than the 403 usually tied to access denial.
    request.setAttribute(
        RequestDispatcher.ERROR_STATUS_CODE, HttpStatus.PRECONDITION_FAILED.value());
    // Forward reuses the original request and response and needs an uncommitted response, so
    // nothing may be written to the response before this call.
    request.getRequestDispatcher(ERROR_CONFIG_URI).forward(request, response);
  }
}
