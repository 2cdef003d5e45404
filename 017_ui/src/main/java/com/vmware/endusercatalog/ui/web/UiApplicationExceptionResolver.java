/*
 * Turns exceptions thrown by the two advised controllers into a status code, a localized JSON
 * error body and the UI error view name. Each handler first fetches the per-request UiRequest, or
 * builds one. It then picks a message key, a status and message arguments. resolveException logs
 * the result, localizes it and stores it in the standard servlet error attributes. The returned
 * view name equals UiUrls.UI_ERROR_URI, the path UiErrorController.sendError serves, and sendError
 * reads those same attributes back.
 */
package com.vmware.endusercatalog.ui.web;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.Messages;
import com.vmware.endusercatalog.localization.MsgKey;
import com.vmware.endusercatalog.utils.JsonUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpStatus;
import org.springframework.web.HttpMediaTypeNotAcceptableException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Maps exceptions raised by the UI controllers to the UI error view.
 */
@ControllerAdvice(basePackageClasses = { UIController.class,
		WorkspaceOauth2CodeVerificationController.class })
@Order(Ordered.HIGHEST_PRECEDENCE)
public class UiApplicationExceptionResolver {

	@SuppressFBWarnings(justification = "generated code")
    private static final Logger LOGGER = LoggerFactory.getLogger(UiApplicationExceptionResolver.class);
    // Request attribute under which the per-request UiRequest is looked up; its value matches
    // UiUrls.REQUEST_CONTEXT.
    private static final String REQUEST_CONTEXT = "UI_REQUEST";
    private final Messages messages;

    @Autowired
    public UiApplicationExceptionResolver(Messages messages) { this.messages = messages;}

    // Spring picks the most specific matching handler, so unacceptable media types land here
    // rather than in the catch-all below, answering 406 with the request id as the only message
    // argument.
    @ExceptionHandler(HttpMediaTypeNotAcceptableException.class)
    public String handleHttpMediaTypeNotAcceptableException(HttpServletRequest request, Exception ex) {
        UiRequest uiRequest = getUiRequest(request);

        return resolveException(request, ex, uiRequest, "server.unmapped.message",
            HttpStatus.NOT_ACCEPTABLE.value(),
            uiRequest.getRequestId());
    }

    // Chooses status and key from the exception's class. With no @ResponseStatus found, it uses
    // 500 and "server.unexpected.error". With one, a LocalizationParamValueException that also
    // carries @MsgKey uses that key and its own arguments, and anything else uses
    // "server.unmapped.message". For example, a LocalizationParamValueException subclass annotated
    // with a 404 status and @MsgKey("x") yields status 404, key "x" and the exception's args.
    @ExceptionHandler(Exception.class)
    public String handleAnyGenericException(HttpServletRequest request, Exception ex) {
        UiRequest uiRequest = getUiRequest(request);
        // findAnnotation also searches superclasses and interfaces, so an inherited annotation
        // counts as well.
        ResponseStatus responseStatus = AnnotationUtils.findAnnotation(ex.getClass(), ResponseStatus.class);
        String errorResponse  = null;

        if (responseStatus == null) {
            errorResponse = resolveException(request, ex, uiRequest, "server.unexpected.error",
                HttpStatus.INTERNAL_SERVER_ERROR.value(),
                uiRequest.getRequestId());
        } else {
            MsgKey msgKey = AnnotationUtils.findAnnotation(ex.getClass(), MsgKey.class);

            if (msgKey != null && ex instanceof LocalizationParamValueException) {
                errorResponse = resolveException(request, ex, uiRequest, msgKey.value(),
                    responseStatus.value().value(),
                    ((LocalizationParamValueException) ex).getArgs());
            } else {
                errorResponse = resolveException(request, ex, uiRequest,
                    "server.unmapped.message",
                    responseStatus.value().value(),
                    uiRequest.getRequestId());
            }
        }
        return errorResponse;
    }

    // Logs the failure, localizes the key in the request's locale with msgArgs, and wraps code and
    // text via createErrorJson. It then stores status code, JSON body and exception class as
    // servlet error attributes for the error controller.
    private String resolveException(HttpServletRequest request, Exception ex,
        UiRequest uiRequest, String messageKey,
        int responseCode, Object... msgArgs) {
        // For a UiRequest created just now in getUiRequest, this elapsed time is close to zero.
        long elapsedTime = System.currentTimeMillis() - uiRequest.getStartTime();
        LOGGER.warn("RequestId {} for request uri {} returned in {}ms, it resulted with"
                + " return code {}, mapped to error code {} and, error is: {}",
            uiRequest.getRequestId(), uiRequest.getRequestUri(), elapsedTime, responseCode,
            messageKey, ex.getMessage());

        String localizedMessage = this.messages.getLocalizedErrorMessage(messageKey,
            uiRequest.getLocale(), msgArgs);
        String errorJson = createErrorJson(messageKey, localizedMessage);

        // UiErrorController.sendError reads all three back: it unboxes the status code, passes the
        // JSON on as the error object and turns the class into its canonical name.
        request.setAttribute("javax.servlet.error.status_code", responseCode);
        request.setAttribute("javax.servlet.error.message", errorJson);
        request.setAttribute("javax.servlet.error.exception_type", ex.getClass());

        LOGGER.warn("Additional error info for requestId {} which resulted in "
                + "return code {}, mapped to error code {} and, error is: {}, mapped "
                + "exception class :{}",
            uiRequest.getRequestId(), responseCode, messageKey,
            request.getAttribute("javax.servlet.error.message"),
            request.getAttribute("javax.servlet.error.exception_type"));
        // The full stack trace is logged at error level, separately from the two warnings.
        LOGGER.error("Exception reported:", ex);
        return "/ui/view/error";
    }

    // Falls back to a new UiRequest when the attribute is absent; the request URI is then used for
    // both base URL and request URI, and the id and start time are fresh.
    private UiRequest getUiRequest(HttpServletRequest request) {
        UiRequest uiRequest = (UiRequest) request.getAttribute(UiApplicationExceptionResolver.REQUEST_CONTEXT);
        if (uiRequest == null) {
            uiRequest = new UiRequest(request.getRequestURI(), request.getRequestURI(), request.getLocale());
        }
        return uiRequest;
    }

    // Produces an object with "code" and "message" keys, for example code
    // "server.unexpected.error" and the localized text as message.
    private String createErrorJson(String errorCode, String errorMessage) {
        Map<String, String> errorDetails = new HashMap<>();
        errorDetails.put("code", errorCode);
        errorDetails.put("message", errorMessage);
        return JsonUtils.convertToJson(errorDetails);
    }
}
