/*
 * Configures Spring Security for the web application: stateless sessions, access rules for
 * service, UI and Swagger paths, CSRF protection through a cookie token repository with excluded
 * paths, CORS for two console API paths, and same-origin framing. configure builds the rule chain.
 * It draws on the private csrfTokenRepository helper and on the corsConfigurationSource bean,
 * which .cors() picks up by type. A separate bean declares a disabled filter registration named
 * springSecurityFilterChain, created only when a bean of that name exists.
 */
package com.vmware.endusercatalog.auth.config;

import com.vmware.endusercatalog.auth.config.csrf.CsrfTokenValidationExceptionHandler;
import com.vmware.endusercatalog.auth.config.csrf.EucCookieCsrfTokenRepository;

import java.util.Collections;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.web.csrf.CsrfTokenRepository;
import org.springframework.web.cors.CorsConfiguration;
import org.springframework.web.cors.CorsConfigurationSource;
import org.springframework.web.cors.UrlBasedCorsConfigurationSource;

/**
 * Spring Boot configuration for integration with Spring Security.
 */
@Configuration
@EnableWebSecurity
@Order(-1)
public class SecurityConfig extends WebSecurityConfigurerAdapter {

    /**
     * Ant-style patterns for the UI paths; configure permits only GET on them and denies POST,
     * PUT, PATCH, DELETE, TRACE and HEAD.
     */
    private static final String[] UI_URL_PATTERN = {"/ui**", "/ui", "/ui?**"};
    private static final String SWAGGER_URL_PATTERN = "/v2/api-docs";

    @Autowired
    CsrfTokenValidationExceptionHandler csrfTokenValidationExceptionHandler;

    @Override
    protected void configure(final HttpSecurity http) throws Exception {
        http.sessionManagement()
            .sessionCreationPolicy(SessionCreationPolicy.STATELESS)

            .and()
            .authorizeRequests()
            .antMatchers("/services/**").permitAll()

            .and()
            /*
             *  UI paths only allow GET:
             *
             *   GET : Allowed
             *   TRACE, HEAD, POST, PUT, PATCH, DELETE : Blocked
             */
            .authorizeRequests()
            .antMatchers(HttpMethod.POST, UI_URL_PATTERN).denyAll()
            .antMatchers(HttpMethod.PUT, UI_URL_PATTERN).denyAll()
            .antMatchers(HttpMethod.PATCH, UI_URL_PATTERN).denyAll()
            .antMatchers(HttpMethod.DELETE, UI_URL_PATTERN).denyAll()
            .antMatchers(HttpMethod.TRACE, UI_URL_PATTERN).denyAll()
            .antMatchers(HttpMethod.HEAD, UI_URL_PATTERN).denyAll()
            .antMatchers(HttpMethod.GET, UI_URL_PATTERN).permitAll()

            .antMatchers(HttpMethod.GET, SWAGGER_URL_PATTERN).permitAll()
            .and()
            .csrf()
            .ignoringAntMatchers(Stream.concat(
                            EucCookieCsrfTokenRepository.EXCLUDE_CSRF_FOR_MATCHING_PATTERN
                                    .stream().flatMap(excludedUrls -> Stream.of(excludedUrls + "/**")),
                            EucCookieCsrfTokenRepository.EXCLUDE_CSRF_FOR_SPECIFIC_URI.stream()
                                    .flatMap(Stream::of)
                    ).toArray(String[]::new))

            .csrfTokenRepository(csrfTokenRepository())

            .and()
            .exceptionHandling().accessDeniedHandler(csrfTokenValidationExceptionHandler)

            .and()
            .cors()
            .and()
            .headers().frameOptions().sameOrigin();
    }

    /**
     * Two exact console paths get CORS settings that allow any origin and GET only. The regions
     * path additionally allows the Authorization request header, while the plain console API
     * configuration allows no request headers.
     */
    @Bean
    CorsConfigurationSource corsConfigurationSource() {
        final CorsConfiguration regionsApiConfig = getCorsConfiguration();
        regionsApiConfig.setAllowedHeaders(Collections.singletonList(HttpHeaders.AUTHORIZATION));

        final UrlBasedCorsConfigurationSource source = new UrlBasedCorsConfigurationSource();

        // Region API
        source.registerCorsConfiguration("/services/console/api/regions", regionsApiConfig);
        // Console api
        source.registerCorsConfiguration("/" + "services" + "/console/api", getCorsConfiguration());
        return source;
    }

    /**
     * The registration exists only when a springSecurityFilterChain bean is present, and its name
     * matches that bean.
     */
    @Bean
    @ConditionalOnBean(name = "springSecurityFilterChain")
    public FilterRegistrationBean<?> securityFilterChainRegistration() {
        // Register the security filter chain under its default name but keep the registration disabled
        final FilterRegistrationBean<?> registrationBean = new FilterRegistrationBean();
        registrationBean.setName("springSecurityFilterChain");
        registrationBean.addUrlPatterns("/*");
        registrationBean.setEnabled(false);
        return registrationBean;
    }

    private CorsConfiguration getCorsConfiguration() {
        final CorsConfiguration configuration = new CorsConfiguration();
        // With credentials disallowed, the "*" origin is accepted, so responses carry no cookies
        // or auth headers cross-origin for these paths.
        configuration.setAllowedOrigins(Collections.singletonList("*"));
        configuration.setAllowedMethods(Collections.singletonList(HttpMethod.GET.name()));
        configuration.setAllowCredentials(Boolean.FALSE);
        return configuration;
    }

    private static CsrfTokenRepository csrfTokenRepository() {
        final EucCookieCsrfTokenRepository repository = EucCookieCsrfTokenRepository.withHttpOnlyFalse();
        // The CSRF token cookie uses this name instead of the repository default, so clients must
        // read the token from EUC_XSRF_TOKEN.
        repository.setCookieName("EUC_XSRF_TOKEN");
        return repository;
    }
}
