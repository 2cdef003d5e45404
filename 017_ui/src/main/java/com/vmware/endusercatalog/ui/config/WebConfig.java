/*
 * Sets up Spring MVC for the UI pages: FreeMarker template lookup, cached static resources, a
 * plain view resolver, and an ordered interceptor chain on the UI URLs. Each request to those URLs
 * passes through logging, request and auth-context setup, tenant adapter loading, adapter-type and
 * authentication checks, and then a second round of tenant adapter and logging interceptors. The
 * MDM and Workspace authentication services are placed in one map that is shared by two of the
 * interceptors. Under the "mockOutbound" profile, an extra servlet filter wraps requests early in
 * the filter chain.
 */
package com.vmware.endusercatalog.ui.config;

import com.vmware.endusercatalog.auth.AuthenticationService;
import com.vmware.endusercatalog.auth.EucAuthenticationService;
import com.vmware.endusercatalog.auth.interceptor.AuthAdapterTypePopulationInterceptor;
import com.vmware.endusercatalog.auth.interceptor.AuthContextPopulationInterceptor;
import com.vmware.endusercatalog.auth.interceptor.AuthTypeBasedTenantAdaptersInterceptor;
import com.vmware.endusercatalog.auth.interceptor.UIPopulateUserContextInterceptor;
import com.vmware.endusercatalog.cache.client.CacheEngineClient;
import com.vmware.endusercatalog.console.web.ConsoleController;
import com.vmware.endusercatalog.domain.AdapterType;
import com.vmware.endusercatalog.logging.LoggingInterceptor;
import com.vmware.endusercatalog.repositories.CatalogRepository;
import com.vmware.endusercatalog.toggles.TogglesService;
import com.vmware.endusercatalog.ui.web.UIController;
import com.vmware.endusercatalog.ui.web.interceptors.AuthenticationInterceptor;
import com.vmware.endusercatalog.ui.web.interceptors.UiRequestInterceptor;
import com.vmware.endusercatalog.ui.web.interceptors.UiTenantAdaptersInterceptor;
import com.vmware.endusercatalog.ui.web.util.filter.InjectUserAgentRequestWrapperFilter;

import freemarker.cache.ClassTemplateLoader;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.core.Ordered;
import org.springframework.http.CacheControl;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.ViewResolverRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import org.springframework.web.servlet.resource.EncodedResourceResolver;
import org.springframework.web.servlet.resource.PathResourceResolver;
import org.springframework.web.servlet.resource.ResourceUrlEncodingFilter;
import org.springframework.web.servlet.view.InternalResourceViewResolver;
import org.springframework.web.servlet.view.freemarker.FreeMarkerConfigurer;

@Configuration("uiWebConfig")
@EnableWebMvc
public class WebConfig implements WebMvcConfigurer {
    private static final String FTL_TEMPLATES_PATH = "/templates/";

    private static final String[] UI_URLS = {
            "/ui",
            "/logout",
            "/ui/oauth/verify"
    };

    private static final String[] ALLOWED_STATIC_FILE_EXTENSIONS = {
            "js", "css", "json", "png", "svg",
            "ico", "gif", "jpeg", "mp4", "ttf", "woff", "woff2", "eot"
    };

    private static final String[] ALLOWED_STATIC_FILE_PATH_PATTERNS = Arrays.stream(ALLOWED_STATIC_FILE_EXTENSIONS)
            .map(extension -> "/**/*." + extension)
            .toArray(String[]::new);
    @Autowired
    private CacheEngineClient cacheEngineClient;

    @Autowired
    private CatalogRepository catalogRepository;

    @Autowired
    @Qualifier("mdmAuthService")
    private AuthenticationService mdmAuthenticationService;

    @Autowired
    @Qualifier("wsAuthService")
    private AuthenticationService workspaceAuthenticationService;

    @Autowired
    private EucAuthenticationService eucAuthenticationService;

