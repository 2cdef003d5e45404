/*
 * Keeps the per-request logging context correct in the web app and across Rx threads. At startup
 * it installs a schedulers hook in RxJava's global plugin registry, and at shutdown it resets that
 * registry. It also registers a servlet filter that runs first on the /services and /ui path
 * patterns.
 */
package com.vmware.endusercatalog.logging;

import com.vmware.endusercatalog.ui.web.util.filter.ClearLoggingContextFilter;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;

import rx.plugins.RxJavaPlugins;

/**
 * Configuration class to register hooks (Schedulers.class) and filter
 * (ClearLoggingContextFilter.class).
 *
 */

@Configuration("loggingConfig")
public class LoggingConfig {

    @SuppressFBWarnings(justification = "generated code")
    private static final Logger LOGGER = LoggerFactory.getLogger(LoggingConfig.class);

    public static final String UI = "/ui";
    public static final String SERVICES = "/services";
    public static final String WILD_CARD = "/*";
    private static final String[] CLEAR_LOGGING_CONTEXT_PATHS = {
        SERVICES + WILD_CARD,
        UI + WILD_CARD
    };

    /**
     * Register schedulers hook. Logging context is lost when work is moved to another thread
     * by an Rx scheduler, so all scheduled actions are wrapped to carry the logging context along.
     */

    @PostConstruct
    public void registerSchedulersHook() {
        // RxJava accepts a schedulers hook only once per JVM, so a second registration throws
        // IllegalStateException; this is logged so that startup does not fail.
        try {
            RxJavaPlugins.getInstance().registerSchedulersHook(new RequestContextSchedulersHook());
        } catch (IllegalStateException ex) {
            LOGGER.error("Error while registering SchedulersHook", ex);
        }
    }

    @Bean
    public FilterRegistrationBean<ClearLoggingContextFilter> mdcClearingFilterRegistration() {
        FilterRegistrationBean<ClearLoggingContextFilter> registration = new FilterRegistrationBean<>();
        registration.setFilter(new ClearLoggingContextFilter());
        // Highest precedence places this filter ahead of every other registered filter in the
        // chain.
        registration.setOrder(Ordered.HIGHEST_PRECEDENCE);
        registration.addUrlPatterns(CLEAR_LOGGING_CONTEXT_PATHS);
        registration.setName("mdcClearingFilter");
        return registration;
    }

    @PreDestroy
    public void destroySchedulersHook() {
        // Reset clears every RxJava plugin, not only this hook.
        RxJavaPlugins.getInstance().reset();
    }
}
