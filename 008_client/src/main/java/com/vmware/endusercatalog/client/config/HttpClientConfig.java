/*
 * Builds the outbound REST client beans when the realOutbound profile is active, registering four
 * named RestHttpClient beans that each get the same two injected pool settings.
 */
package com.vmware.endusercatalog.client.config;

import com.vmware.endusercatalog.client.RestHttpClient;
import com.vmware.endusercatalog.client.RestHttpClientImpl;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

/**
 * Without this profile active, none of the four client beans below is defined by this class.
 */
@Profile("realOutbound")
@Configuration
public class HttpClientConfig {

  /**
   * Falls back to 20 when the property is unset.
   */
  @Value("${euc.http.total.pool.size:20}")
  private int maxHttpPoolSize;

  /**
   * Falls back to 4 when the property is unset.
   */
  @Value("${euc.http.route.pool.size:4}")
  private int maxHttpPoolSizePerRoute;

    /*
        Bean name: restHttpClient
     */

  @Bean(name ="restHttpClient")
  public RestHttpClient createRestHttpClient(){
    // Each bean method constructs its own RestHttpClientImpl, and Optional.of means both settings
    // are always present.
    return new RestHttpClientImpl(Optional.of(maxHttpPoolSize), Optional.of(maxHttpPoolSizePerRoute));
  }

  /*
        Bean name: mdmRestHttpClient
     */

  @Bean(name ="mdmRestHttpClient")
  public RestHttpClient createMdmRestHttpClient(){
      return new RestHttpClientImpl(Optional.of(maxHttpPoolSize), Optional.of(maxHttpPoolSizePerRoute));
  }

  /*
      Bean name: workspaceRestHttpClient
   */

  @Bean(name ="workspaceRestHttpClient")
  public RestHttpClient createWorkspaceRestHttpClient(){
    return new RestHttpClientImpl(Optional.of(maxHttpPoolSize), Optional.of(maxHttpPoolSizePerRoute));
  }

  /*
      Bean name: oktaRestHttpClient
   */

  @Bean(name ="oktaRestHttpClient")
  public RestHttpClient createOktaRestHttpClient(){
    // Uses the same two values as the other beans, so changing either property affects all four
    // clients.
    return new RestHttpClientImpl(Optional.of(maxHttpPoolSize), Optional.of(maxHttpPoolSizePerRoute));
  }

}
