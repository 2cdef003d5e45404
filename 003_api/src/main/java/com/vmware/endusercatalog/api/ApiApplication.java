/*
 * Boots the API service as a Spring Boot application built from the listed component packages.
 * Spring Boot's own Hazelcast, JPA and DataSource setups are switched off, so persistence and
 * cache beans come only from the scanned db and cache packages. AspectJ proxying is enabled so
 * that @Aspect components, such as TenantCustomizationsCacheAspect in the scanned api.service
 * package, wrap their target beans.
 */
package com.vmware.endusercatalog.api;

import com.vmware.endusercatalog.utils.ClArgumentsParser;

import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.hazelcast.HazelcastAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.autoconfigure.orm.jpa.HibernateJpaAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;

/**
 * Starts the API service. It scans the API's own packages and those its beans need, but not the
 * UI nor the cache engine's start.
 */
@Configuration
@ComponentScan(basePackages = {
        "com.vmware.endusercatalog.api", "com.vmware.endusercatalog.auth",
        "com.vmware.endusercatalog.cache.client", "com.vmware.endusercatalog.cache.engine.config",
        "com.vmware.endusercatalog.client", "com.vmware.endusercatalog.db", "com.vmware.endusercatalog.repositories",
        "com.vmware.endusercatalog.mdm", "com.vmware.endusercatalog.workspace", "com.vmware.endusercatalog.okta",
        "com.vmware.endusercatalog.security", "com.vmware.endusercatalog.mobileflows.service",
        "com.vmware.endusercatalog.preferences.service", "com.vmware.endusercatalog.metrics.service",
        "com.vmware.endusercatalog.logging", "com.vmware.endusercatalog.localization",
        "com.vmware.endusercatalog.toggles.config"
})
@EnableAutoConfiguration(exclude = {
        HazelcastAutoConfiguration.class,
        HibernateJpaAutoConfiguration.class,
        DataSourceAutoConfiguration.class
})
@EnableAspectJAutoProxy
public class ApiApplication {

    public static void main(String[] args) {
        // Runs before the builder starts, so whatever it derives from the "eucConfig" argument is
        // in place before the context loads.
        ClArgumentsParser.addCliConfigToParentClasspath("eucConfig", args);
        // The arguments are passed on as well, so Spring's command-line properties take effect
        // too.
        new SpringApplicationBuilder(ApiApplication.class).run(args);
    }
}
