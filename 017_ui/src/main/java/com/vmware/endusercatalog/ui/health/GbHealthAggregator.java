package com.vmware.endusercatalog.ui.health;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.HealthAggregator;
import org.springframework.boot.actuate.health.Status;

/**
 * Simple aggregator, resolve status:
 * " If any is down --> down
 * " if any is out-of-service and no-one is down --> out-of-service
 * " if has unknown or nothing --> unknown (to prevent false-positive)
 * " if all are up and there is at least on up --> up
 */
public class GbHealthAggregator implements HealthAggregator{

  /**
   * The status comes from statusAggregator, and the builder receives every indicator's Health as
   * detail.
   */
  @Override
  public Health aggregate(Map<String, Health> healths) {
    Status status = statusAggregator(healths);
    return new Health.Builder(status, healths).build();
  }

  public Status statusAggregator(Map<String, Health> healths) {
    List<Status> candidates = healths.entrySet().stream()
        .map(Map.Entry::getValue)
        .map(Health::getStatus)
        .collect(Collectors.toList());

    // DOWN is checked before OUT_OF_SERVICE, so a mix of DOWN and OUT_OF_SERVICE reports DOWN.
    Status aggregatedStatus;
    if (candidates.contains(Status.DOWN)) {
      aggregatedStatus = Status.DOWN;
    } else if (candidates.contains(Status.OUT_OF_SERVICE)) {
      aggregatedStatus = Status.OUT_OF_SERVICE;
    } else if (candidates.contains(Status.UNKNOWN) || candidates.isEmpty()) {
      aggregatedStatus = Status.UNKNOWN;
    } else {
      aggregatedStatus = Status.UP;
    }

    return aggregatedStatus;
  }
}