    /**
     * Besides its use in AuthenticationInterceptor, the value is in seconds.
     */
    @Value("${euc.cookie.maxAge:28800}") // 8 hrs
    private int cookieMaxAge;

    @Value("${euc.dev.mode:false}")
    private boolean devMode;

    /**
     * When euc.urlScheme is unset, SpEL supplies the UrlUtils.SCHEME_FROM_REQUEST constant; the
     * same holds for the port below. Both values go to UiRequestInterceptor and
     * AuthenticationInterceptor.
     */
    @Value("${euc.urlScheme:#{T(com.vmware.endusercatalog.utils.UrlUtils).SCHEME_FROM_REQUEST}}")
    private String urlScheme;

    @Value("${euc.urlPort:#{T(com.vmware.endusercatalog.utils.UrlUtils).PORT_FROM_REQUEST}}")
    private Integer urlPort;

    /**
     * In seconds; the default 31536000 is 365 days.
     */
    @Value("${euc.static.resource.cache.expiration:31536000}")
    private Integer staticResourceCacheExpiration;

    @Autowired
    private TogglesService togglesService;

    /**
     * This filter rewrites resource URLs produced through the response so that they go through the
     * resource chain configured in addResourceHandlers.
     */
    @Bean
    public ResourceUrlEncodingFilter resourceUrlEncodingFilter() {
        return new ResourceUrlEncodingFilter();
    }

    @Bean
    public FreeMarkerConfigurer createFreeMarkerFactory() {
        FreeMarkerConfigurer freeMarkerFactoryBean = new FreeMarkerConfigurer();
        // Templates are looked for first under the classpath root.
        freeMarkerFactoryBean.setTemplateLoaderPaths(
                "classpath:/./"
        );

        // Post loaders are tried only when the main path finds no template. Both use the absolute
        // "/templates/" prefix, each resolved through its own controller's class.
        freeMarkerFactoryBean.setPostTemplateLoaders(
                new ClassTemplateLoader(UIController.class, FTL_TEMPLATES_PATH),
                new ClassTemplateLoader(ConsoleController.class, FTL_TEMPLATES_PATH)
        );

        freeMarkerFactoryBean.setDefaultEncoding(StandardCharsets.UTF_8.name());

        return freeMarkerFactoryBean;
    }

    @Override
    public void addResourceHandlers(ResourceHandlerRegistry registry) {
        // With the default, the header is "max-age=31536000, s-maxage=31536000, no-transform,
        // public", which allows both browsers and shared caches to store the file.
        var cacheControl = CacheControl.maxAge(staticResourceCacheExpiration, TimeUnit.SECONDS).
                sMaxAge(staticResourceCacheExpiration, TimeUnit.SECONDS).
                noTransform().
                cachePublic();

        // Only the extension patterns are served as static files. Locations are searched in the
        // order added: web root, classpath root, then the two "public" folders.
        // resourceChain(true) caches the resolutions. EncodedResourceResolver must come before
        // PathResourceResolver, because it serves a precompressed variant when the client accepts
        // one and otherwise defers to the path resolver.
        registry
                .addResourceHandler(ALLOWED_STATIC_FILE_PATH_PATTERNS)
                .addResourceLocations("/", "classpath:/")
                .addResourceLocations("/public/", "classpath:/public/")
                .setCacheControl(cacheControl)
                .resourceChain(true)
                .addResolver(new EncodedResourceResolver())
                .addResolver(new PathResourceResolver())
        ;
    }

    @Override
    public void configureViewResolvers(final ViewResolverRegistry registry) {
        // No prefix or suffix is set, so view names are forwarded exactly as given.
        registry.viewResolver(new InternalResourceViewResolver());
    }

