package com.vmware.endusercatalog.api;

import static org.hamcrest.Matchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;

import org.junit.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * The API started as the program starts it: the tenant of the Host header is looked up in the
 * database and at its adapters (the stand-in), and errors answer through ApiExceptionResolver.
 */
public class ApiServiceTest extends ApiTestSupport {

    @Test
    public void apiRootAnswersForATenantInTheDatabase() {
        putTenant(ACME);
        ResponseEntity<String> response = call(HttpMethod.GET, "acme", "/services/api", null, null);
        assertEquals(HttpStatus.OK, response.getStatusCode());
        assertThat(response.getBody(), containsString("\"entitlements\":{\"href\":\"http://acme.localhost:80/catalog-portal/services/api/entitlements\"}"));
        // The identity server's links come from the tenant's workspace adapter.
        assertThat(response.getBody(), containsString("\"wsLogin\":{\"href\":\"http://localhost:19001/SAAS/auth/login\"}"));
    }

    @Test
    public void unknownTenantIsABadRequest() {
        ResponseEntity<String> response = call(HttpMethod.GET, "nosuchtenant", "/services/api", null, null);
        assertEquals(HttpStatus.BAD_REQUEST, response.getStatusCode());
        assertEquals("{\"code\":\"tenant.notFound\",\"message\":\"The tenant nosuchtenant was not found.\"}", response.getBody());
    }

    @Test
    public void unmappedPathAnswersThroughTheErrorResolver() {
        ResponseEntity<String> response = call(HttpMethod.GET, "acme", "/no/such/path", null, null);
        assertEquals(HttpStatus.NOT_FOUND, response.getStatusCode());
        assertEquals("{\"code\":\"404\",\"message\":\"\"}", response.getBody());
    }
}
