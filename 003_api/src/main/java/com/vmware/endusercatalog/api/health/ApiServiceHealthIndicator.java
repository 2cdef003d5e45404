/*
 * Adds a Spring Boot health indicator for the API service that always reports it as up.
 */
package com.vmware.endusercatalog.api.health;

import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.HealthIndicator;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;

@Component
public class ApiServiceHealthIndicator implements HealthIndicator {

    /**
     * Health status.
     * @return the health status
     */
    @Bean
    public Health health() {
        // No dependency or resource is checked, so the status never changes.
        return Health.up().build();
    }

}
