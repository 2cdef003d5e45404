/*
 * Starts the cache service as a Spring Boot application. Command-line arguments first go to
 * ClArgumentsParser for the "eucConfig" setting, then the context is built with the startup banner
 * off. Auto-configuration leaves out Spring Security and Spring Boot's Hazelcast setup, and
 * component scanning covers only the engine config package.
 */
package com.vmware.endusercatalog.cache;

import com.vmware.endusercatalog.utils.ClArgumentsParser;

import java.io.IOException;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanRegistrationException;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;

import org.springframework.boot.Banner;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.hazelcast.HazelcastAutoConfiguration;
import org.springframework.boot.autoconfigure.security.servlet.SecurityAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableAutoConfiguration(exclude = {SecurityAutoConfiguration.class,
  HazelcastAutoConfiguration.class})
@ComponentScan(basePackages = {"com.vmware.endusercatalog.cache.engine.config"})
public class CacheApplication {

  public static void main(String[] args)
      throws IOException, MalformedObjectNameException, MBeanRegistrationException,
      InstanceAlreadyExistsException, NotCompliantMBeanException {

    // Runs before the builder so that whatever it sets up for "eucConfig" is already in place when
    // Spring loads its configuration.
    ClArgumentsParser.addCliConfigToParentClasspath("eucConfig", args);

    new SpringApplicationBuilder(CacheApplication.class)
        .bannerMode(Banner.Mode.OFF)
        .run(args);
  }

}
