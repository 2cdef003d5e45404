/*
 * Declares the UI main configuration: a broad component scan plus two optional properties files
 * from the classpath. The static placeholder configurer lets ${...} expressions in @Value fields,
 * such as those in WebConfig, resolve against these sources.
 */
package com.vmware.endusercatalog.ui.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.annotation.PropertySources;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;

/**
 * The bean name "uiMainConfig" keeps this class distinct from other configuration classes that may
 * share the simple name MainConfig.
 */
@Configuration("uiMainConfig")
@ComponentScan(basePackages = {
        "com.vmware.endusercatalog.localization",
        "com.vmware.endusercatalog.cache.engine.config",
        "com.vmware.endusercatalog.cache.client.config",
        "com.vmware.endusercatalog.cache.client.stats",
        "com.vmware.endusercatalog.cache.seed",
        "com.vmware.endusercatalog.persistence.engine.seed",
        "com.vmware.endusercatalog.client",
        "com.vmware.endusercatalog.mdm",
        "com.vmware.endusercatalog.workspace",
        "com.vmware.endusercatalog.okta",
        "com.vmware.endusercatalog.metrics.service",
        "com.vmware.endusercatalog.db",
        "com.vmware.endusercatalog.repositories",
        "com.vmware.endusercatalog.ui",
        "com.vmware.endusercatalog.console.web",
        "com.vmware.endusercatalog.adapters",
        "com.vmware.endusercatalog.logging"
})
@PropertySources({
        // With ignoreResourceNotFound, a missing file is skipped instead of failing startup; when
        // both files define a key, the later source, runtime-config.properties, takes precedence.
        @PropertySource(value = "classpath:euc.properties", ignoreResourceNotFound = true),
        @PropertySource(value = "classpath:runtime-config.properties", ignoreResourceNotFound = true)
})
public class MainConfig {

    // The method is static because PropertySourcesPlaceholderConfigurer is a bean factory
    // post-processor; it can then be created without instantiating this class first, so that
    // placeholders resolve before other beans get their values.
    @Bean
    public static PropertySourcesPlaceholderConfigurer properties() {
        return new PropertySourcesPlaceholderConfigurer();
    }
}
