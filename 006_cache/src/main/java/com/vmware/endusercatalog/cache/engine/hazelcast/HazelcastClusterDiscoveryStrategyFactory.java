/*
 * Creates the discovery strategy Hazelcast uses and hands it the two ports and its own HTTPS
 * client. Spring fills the port fields from configuration, and newDiscoveryStrategy writes them as
 * Strings into Hazelcast's property map. It then builds a one-connection pooled client whose TLS
 * setup accepts "localhost" as a host name. No configuration properties are declared to Hazelcast.
 */
package com.vmware.endusercatalog.cache.engine.hazelcast;

import com.hazelcast.config.properties.PropertyDefinition;
import com.hazelcast.logging.ILogger;
import com.hazelcast.spi.discovery.DiscoveryNode;
import com.hazelcast.spi.discovery.DiscoveryStrategy;
import com.hazelcast.spi.discovery.DiscoveryStrategyFactory;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.ssl.SSLContextBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;

public class HazelcastClusterDiscoveryStrategyFactory implements DiscoveryStrategyFactory {

  @SuppressFBWarnings(justification = "generated code")
  private static final Logger LOGGER = LoggerFactory
      .getLogger(HazelcastClusterDiscoveryStrategyFactory.class);
  /**
   * Kept as a String because it is only concatenated into the URL; defaults to 443.
   */
  @Value("${configurator.port:443}")
  private String configuratorPort;
  /**
   * Stored as a String below, because the strategy casts each property it reads to String.
   */
  @Value("${hazelcast.port:5701}")
  private int hazelcastPort;

  @Override
  public Class<? extends DiscoveryStrategy> getDiscoveryStrategyType() {
    return HazelcastClusterDiscoveryStrategy.class;
  }

  @Override
  public DiscoveryStrategy newDiscoveryStrategy(DiscoveryNode discoveryNode, ILogger logger,
      Map<String, Comparable> properties) {
    // Writes into the map Hazelcast passes in; this map is how the ports reach the strategy, on
    // every call.
    properties.put("configuratorPort", configuratorPort);
    properties.put("hazelcastPort", String.valueOf(hazelcastPort));

    PoolingHttpClientConnectionManager poolingHttpClientConnectionManager;
    try {
      // A host named localhost, in any letter case, passes without checking the certificate's
      // names. Every other host goes through DefaultHostnameVerifier.
      HostnameVerifier localhostTolerantHostNameVerifier = ((host, sslSession) -> "localhost"
          .equalsIgnoreCase(host) || new DefaultHostnameVerifier().verify(host, sslSession));
      // Built with no custom key or trust material, so certificate trust follows SSLContextBuilder
      // defaults.
      SSLContext sslContext = new SSLContextBuilder().build();
      SSLConnectionSocketFactory sslConnectionSocketFactory =
          new SSLConnectionSocketFactory(sslContext, localhostTolerantHostNameVerifier);
      Registry<ConnectionSocketFactory> registry = RegistryBuilder
          .<ConnectionSocketFactory>create()
          .register("http", new PlainConnectionSocketFactory())
          .register("https", sslConnectionSocketFactory)
          .build();
      poolingHttpClientConnectionManager = new PoolingHttpClientConnectionManager(registry);
    } catch (NoSuchAlgorithmException | KeyManagementException e) {
      LOGGER.error(e.getMessage(), e);
      poolingHttpClientConnectionManager = new PoolingHttpClientConnectionManager();
    }

    // With both limits at 1, this client uses one connection at a time. A concurrent second
    // request waits up to the strategy's 5-second connection-request timeout.
    poolingHttpClientConnectionManager.setDefaultMaxPerRoute(1);
    poolingHttpClientConnectionManager.setMaxTotal(1);

    CloseableHttpClient httpClient = HttpClients.custom()
        .setConnectionManager(poolingHttpClientConnectionManager)
        .build();

    return new HazelcastClusterDiscoveryStrategy(discoveryNode, logger, properties, httpClient);
  }

  /**
   * Empty, so Hazelcast checks no declared properties; the ports come from Spring instead.
   */
  @Override
  public Collection<PropertyDefinition> getConfigurationProperties() {
    return Collections.emptyList();
  }
}
