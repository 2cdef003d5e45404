/*
 * Checks that session metrics captured for a user reach the metrics collector. It captures data
 * for one context, then polls the collector's received endpoint until the device id shows up or 15
 * seconds pass.
 */
package com.vmware.endusercatalog.api;

import static org.junit.Assert.assertTrue;

import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.domain.toggles.FeatureType;
import com.vmware.endusercatalog.metrics.service.MetricsService;

import java.util.Map;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.client.RestTemplate;

/**
 * Session metrics (captured when a user context is created) are pushed by PushToVacScheduler, on
 * its own schedule, to the metrics collector stand-in, which keeps what it is sent.
 */
public class PushToVacSchedulerTest extends CloudTestSupport {

    @Autowired
    private MetricsService metricsService;

    @Test
    public void capturedSessionMetricsArePushedToTheCollector() throws Exception {
        putTenant(ACME);
        // WS1_METRICS is on in the context, and the udid is the marker searched for in what the
        // collector received.
        UserContext user = new UserContext.Builder().withTenantCode("acme").withAuthenticatedUserId("alice")
                .withAuthenticatedUserName("alice").withUserAgent("Mozilla/5.0").withDeviceUdid("udid-vac-1")
                .withToggles(Map.of(FeatureType.WS1_METRICS, true)).build();
        metricsService.captureUserDeviceData(user, catalogRepository.getTenant("acme").get());

        // Starts empty so the loop makes at least one request.
        String received = "";
        // Polls every 500 ms for up to 15000 ms, about 30 reads, because the push runs on the
        // scheduler's own timing.
        for (long end = System.currentTimeMillis() + 15000; !received.contains("udid-vac-1") && System.currentTimeMillis() < end; Thread.sleep(500)) {
            received = new RestTemplate().getForObject("http://127.0.0.1:19011/api/hyper/received?_c=Workspace.1902_0", String.class);
        }
        // On failure, the collector's body is shown as the message.
        assertTrue(received, received.contains("\"deviceId\":\"udid-vac-1\"") && received.contains("\"userId\":\"alice\""));
    }
}
