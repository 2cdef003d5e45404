/*
 * Runs the API's cross-cutting request handling three ways: real HTTP calls through call() for the
 * CSRF check and the paths it skips, a MockMvc run on the test thread for the logging context, and
 * a direct write through the MVC layer's own HAL converter with no request at all. Each HTTP test
 * first stores the acme tenant with putTenant, so the Host header acme.localhost resolves before
 * the guard under test is reached.
 */
package com.vmware.endusercatalog.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.Test;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.SpringBootMockMvcBuilderCustomizer;
import org.springframework.hateoas.Link;
import org.springframework.hateoas.MediaTypes;
import org.springframework.hateoas.ResourceSupport;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.mock.http.MockHttpOutputMessage;
import org.springframework.test.web.servlet.setup.DefaultMockMvcBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerAdapter;

/**
 * What the API's web layer adds to every request: the CSRF check of SecurityConfig (token in the
 * EUC_XSRF_TOKEN cookie, echoed in X-XSRF-TOKEN), the logging-context clean-up filter, and the
 * HAL form of its links.
 */
public class ApiWebLayerTest extends ApiTestSupport {

    /**
     * Used to build a MockMvc over the running application context, so the request goes through
     * the same beans and filters as the HTTP tests.
     */
    @Autowired
    private WebApplicationContext context;

    /**
     * Holds the message converters that the MVC layer writes response bodies with; the HAL test
     * takes its converter from here rather than building one.
     */
    @Autowired
    private RequestMappingHandlerAdapter handlerAdapter;

    @Test
    public void stateChangingRequestNeedsTheCsrfCookieEchoedInTheHeader() {
        // Without the tenant the Host lookup answers 400 tenant.notFound, so the CSRF refusal
        // below would never be seen.
        putTenant(ACME);
        // No EUC_XSRF_TOKEN cookie and no X-XSRF-TOKEN header: the POST is refused with 412, not
        // 403.
        ResponseEntity<String> refused = call(HttpMethod.POST, "acme", "/services/api/events", json("application/hal+json"), "{}");
        assertEquals(HttpStatus.PRECONDITION_FAILED, refused.getStatusCode());
        assertEquals("{\"code\":\"412\",\"message\":\"The security header of the request to "
                + "/catalog-portal/services/api/events is missing or not valid.\"}", refused.getBody());
        // The refusal hands out a token; sent back as cookie and header, the request passes the check
        // and stops only at the next guard (no user context).
        String cookie = refused.getHeaders().getFirst(HttpHeaders.SET_COOKIE);
        // The cookie text is the failure message, so a wrong Set-Cookie shows up in the report.
        assertTrue(cookie, cookie.startsWith("EUC_XSRF_TOKEN="));
        // Takes the value between the name and the first ';', e.g. "EUC_XSRF_TOKEN=abc; Path=/"
        // gives "abc".
        String token = cookie.substring("EUC_XSRF_TOKEN=".length(), cookie.indexOf(';'));
        HttpHeaders headers = json("application/hal+json");
        headers.add(HttpHeaders.COOKIE, "EUC_XSRF_TOKEN=" + token);
        headers.add("X-XSRF-TOKEN", token);
        // The same value as cookie and header passes the check; the 401 userContext.missing below
        // proves the request got past CSRF, since no USER_CATALOG_CONTEXT cookie is sent.
        ResponseEntity<String> passed = call(HttpMethod.POST, "acme", "/services/api/events", headers, "{}");
        assertEquals(HttpStatus.UNAUTHORIZED, passed.getStatusCode());
        assertEquals("{\"code\":\"userContext.missing\",\"message\":\"The user context USER_CATALOG_CONTEXT is missing.\"}",
                passed.getBody());
    }

    @Test
    public void excludedPathsNeedNoCsrfToken() {
        // Neither request below carries a CSRF cookie or header, yet both get 401 from their own
        // checks instead of 412.
        putTenant(ACME);
        // The operator API (pattern) and the sign-in (exact path) reach their own checks.
        assertEquals(HttpStatus.UNAUTHORIZED, call(HttpMethod.POST, "acme", "/services/config/tenants",
                json("application/vnd.vmware.catalog.tenants-add-v2+json"), "{}").getStatusCode());
        // An HZN cookie that is not a token lets sign-in reach its token check, which answers 401.
        HttpHeaders notAToken = new HttpHeaders();
        notAToken.add(HttpHeaders.COOKIE, "HZN=not-a-token");
        assertEquals(HttpStatus.UNAUTHORIZED, call(HttpMethod.POST, "acme", "/services/auth/eucTokens", notAToken, null).getStatusCode());
    }

    @Test
    public void loggingContextIsClearedAfterARequest() throws Exception {
        // MockMvc with the filters as the program registers them, so the request runs on this thread.
        DefaultMockMvcBuilder builder = MockMvcBuilders.webAppContextSetup(context);
        // Adds the application's filter beans to the builder; MockMvc then runs the request on
        // this thread, so the MDC read afterwards is the one those filters left behind.
        new SpringBootMockMvcBuilderCustomizer(context).customize(builder);
        putTenant(ACME);
        // The full URL sets the host to acme.localhost; the context path must match the URI's
        // prefix for the mapping to resolve.
        builder.build().perform(get("http://acme.localhost/catalog-portal/services/api").contextPath("/catalog-portal")
                .header(HttpHeaders.USER_AGENT, "Mozilla/5.0"))
                .andExpect(status().isOk());
        // A null map (nothing ever put) and an empty map (cleared) both pass; any leftover entries
        // are printed on failure.
        assertTrue(String.valueOf(MDC.getCopyOfContextMap()), MDC.getCopyOfContextMap() == null || MDC.getCopyOfContextMap().isEmpty());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void screenshotsLinksAreAnArrayEvenForOne() throws Exception {
        // A hand-built resource, so only the converter's output is tested, not any controller.
        ResourceSupport app = new ResourceSupport();
        // The one-argument Link gets the rel "self"; the second link is the only one with rel
        // "screenshots".
        app.add(new Link("http://x/apps/1"), new Link("http://x/shot.png", "screenshots"));
        // The first converter that can write ResourceSupport as HAL JSON; orElse(null) lets
        // assertNotNull report its absence.
        HttpMessageConverter<Object> converter = (HttpMessageConverter<Object>) handlerAdapter.getMessageConverters().stream()
                .filter(c -> c.canWrite(ResourceSupport.class, MediaTypes.HAL_JSON)).findFirst().orElse(null);
        assertNotNull(converter);
        MockHttpOutputMessage out = new MockHttpOutputMessage();
        converter.write(app, MediaTypes.HAL_JSON, out);
        // "self" stays a single object while "screenshots", holding just one link, is written as
        // an array.
        assertEquals("{\"_links\":{\"self\":{\"href\":\"http://x/apps/1\"},\"screenshots\":[{\"href\":\"http://x/shot.png\"}]}}",
                out.getBodyAsString());
    }

    /**
     * Only the content type is set; callers add cookies and headers to the returned object
     * afterwards.
     */
    private static HttpHeaders json(String contentType) {
        HttpHeaders headers = new HttpHeaders();
        // parseMediaType also accepts the vendor types used here, such as the tenants-add-v2 type.
        headers.setContentType(MediaType.parseMediaType(contentType));
        return headers;
    }
}
