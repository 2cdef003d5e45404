/*
 * Sends synchronous HTTP requests described by HttpRequestData through Spring RestTemplate.
 * Failures become status-only responses, parsed error bodies or UnMappedRestClientException. Two
 * templates are held: one backed by a pooled Apache HttpClient whose request factory init may
 * replace, and one backed by HttpURLConnection that never follows redirects. The constructor
 * builds the connection manager that init later reads. All three public request methods funnel
 * into executeSync, which picks a template by the redirect flag and maps client, server and I/O
 * errors.
 */
package com.vmware.endusercatalog.client;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.vmware.endusercatalog.utils.JsonUtils;
import com.vmware.endusercatalog.utils.SerializerException;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Optional;

import javax.annotation.PostConstruct;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.ssl.SSLContextBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ClassPathResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class RestHttpClientImpl implements RestHttpClient {

  @SuppressFBWarnings(justification = "generated code")
  private static final Logger LOGGER = LoggerFactory.getLogger(RestHttpClientImpl.class);

  /**
   * Used whenever redirects are not disabled; init swaps its request factory.
   */
  private final RestTemplate syncRestTemplate;

  /**
   * Shares neither the pool, the client keystore nor the trust-all setting.
   */
  private final RestTemplate syncRestTemplateWithRedirectsDisabled;

  /**
   * All three timeouts below resolve to 120000 ms. This is a compile-time constant, so the static
   * initializers that read it through getDefaultTimeoutValue see the value regardless of
   * declaration order.
   */
  protected static final int DEFAULT_TIMEOUT_TIME_MILLIS = 120 * 1000; /* 120 secs */

  /**
   * Maximum wait to lease a connection from the pool.
   */
  protected static final int CONNECTION_REQUEST_TIMEOUT_MILLIS = getDefaultTimeoutValue();

  public static final int CONNECT_TIMEOUT_MILLIS = getDefaultTimeoutValue();

  protected static final int SOCKET_TIMEOUT_MILLIS = getDefaultTimeoutValue();

  private final PoolingHttpClientConnectionManager poolingHttpClientConnectionManager;

  /**
   * Read from configuration after construction, defaulting to false.
   */
  @Value("${euc.trust.all.ssl.certs:false}")
  public boolean trustAllCerts;

  public RestHttpClientImpl() {
    this(Optional.empty(), Optional.empty());
  }

  public RestHttpClientImpl(
      final Optional<Integer> maxHttpPoolSize, final Optional<Integer> maxHttpPoolSizePerRoute) {
    this(null, null, maxHttpPoolSize, maxHttpPoolSizePerRoute);
  }

  public RestHttpClientImpl(
      final String clientKeyStore,
      final String keyStorePassword,
      final Optional<Integer> maxHttpPoolSize,
      final Optional<Integer> maxHttpPoolSizePerRoute) {

    // Both stay null unless a keystore path and its password are both given. A non-null factory
    // decides which manager constructor and builder setting apply.
    SSLConnectionSocketFactory sslConnectionSocketFactory = null;
    Registry<ConnectionSocketFactory> socketFactoryRegistry = null;
    if (clientKeyStore != null && keyStorePassword != null) {
      sslConnectionSocketFactory =
          createSslConnectionSocketFactory(clientKeyStore, keyStorePassword);

      socketFactoryRegistry =
          RegistryBuilder.<ConnectionSocketFactory>create()
              .register("https", sslConnectionSocketFactory)
              .build();
    }

    poolingHttpClientConnectionManager =
        sslConnectionSocketFactory == null
            ? new PoolingHttpClientConnectionManager()
            : new PoolingHttpClientConnectionManager(socketFactoryRegistry);
    // Empty optionals keep the manager's own defaults; for example Optional.of(50) and
    // Optional.of(10) allow 50 connections in total and 10 per route.
    maxHttpPoolSize.ifPresent(poolingHttpClientConnectionManager::setMaxTotal);
    maxHttpPoolSizePerRoute.ifPresent(poolingHttpClientConnectionManager::setDefaultMaxPerRoute);

    final HttpClientBuilder httpClientBuilder =
        prepareHttpClient().setConnectionManager(poolingHttpClientConnectionManager);

    if (sslConnectionSocketFactory != null) {
      httpClientBuilder.setSSLSocketFactory(sslConnectionSocketFactory);
    }

    final CloseableHttpClient httpClient = httpClientBuilder.build();
    syncRestTemplate = new RestTemplate(new HttpComponentsClientHttpRequestFactory(httpClient));
    // Uses plain JDK connections with the timeouts set in the nested factory.
    syncRestTemplateWithRedirectsDisabled =
        new RestTemplate(new SimpleClientHttpRequestFactoryWithRedirectsDisabled());
  }

  @VisibleForTesting
  public PoolingHttpClientConnectionManager getPoolingHttpClientConnectionManager() {
    return poolingHttpClientConnectionManager;
  }

  private SSLConnectionSocketFactory createSslConnectionSocketFactory(
      final String clientKeyStore, final String keyStorePassword) {

    // clientKeyStore is a classpath resource path; try-with-resources closes the stream once the
    // store is loaded.
    try (final InputStream keyStoreStream =
        new ClassPathResource(clientKeyStore).getInputStream()) {
      // The same password opens the JKS store and its private keys.
      final KeyStore clientIdKeyStore = KeyStore.getInstance("JKS");
      clientIdKeyStore.load(keyStoreStream, keyStorePassword.toCharArray());

      // Only key material is loaded, so the client presents its certificate while server trust
      // uses the platform default. Host names are still checked by the default verifier.
      final SSLContext context =
          new SSLContextBuilder()
              .loadKeyMaterial(clientIdKeyStore, keyStorePassword.toCharArray())
              .setSecureRandom(SecureRandom.getInstance("SHA1PRNG"))
              .useProtocol("TLS")
              .build();

      return new SSLConnectionSocketFactory(
              context, SSLConnectionSocketFactory.getDefaultHostnameVerifier());
    } catch (IOException
        | KeyStoreException
        | NoSuchAlgorithmException
        | CertificateException
        | UnrecoverableKeyException
        | KeyManagementException e) {
      // Any checked failure reading the store or building the context aborts construction with
      // this unchecked exception.
      throw new RestHttpClientInitializationException(e);
    }
  }

  /**
   * Retries are disabled so a failed request is reported once; useSystemProperties lets JVM proxy
   * and TLS properties apply.
   */
  private HttpClientBuilder prepareHttpClient() {
    return HttpClientBuilder.create()
        .disableAutomaticRetries()
        .useSystemProperties()
        .setDefaultRequestConfig(requestConfig());
  }

  /**
   * Runs after field injection, which is why the trustAllCerts choice is made here rather than in
   * the constructor.
   */
  @PostConstruct
  public void init() {
    if (trustAllCerts) {

      SSLContext sslContext;
      try {
        // Accepts certificate chains of length one in addition to those the default trust store
        // accepts.
        sslContext =
            SSLContextBuilder.create().loadTrustMaterial(new TrustSelfSignedStrategy()).build();
      } catch (NoSuchAlgorithmException | KeyManagementException | KeyStoreException e) {
        throw new UnMappedRestClientException(e);
      }

      // Accepts any host name in the server certificate.
      final HostnameVerifier allowAllHosts = new NoopHostnameVerifier();
      final SSLConnectionSocketFactory connectionFactory =
          new SSLConnectionSocketFactory(sslContext, allowAllHosts);

      // Builds a client with its own pool sized from the manager's limits and the same timeouts.
      // Nothing else from the constructor's setup is copied.
      syncRestTemplate.setRequestFactory(
          new HttpComponentsClientHttpRequestFactory(
              HttpClients.custom()
                  .setSSLSocketFactory(connectionFactory)
                  .setDefaultRequestConfig(requestConfig())
                  .setMaxConnTotal(poolingHttpClientConnectionManager.getMaxTotal())
                  .setMaxConnPerRoute(poolingHttpClientConnectionManager.getDefaultMaxPerRoute())
                  .build()));
    } else {
      // Rebuilds the pooled client on the same connection manager, so its limits and any keystore
      // registry still apply.
      syncRestTemplate.setRequestFactory(
          new HttpComponentsClientHttpRequestFactory(
              prepareHttpClient().setConnectionManager(poolingHttpClientConnectionManager).build()));
    }
  }

  @Override
  public <T> ResponseEntity<T> executeRequestSync(
      final HttpRequestData requestData, final Class<T> responseType) {
    return executeRequestSync(requestData, responseType, false);
  }

  @Override
  public <T> ResponseEntity<T> executeRequestSync(
      final HttpRequestData requestData,
      final Class<T> responseType,
      final boolean disableRedirect) {
    // Error bodies are always discarded on this path.
    return executeSync(requestData, responseType, false, disableRedirect);
  }

  @Override
  public <T> ResponseEntity<T> executeRequestSyncAndGetErrorBody(
      final HttpRequestData requestData, final Class<T> responseType) {
    // responseType also types the error body, so a 2xx body and a 4xx/5xx body are read into the
    // same class.
    return executeSync(requestData, responseType, true, false);
  }

  private <T> ResponseEntity<T> executeSync(
      final HttpRequestData requestData,
      final Class<T> responseType,
      final boolean returnErrorBody,
      final boolean disableRedirect) {
    Preconditions.checkArgument(requestData != null, "Request data can't be null");
    Preconditions.checkArgument(responseType != null, "Response type can't be null");

    final RestTemplate restTemplate =
        disableRedirect ? syncRestTemplateWithRedirectsDisabled : syncRestTemplate;

    try {
      return restTemplate.exchange(
          requestData.getUri(),
          requestData.getHttpMethod(),
          getEntity(requestData),
          responseType);
    } catch (HttpClientErrorException | HttpServerErrorException e) {
      // Only 4xx and 5xx statuses reach here; the exception itself fills the first placeholder.
      LOGGER.error(
          "Resulted in error code {} for URI {} with message {}",
          e,
          requestData.getUri(),
          e.getResponseBodyAsString());
      if (returnErrorBody) {
        return parseErrorResponseBody(e, responseType);
      } else {
        // Carries the status only, for example 404 with getBody() returning null.
        return new ResponseEntity<>(e.getStatusCode());
      }
    } catch (ResourceAccessException accessError) {
      // I/O failures such as timeouts or refused connections arrive here; the cause's message is
      // logged when present, as it is usually more specific.
      final Throwable cause = accessError.getCause();
      final String requestUri = requestData.getUri().toString();
      if (cause == null) {
        LOGGER.error("Access exception for {}: {}", requestUri, accessError.getMessage());
      } else {
        LOGGER.error("Access exception for {}: {}", requestUri, cause.getMessage());
      }
      // The exception, URI, method and 418 become message arguments; the exception class maps to
      // 502 for a web caller.
      throw new UnMappedRestClientException(
          accessError,
          requestUri,
          requestData.getHttpMethod(),
          HttpStatus.I_AM_A_TEAPOT.value());
    } catch (final RestClientException unmappedHttpCodeErrors) {
      throw new UnMappedRestClientException(
          unmappedHttpCodeErrors,
          requestData.getUri().toString(),
          requestData.getHttpMethod(),
          HttpStatus.I_AM_A_TEAPOT.value());
    }
  }

  private <T> ResponseEntity<T> parseErrorResponseBody(
      final HttpStatusCodeException httpError, final Class<T> responseType) {
    // the error body may be missing or not parseable; fall back to the status code only
    try {
      final T errorResponseBody =
          JsonUtils.convertFromJson(httpError.getResponseBodyAsString(), responseType);
      return new ResponseEntity<>(errorResponseBody, httpError.getStatusCode());
    } catch (final SerializerException serialEx) {
      return new ResponseEntity<>(httpError.getStatusCode());
    }
  }

  /**
   * toByteArray copies the bytes buffered so far. Without a body, an entity with a null body still
   * carries the headers.
   */
  private HttpEntity<byte[]> getEntity(final HttpRequestData requestData) {
    return requestData
        .getEntity()
        .map(entity -> new HttpEntity<>(entity.toByteArray(), requestData.getHeaders()))
        .orElseGet(() -> new HttpEntity<>(null, requestData.getHeaders()));
  }

  /**
   * Each call returns a new config with the same three timeouts.
   */
  protected RequestConfig requestConfig() {
    return RequestConfig.custom()
        .setConnectionRequestTimeout(CONNECTION_REQUEST_TIMEOUT_MILLIS)
        .setConnectTimeout(CONNECT_TIMEOUT_MILLIS)
        .setSocketTimeout(SOCKET_TIMEOUT_MILLIS)
        .build();
  }

  private static int getDefaultTimeoutValue() {
    return DEFAULT_TIMEOUT_TIME_MILLIS;
  }

  /**
   * Gives redirect-disabled calls the same connect and read timeouts as the pooled client.
   */
  static class SimpleClientHttpRequestFactoryWithRedirectsDisabled
      extends SimpleClientHttpRequestFactory {
    @Override
    protected void prepareConnection(HttpURLConnection connection, String httpMethod)
        throws IOException {
      // Set before the super call so the parent applies them to this connection.
      setConnectTimeout(RestHttpClientImpl.CONNECT_TIMEOUT_MILLIS);
      setReadTimeout(RestHttpClientImpl.SOCKET_TIMEOUT_MILLIS);
      super.prepareConnection(connection, httpMethod);

      // Must come after the super call, which sets the redirect flag itself, to true for GET; this
      // line turns redirects off for every method.
      connection.setInstanceFollowRedirects(false);
    }
  }
}
