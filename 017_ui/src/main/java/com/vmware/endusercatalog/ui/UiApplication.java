/*
 * Starts the combined UI and console web application as one Spring Boot context. main first passes
 * the raw command-line arguments through two ClArgumentsParser helpers and then starts Spring with
 * the adjusted array. Beans come only from the packages listed in the component scan, and the
 * Hazelcast, JPA and DataSource auto-configurations are switched off.
 */
package com.vmware.endusercatalog.ui;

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
 * Because Hazelcast, Hibernate JPA and DataSource auto-configuration are excluded, Spring Boot
 * will not build those beans from the classpath on its own; any that are needed must come from the
 * scanned packages.
 */
@Configuration
@ComponentScan(
        basePackages = {
                // UI
                "com.vmware.endusercatalog.localization", "com.vmware.endusercatalog.auth",
                "com.vmware.endusercatalog.cache.engine.config", "com.vmware.endusercatalog.cache.client.config",
                "com.vmware.endusercatalog.cache.client.stats", "com.vmware.endusercatalog.cache.seed",
                "com.vmware.endusercatalog.persistence.engine.seed",
                "com.vmware.endusercatalog.adapters",
                "com.vmware.endusercatalog.mdm", "com.vmware.endusercatalog.workspace",
                "com.vmware.endusercatalog.okta",
                "com.vmware.endusercatalog.db",
                "com.vmware.endusercatalog.repositories", "com.vmware.endusercatalog.toggles.config",
                "com.vmware.endusercatalog.ui",
                "com.vmware.endusercatalog.adapters",
                // Console
                "com.vmware.endusercatalog.console.web",
                "com.vmware.endusercatalog.security",
                // Cache
                "com.vmware.endusercatalog.cache.client"
        }
)
@EnableAutoConfiguration(exclude = {
        HazelcastAutoConfiguration.class,
        HibernateJpaAutoConfiguration.class,
        DataSourceAutoConfiguration.class
})
@EnableAspectJAutoProxy
public class UiApplication {

    public static void main(String[] args) {
        // Later steps use newArgs rather than args, so whatever this helper returns is what Spring
        // actually receives.
        String[] newArgs = ClArgumentsParser.addDisableCheckForFreeMarkerTemplateLocation(args);
        // The return value is not used here, so only the call's own effect matters; it runs before
        // the builder so that it happens before the context starts.
        ClArgumentsParser.addCliConfigToParentClasspath("eucConfig", newArgs);
        // UiApplication is the only primary source, so the scan and exclusions above decide the
        // context's contents.
        new SpringApplicationBuilder(UiApplication.class)
                .run(newArgs);
    }
}
