package com.vmware.endusercatalog.api.web;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.Messages;
import com.vmware.endusercatalog.localization.MsgKey;
import com.vmware.endusercatalog.utils.JsonUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Turns an exception into the API's error response, a JSON body in the shape the UI uses for its
 * errors, e.g. {"code":"userContext.missing","message":"The user context ... is missing."}.
 * <ul>
 * <li>Status: the exception class's @ResponseStatus; otherwise the status left in the servlet
 * error attributes (by the container, or 412 by CsrfTokenValidationExceptionHandler); otherwise
 * 500.</li>
 * <li>An exception with an @MsgKey gives its key as code and the localized text, filled with the
 * exception's args, as message; a LocalizationParamValueException's map entries are added to the
 * body.</li>
 * <li>Any other error, or none, gives the status as code and the servlet error message as message,
 * like the UI's container error page.</li>
 * </ul>
 */
@ControllerAdvice
public class ApiExceptionResolver {

    @SuppressFBWarnings(justification = "generated code")
    private static final Logger LOGGER = LoggerFactory.getLogger(ApiExceptionResolver.class);

    @Autowired
    private Messages messages;

    /**
     * Handles the localized exceptions thrown by the API handlers and interceptors. Without this,
     * Spring answers one with @ResponseStatus by a bare sendError, and its key and args never
     * reach the error page; the UI, for one, reads the "userContext.missing" code from a 401.
     */
    @ExceptionHandler(LocalizationParamValueException.class)
    public ResponseEntity<String> handleLocalizationParamValueException(HttpServletRequest request,
            HttpServletResponse response, LocalizationParamValueException ex) {
        ResponseEntity<String> errorResponse = buildErrorResponse(request, response, ex);
        // Marks the request as failed, so ApiRequestInterceptor does not log it as processed
        // successfully.
        request.setAttribute(RequestDispatcher.ERROR_MESSAGE, errorResponse.getBody());
        return errorResponse;
    }

    /**
     * Builds the error response for ApiErrorController, which handles every error forwarded to
     * "/services/error", and for the handler above. The exception may be null, e.g. for an
     * unmapped path or a status sent without one.
     */
    public ResponseEntity<String> buildErrorResponse(HttpServletRequest request, HttpServletResponse response,
            Exception ex) {
        int status = getStatus(request, ex);
        MsgKey msgKey = ex == null ? null : AnnotationUtils.findAnnotation(ex.getClass(), MsgKey.class);
        // Insertion order gives "code" then "message" first in the JSON.
        Map<String, Object> errorDetails = new LinkedHashMap<>();
        if (msgKey != null) {
            Object[] args = ex instanceof LocalizationParamValueException
                    ? ((LocalizationParamValueException) ex).getArgs() : new Object[0];
            errorDetails.put("code", msgKey.value());
            errorDetails.put("message", messages.getLocalizedErrorMessage(msgKey.value(), request.getLocale(), args));
            if (ex instanceof LocalizationParamValueException) {
                errorDetails.putAll(((LocalizationParamValueException) ex).getMap());
            }
        } else {
            Object errorMessage = request.getAttribute(RequestDispatcher.ERROR_MESSAGE);
            errorDetails.put("code", String.valueOf(status));
            errorDetails.put("message", errorMessage == null ? "" : errorMessage.toString());
        }
        String errorJson = JsonUtils.convertToJson(errorDetails);

        // On an error dispatch the request URI is the error page's; the failed one is kept in the
        // error attributes.
        Object requestUri = request.getAttribute(RequestDispatcher.ERROR_REQUEST_URI);
        LOGGER.warn("Request uri {} resulted in return code {} and error: {}",
                requestUri == null ? request.getRequestURI() : requestUri, status, errorJson);
        if (ex != null && status >= HttpStatus.INTERNAL_SERVER_ERROR.value()) {
            LOGGER.error("Exception reported:", ex);
        }
        return ResponseEntity.status(status).contentType(MediaType.APPLICATION_JSON_UTF8).body(errorJson);
    }

    private static int getStatus(HttpServletRequest request, Exception ex) {
        ResponseStatus responseStatus = ex == null ? null
                : AnnotationUtils.findAnnotation(ex.getClass(), ResponseStatus.class);
        if (responseStatus != null) {
            return responseStatus.value().value();
        }
        Object statusCode = request.getAttribute(RequestDispatcher.ERROR_STATUS_CODE);
        return statusCode instanceof Integer ? (Integer) statusCode : HttpStatus.INTERNAL_SERVER_ERROR.value();
    }
}
