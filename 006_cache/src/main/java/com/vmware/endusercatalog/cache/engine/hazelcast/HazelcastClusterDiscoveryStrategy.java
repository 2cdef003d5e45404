package com.vmware.endusercatalog.cache.engine.hazelcast;

import com.fasterxml.jackson.databind.JsonNode;
import com.hazelcast.logging.ILogger;
import com.hazelcast.nio.Address;
import com.hazelcast.spi.discovery.AbstractDiscoveryStrategy;
import com.hazelcast.spi.discovery.DiscoveryNode;
import com.hazelcast.spi.discovery.SimpleDiscoveryNode;
import com.vmware.endusercatalog.utils.JsonUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.CloseableHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HazelcastClusterDiscoveryStrategy extends AbstractDiscoveryStrategy {
  @SuppressFBWarnings(justification = "generated code")
  private static final Logger LOGGER = LoggerFactory
      .getLogger(HazelcastClusterDiscoveryStrategy.class);
  /**
   * Supplied by the factory with a pool of one connection, and reused by every discoverNodes call
   * on this instance.
   */
  private final CloseableHttpClient httpClient;
  private static final String SYSTEM_CLUSTER_INSTANCES_TYPE =
      "application/vnd.vmware.horizon.manager.system.cluster.instances+json";
  private static final String SAAS_CLUSTER_INSTANCES_PATH =
      "/SAAS/jersey/manager/api/system/clusterInstances?currentDatacenter=true";
  private static final String CLUSTER_INSTANCES = "clusterInstances";
  private static final String IP_ADDRESS_FIELDNAME = "ipaddress";
  private static final int TIMEOUT_MILLI_SECONDS = 5 * 1000;

  /**
   * properties must hold "configuratorPort" and "hazelcastPort" as Strings, as the factory stores
   * them, because prepareAutoDiscoveryProperties casts both.
   */
  HazelcastClusterDiscoveryStrategy(DiscoveryNode discoveryNode, ILogger logger,
      Map<String, Comparable> properties, CloseableHttpClient httpClient) {
    super(logger, properties);
    this.httpClient = httpClient;
  }

  /**
   * Returns null when the host cannot be resolved, so the list built in discoverNodes then holds a
   * null entry for that member.
   */
  private static DiscoveryNode getDiscoveryNode(String clusterMember, int hazelcastPort) {
    try {
      return new SimpleDiscoveryNode(new Address(clusterMember, hazelcastPort));
    } catch (UnknownHostException e) {
      LOGGER.error(e.getMessage(), e);
    }
    return null;
  }

  /**
   * Hazelcast calls this to get member addresses. Each address from the API becomes a node on
   * hazelcastPort; for example "host-a" with port 5701 gives host-a:5701.
   */
  @Override
  public Iterable<DiscoveryNode> discoverNodes() {
    LOGGER.info("\nStarted trying to fetch updated cluster members\n");
    Map<String, String> autoDiscoverProperties = prepareAutoDiscoveryProperties(getProperties());
    String clusterMemberUrl = "https://localhost" 
        + ":" + autoDiscoverProperties.get("configuratorPort");

    // Throws NumberFormatException if hazelcastPort is missing or not numeric. The factory
    // supplies 5701 by default.
    int port = Integer.parseInt(autoDiscoverProperties.get("hazelcastPort"));

    // Stays empty if the API call throws, so discovery returns no nodes instead of failing.
    List<String> clusterMembers = Collections.emptyList();
    try {
      clusterMembers = getClusterMembersFromApi(clusterMemberUrl);
    } catch (IOException e) {
      LOGGER.error(e.getMessage(), e);
    }
    var discoveryNodeIterable = clusterMembers.stream()
        .map(clusterMember -> getDiscoveryNode(clusterMember, port))
        .collect(Collectors.toList());
    LOGGER.info("\nDone trying to fetch updated cluster members\n");
    return discoveryNodeIterable;
  }

  /**
   * Copies only the two port entries, casting each to String; a non-String value would throw
   * ClassCastException.
   */
  private Map<String, String> prepareAutoDiscoveryProperties(Map<String, Comparable> properties) {
    HashMap<String, String> ht = new HashMap<>();
    ht.put("configuratorPort", (String) properties.get("configuratorPort"));
    ht.put("hazelcastPort", (String) properties.get("hazelcastPort"));
    return ht;
  }

  /**
   * Returns the collected addresses in response order. The list is empty on a non-200 status, on a
   * missing "clusterInstances" field, or on a caught I/O error.
   */
  private List<String> getClusterMembersFromApi(String clusterMemberUrl) throws IOException {
    var clusterMembers = new ArrayList<String>();

    String clusterInstancesUrl = clusterMemberUrl + SAAS_CLUSTER_INSTANCES_PATH;
    // 5000 ms applies to connecting, to waiting for the single pooled connection, and to each
    // socket read.
    RequestConfig requestConfig = RequestConfig.custom().setSocketTimeout(TIMEOUT_MILLI_SECONDS)
        .setConnectTimeout(TIMEOUT_MILLI_SECONDS)
        .setConnectionRequestTimeout(TIMEOUT_MILLI_SECONDS).build();

    var httpGet = new HttpGet(clusterInstancesUrl);
    httpGet.setConfig(requestConfig);
    httpGet.setHeader("Accept", SYSTEM_CLUSTER_INSTANCES_TYPE);
    LOGGER.info("Making call to url {} to get updated cluster members", clusterInstancesUrl);
    // The response and both readers are closed in reverse order when the block exits, even on
    // exceptions.
    try (CloseableHttpResponse httpResponse = this.httpClient.execute(httpGet);
        var isr = new InputStreamReader(httpResponse.getEntity().getContent());
        var reader = new BufferedReader(isr)) {
      // Only status 200 is parsed. Any other status is logged with its code and leaves the list
      // empty.
      if (httpResponse.getStatusLine().getStatusCode() == 200) {
        String result = reader.lines().collect(Collectors.joining(System.lineSeparator()));
        JsonNode clusterNode = JsonUtils.convertFromJson(result, JsonNode.class);

        // A body without "clusterInstances" gives an empty list; for example
        // {"clusterInstances":[{"ipaddress":"host-a"}]} yields ["host-a"].
        Optional.ofNullable(clusterNode.get(CLUSTER_INSTANCES))
            .ifPresent(clusterInstances -> clusterInstances
                .forEach(clusterInstance -> clusterMembers.add(clusterInstance.get(IP_ADDRESS_FIELDNAME).asText()))
        );
      } else {
        LOGGER.warn("Failed to fetch cluster members from API with error code {}",
            httpResponse.getStatusLine().getStatusCode());
      }
    } catch (HttpHostConnectException | SocketTimeoutException | ClientProtocolException e) {
      LOGGER.error("Failed to fetch cluster members", e);
    } catch (IOException e) {
      LOGGER.error(e.getMessage(), e);
    } finally {
      httpGet.reset(); // From here you can re-use the connection and resend it to httpClient
    }
    return clusterMembers;
  }
}
