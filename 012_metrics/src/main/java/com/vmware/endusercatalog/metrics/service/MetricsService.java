package com.vmware.endusercatalog.metrics.service;

import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.domain.toggles.FeatureType;
import com.vmware.endusercatalog.metrics.MetricsCollectionUtil;
import com.vmware.endusercatalog.metrics.domain.BaseDataPoint;
import com.vmware.endusercatalog.metrics.domain.TenantDataPoint;
import com.vmware.endusercatalog.metrics.domain.UserDeviceDataPoint;
import com.vmware.endusercatalog.repositories.TenantAdapters;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.UUID;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * The type Metrics service.
 */
@Service
public class MetricsService {

  @SuppressFBWarnings(justification = "generated code")
  private static final Logger LOGGER = LoggerFactory.getLogger(MetricsService.class);

  // Object returned is thread-safe. So safe to create private global object
  private final BufferedMetricsClient bufferedMetricsClient = BufferedMetricsClient.getInstance();

  /**
   * Empty default, so getAwsRegion returns an empty string when the property is absent.
   */
  @Value("${euc.greenbox.aws.alias:}")
  private String awsRegion;

  private static final String AWS_REGION_PREFIX = "greenbox-vidm-";

  /**
   * Captures tenant level data and pushes to buffer
   *
   * @param userContext    : user session data to fetch the user context
   * @param tenantAdapters : tenant adapters after rule matching
   */
  public void captureTenantData(UserContext userContext,
                                TenantAdapters tenantAdapters) {
    // The util data is recorded before the toggle check, so it is collected even with WS1_METRICS
    // off; only the buffered data point depends on the toggle.
    MetricsCollectionUtil.TenantData.addTenantData(userContext, tenantAdapters);
    if (!userContext.isToggleEnabled(FeatureType.WS1_METRICS)) {
      return;
    }
    // A fresh random id per data point, so two identical events still get distinct ids.
    TenantDataPoint tenantDataPoint = TenantDataPoint.builder()
            .id(UUID.randomUUID())
            .epochTimeInSeconds(MetricsCollectionUtil.getEpochTimeInSeconds())
            .sessionId(userContext.getSessionId())
            .tenantId(tenantAdapters.getTenantId())
            .isUEM(MetricsCollectionUtil.isUEM(tenantAdapters))
            .isIDM(MetricsCollectionUtil.isIDM(tenantAdapters))
            .appUsed(MetricsCollectionUtil.getAppUsed(userContext))
            .awsRegion(getAwsRegion())
            .build();

    pushDataPoint(tenantDataPoint);
  }

  /**
   * Captures User level data and pushes to buffer
   *
   * @param userContext    : user session data to fetch the user context
   * @param tenantAdapters : tenant adapters after rule matching
   */
  public void captureUserDeviceData(UserContext userContext,
                                    TenantAdapters tenantAdapters) {
    // As in captureTenantData, user data is recorded whether or not WS1_METRICS is enabled.
    MetricsCollectionUtil.UserData.addUserData(userContext, tenantAdapters);
    if (!userContext.isToggleEnabled(FeatureType.WS1_METRICS)) {
      return;
    }
    UserDeviceDataPoint userDeviceDataPoint = UserDeviceDataPoint.builder()
            .id(UUID.randomUUID())
            .epochTimeInSeconds(MetricsCollectionUtil.getEpochTimeInSeconds())
            .sessionId(userContext.getSessionId())
            .tenantId(tenantAdapters.getTenantId())
            .appUsed(MetricsCollectionUtil.getAppUsed(userContext))
            .deviceId(userContext.getDeviceUdid())
            .deviceType(userContext.getDeviceType())
            .authProviderType(MetricsCollectionUtil.getAuthProviderType(tenantAdapters))
            .userAgent(userContext.getUserAgent())
            .userId(userContext.getAuthenticatedUserId())
            .awsRegion(getAwsRegion())
            .build();

    pushDataPoint(userDeviceDataPoint);
  }

  /**
   * Parse AWS region from aliasId
   * aliasId is prefixed with greenbox-vidm-
   *
   * @return awsRegion
   */
  private String getAwsRegion() {
    // The whole value must start with the prefix, matched case-sensitively, and have at least one
    // character after it. Example: "greenbox-vidm-us-east-1" gives "us-east-1"; "greenbox-vidm-"
    // alone or "x-greenbox-vidm-us" give an empty string.
    if (StringUtils.isNotBlank(awsRegion) && Pattern.matches("(" + AWS_REGION_PREFIX + ").+", awsRegion)) {
      // The match above puts the prefix at index 0, so startIndex is always the prefix length, 14.
      int startIndex = StringUtils.indexOfIgnoreCase(awsRegion, AWS_REGION_PREFIX)
              + AWS_REGION_PREFIX.length();
      return awsRegion.substring(startIndex);
    }
    return StringUtils.EMPTY;
  }

  /**
   * Push data point to queue
   *
   * @param baseDataPoint data point that needs to be pushed
   */
  private void pushDataPoint(BaseDataPoint baseDataPoint) {
    try {
      // This object is already thread safe. So good to use global object
      bufferedMetricsClient.pushDataPoint(baseDataPoint);
    } catch (Exception e) {
      // Failures are only logged so that metrics collection does not break the calling flow
      LOGGER.error("Pushing metrics data to vAC failed with exception : ", e);
    }
  }
}
