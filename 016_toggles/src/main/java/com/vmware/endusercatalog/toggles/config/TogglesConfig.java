package com.vmware.endusercatalog.toggles.config;

import com.vmware.endusercatalog.db.PersistenceEngine;
import com.vmware.endusercatalog.toggles.TogglesService;
import com.vmware.endusercatalog.toggles.TogglesServiceImpl;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Creates the feature toggles service. On creation it synchronizes the system toggles with the
 * toggles file on the classpath.
 */
@Configuration
public class TogglesConfig {

    private static final String TOGGLES_CONFIG_FILE = "feature-toggles.json";

    @Bean
    public TogglesService togglesService(@Qualifier("persistenceEngine") PersistenceEngine persistenceEngine,
            @Value("${read.only.service:false}") boolean readOnly) {
        return new TogglesServiceImpl(persistenceEngine, TOGGLES_CONFIG_FILE, readOnly);
    }
}