    /**
     * Spring calls preHandle in registration order and the after-methods in reverse, and a false
     * from preHandle stops the rest, so the order below matters. Patterns in UI_URLS match those
     * exact paths; "/ui" alone excludes "/logout" and "/ui/oauth/verify".
     */
    @Override
    public void addInterceptors(final InterceptorRegistry registry) {

        // Two LoggingInterceptor instances, this one and the one at the end, wrap the whole chain.
        registry.addInterceptor(new LoggingInterceptor())
                .addPathPatterns(UI_URLS);

        registry.addInterceptor(new UiRequestInterceptor(urlScheme, urlPort))
                .addPathPatterns(UI_URLS);

        // populate authentication type to the 'HttpServletRequest' request object.
        registry.addInterceptor(new AuthContextPopulationInterceptor(devMode))
                .addPathPatterns(UI_URLS);

        // populate the user context by doing introspect based on the JWT token received in the cookie.
        registry.addInterceptor(new UIPopulateUserContextInterceptor(cacheEngineClient))
                .addPathPatterns("/ui");

        // we would need this to set some model attributes to be used in the UI pages.
        // We would want to call this interceptor once even if the authentication has to happen and redirect to the
        // same page again. (so that we would already have the data we would require to populate the FTL)
        registry.addInterceptor(new UiTenantAdaptersInterceptor(catalogRepository))
                .addPathPatterns(UI_URLS);

        // The same map instance is handed to both AuthAdapterTypePopulationInterceptor and
        // AuthenticationInterceptor.
        Map<AdapterType, AuthenticationService> authServices = getAuthServices();

        registry.addInterceptor(new AuthAdapterTypePopulationInterceptor(authServices, togglesService))
                .addPathPatterns(UI_URLS);

        registry.addInterceptor(new AuthTypeBasedTenantAdaptersInterceptor(togglesService))
                .addPathPatterns(UI_URLS);

        // This one runs only on "/ui", after the adapter-type interceptors have run, and it gets
        // the cookie lifetime, dev mode flag and URL overrides.
        registry.addInterceptor(new AuthenticationInterceptor(authServices, eucAuthenticationService,
                cookieMaxAge, devMode, urlScheme, urlPort))
                .addPathPatterns("/ui");

        // New instances of the tenant adapter interceptors run again after authentication on the
        // same URLs.
        registry.addInterceptor(new UiTenantAdaptersInterceptor(catalogRepository))
                .addPathPatterns(UI_URLS);

        registry.addInterceptor(new AuthTypeBasedTenantAdaptersInterceptor(togglesService))
            .addPathPatterns(UI_URLS);

        registry.addInterceptor(new LoggingInterceptor())
                .addPathPatterns(UI_URLS);

    }


    /**
     * Map to keep the list of {@link AuthenticationService} based on the {@link AdapterType}. That is, the adapter type
     * will have a mapped service
     */
    private Map<AdapterType, AuthenticationService> getAuthServices() {
        // Only MDM and WORKSPACE get entries; since EnumMap.get returns null for an absent key,
        // any other AdapterType looks up to null.
        EnumMap<AdapterType, AuthenticationService> authServices = new EnumMap<>(AdapterType.class);
        authServices.put(AdapterType.MDM, this.mdmAuthenticationService);
        authServices.put(AdapterType.WORKSPACE, this.workspaceAuthenticationService);
        return authServices;
    }

    /**
     * Registers a filter, under the "mockOutbound" profile, that wraps the request object to include the user agent.
     */
    @Bean
    @Profile("mockOutbound")
    public FilterRegistrationBean<InjectUserAgentRequestWrapperFilter> stubRequesWrapperFilterRegistration() {
        FilterRegistrationBean<InjectUserAgentRequestWrapperFilter> registration = new FilterRegistrationBean<>();
        registration.setFilter(new InjectUserAgentRequestWrapperFilter());
        // HIGHEST_PRECEDENCE + 1 is Integer.MIN_VALUE + 1, so this filter runs just after any
        // filter registered at the highest precedence.
        registration.setOrder(Ordered.HIGHEST_PRECEDENCE + 1);
        registration.addUrlPatterns("/ui/*");
        registration.addUrlPatterns("/services/*");
        registration.setName("injectUserAgentRequestWrapperFilter");
        return registration;
    }
}
