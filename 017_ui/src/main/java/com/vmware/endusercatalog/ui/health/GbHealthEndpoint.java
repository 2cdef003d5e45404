/*
 * Exposes an actuator read operation with id "gbhealth" that folds the HealthIndicator beans,
 * minus three storage engines, into one CompositeHealthIndicator ruled by GbHealthAggregator. The
 * indicator set is built once, in the constructor. Each call to health() then queries it and maps
 * DOWN to HTTP 503 and any other status to 200.
 */
package com.vmware.endusercatalog.ui.health;

import com.google.common.collect.Sets;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.boot.actuate.endpoint.annotation.Endpoint;
import org.springframework.boot.actuate.endpoint.annotation.ReadOperation;
import org.springframework.boot.actuate.endpoint.web.WebEndpointResponse;
import org.springframework.boot.actuate.health.CompositeHealthIndicator;
import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.HealthIndicator;
import org.springframework.boot.actuate.health.Status;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;

/**
 * This custom endpoint aggregates the health checks.
 * Calling it with actuator:/gbhealth aggregates all health indicators (except the ignored ones)
 * with a CompositeHealthIndicator backed by GbHealthAggregator.
 */
@Component
@Endpoint(id = "gbhealth")
public class GbHealthEndpoint {

  /**
   * Matched against bean names after the suffix is stripped, so a bean named
   * "persistenceEngineHealthIndicator" is skipped.
   */
  private static final Set<String> IGNORED_COMPONENTS = Sets.newHashSet(
      "persistenceEngine", "tenantPersistenceEngine", "objectStorageEngine");

  /**
   * Evaluates to "HealthIndicator", so a bean named "uiServiceHealthIndicator" is listed under the
   * key "uiService".
   */
  private static final String INDICATOR_SUFFIX = HealthIndicator.class.getSimpleName();

  private final HealthIndicator healthIndicator;

  public GbHealthEndpoint(ApplicationContext applicationContext){
    healthIndicator = getHealthIndicator(applicationContext);
  }

  private HealthIndicator getHealthIndicator(ApplicationContext applicationContext) {
    Map<String, HealthIndicator> indicators = new LinkedHashMap<>();
    applicationContext.getBeansOfType(HealthIndicator.class).entrySet().stream()
        .forEach(entry -> {
          String key = StringUtils.removeEnd(entry.getKey(), INDICATOR_SUFFIX);
          // A return inside the forEach lambda only skips this entry; the loop goes on.
          if (IGNORED_COMPONENTS.contains(key)) {
            return;
          }
          indicators.put(key,  entry.getValue());
        });
    return new CompositeHealthIndicator(new GbHealthAggregator(), indicators);
  }

  @ReadOperation
  public WebEndpointResponse<Health> health() {
    Health health = this.healthIndicator.health();
    return new WebEndpointResponse<Health>(health, getHttpStatusCode(health.getStatus()));
  }

  /**
   * OUT_OF_SERVICE and UNKNOWN still answer 200; only DOWN turns into 503.
   */
  private Integer getHttpStatusCode(Status status) {
    if (status == Status.DOWN) {
      return HttpStatus.SERVICE_UNAVAILABLE.value();
    }
    return HttpStatus.OK.value();
  }

}
