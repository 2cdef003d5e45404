/*
 * Spring Boot error controller that maps the error path to ApiExceptionResolver. It takes the
 * exception the servlet container stored on the error dispatch and lets the resolver build the
 * error response.
 */
package com.vmware.endusercatalog.api.web;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.servlet.error.ErrorController;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@Api(tags = {"error"})
public class ApiErrorController implements ErrorController {

    @Autowired
    private ApiExceptionResolver apiExceptionResolver;

    @RequestMapping("/services/error")
    @ApiOperation(value = "sendError", notes = "", response = ResponseEntity.class)
    public ResponseEntity<String> sendError(HttpServletRequest request, HttpServletResponse response) {
        // The container sets this attribute when forwarding an error. When the error did not come
        // from an exception, the attribute is absent and ex is null.
        Exception ex = (Exception) request.getAttribute("javax.servlet.error.exception");
        // Every error forwarded here goes through buildErrorResponse, whatever its type.
        return apiExceptionResolver.buildErrorResponse(request, response, ex);
    }

    @Override
    public String getErrorPath() {
        // Must match the @RequestMapping path above, or Spring Boot would forward errors to a path
        // with no handler.
        return "/services/error";
    }
}
