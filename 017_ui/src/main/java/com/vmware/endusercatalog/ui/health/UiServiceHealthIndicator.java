/*
 * Reports this service as UP with no details on every call, adding one UP entry to the gbhealth
 * aggregation.
 */
package com.vmware.endusercatalog.ui.health;

import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.HealthIndicator;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;

@Component
@SuppressWarnings("PMD")
public class UiServiceHealthIndicator implements HealthIndicator {
  @Override
  @Bean
  public Health health() {
    return Health.up().build();
  }
}
