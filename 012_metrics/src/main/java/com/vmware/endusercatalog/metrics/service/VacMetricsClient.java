/*
 * Sends one batch of metrics data points to the vAC server as a JSON POST. pushMetricsDataPoints
 * returns without a request when the server URL is unset or the batch is empty. Otherwise it
 * builds the URL from the server base and the collector id, sets a versioned JSON content type,
 * and executes the request synchronously. A non-2xx status or a client exception becomes
 * VacCommunicationException, which PushToVacScheduler catches and logs per batch.
 */
package com.vmware.endusercatalog.metrics.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.endusercatalog.client.HttpRequestData;
import com.vmware.endusercatalog.client.RestHttpClient;
import com.vmware.endusercatalog.client.UnMappedRestClientException;
import com.vmware.endusercatalog.metrics.domain.BaseDataPoint;
import com.vmware.endusercatalog.metrics.exception.VacCommunicationException;
import com.vmware.endusercatalog.utils.JsonUtils;
import com.vmware.endusercatalog.utils.UrlUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * The type VacMetrics client
 */
@Service
@Profile("cloudStorage")
public class VacMetricsClient {

   @SuppressFBWarnings(justification = "generated code")
   private static final Logger LOGGER = LoggerFactory.getLogger(VacMetricsClient.class);

   /**
    * An empty default leaves pushing switched off: pushMetricsDataPoints logs and returns before
    * any request is built.
    */
   @Value("${euc.greenbox.telemetry.analytics.url:}")
   private String vacServer;

   @Value("${euc.greenbox.telemetry.analytics.collector.id:Workspace.1902_0}")
   private String collectorId;

   @Autowired
   @Qualifier("restHttpClient")
   private RestHttpClient restHttpClient;

   /**
    * The {collectorId} placeholder is filled by UrlUtils using the name held in COLLECTOR_ID.
    */
   private static final String VAC_API_PATH = "/api/hyper/send?_c={collectorId}";
   private static final String COLLECTOR_ID = "collectorId";
   private static final String APPLICATION_JSON_VERSION_1 = "application/json;version=1";

   public void pushMetricsDataPoints(List<BaseDataPoint> baseDataPoints) {
      if (StringUtils.isEmpty(vacServer)) {
         LOGGER.info("Vac server url is not set. Not pushing metrics.");
         return;
      }
      //  Checking just in case input data pushed is empty
      if (CollectionUtils.isEmpty(baseDataPoints)) {
         if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Received empty data points to push. Ignored");
         }
         return;
      }
      if (LOGGER.isDebugEnabled()) {
         LOGGER.debug("Beginning sending data to vAC");
      }

      HttpRequestData httpRequestData = createHttpRequestData(baseDataPoints);
      executeAndProcessVacHttpRequest(httpRequestData);
   }

   private void executeAndProcessVacHttpRequest(HttpRequestData httpRequestData) {
      try {
         ResponseEntity<JsonNode> responseEntity =
                 restHttpClient.executeRequestSync(httpRequestData, JsonNode.class);
         // A response that arrives but is not 2xx is treated as a failure, so the caller sees the
         // same exception type as for a client error.
         if (!responseEntity.getStatusCode().is2xxSuccessful()) {
            LOGGER.error("vAC server returned with response status code : {} and response body : {}",
                    responseEntity.getStatusCode(), responseEntity.getBody());
            throw new VacCommunicationException();
         }
      } catch (UnMappedRestClientException e) {
         LOGGER.error("Http Client returned with exception : ", e);
         // The client exception is kept as the cause so the caller's log shows the underlying
         // error.
         throw new VacCommunicationException(e);
      }
      if (LOGGER.isDebugEnabled()) {
         LOGGER.debug("Successfully pushed data to vAC");
      }
   }

   // Create url and request data to make an HTTP Request
   private HttpRequestData createHttpRequestData(List<BaseDataPoint> dataPoints) {
      // With the default collector id the path becomes /api/hyper/send?_c=Workspace.1902_0.
      String collectorIdReplacedUri = UrlUtils.replaceUriTemplateParams(VAC_API_PATH,
              COLLECTOR_ID, collectorId);
      // This is plain concatenation, so a trailing slash on the configured server value would
      // produce a doubled slash before the path.
      String finalUrl = vacServer + collectorIdReplacedUri;

      MediaType contentType = MediaType.valueOf(APPLICATION_JSON_VERSION_1);
      HttpHeaders headers = new HttpHeaders();
      headers.setContentType(contentType);

      // The whole list of data points is converted to JSON in one go and sent as the request body
      // stream.
      return new HttpRequestData(finalUrl, HttpMethod.POST, headers,
              JsonUtils.getJsonAsStream(JsonUtils.convertToJson(dataPoints)));
   }
}
