/*
 * Configures the web layer of the catalog API: the MVC interceptor chain for the /services paths,
 * an ETag filter for a fixed set of read endpoints, a single-cache manager, the event-handler map,
 * and the only JSON message converter, built on the HAL object mapper. Injected services and
 * property values flow from the fields into the interceptor constructors in addInterceptors. The
 * ETag patterns and the Jackson mixins are fixed here rather than read from properties.
 * customConverters reuses the HAL beans that @EnableHypermediaSupport registers, so it changes the
 * mapper they share.
 */
package com.vmware.endusercatalog.api.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.vmware.endusercatalog.api.HalHandlerInstantiator;
import com.vmware.endusercatalog.api.HalLinkListMixin;
import com.vmware.endusercatalog.api.HalMultipleLinkRels;
import com.vmware.endusercatalog.api.web.EventHandler;
import com.vmware.endusercatalog.api.web.console.AdminContextHelper;
import com.vmware.endusercatalog.api.web.interceptor.AdminConsoleTenantApiInterceptor;
import com.vmware.endusercatalog.api.web.interceptor.ApiAdminConsoleInterceptor;
import com.vmware.endusercatalog.api.web.interceptor.ApiRequestInterceptor;
import com.vmware.endusercatalog.api.web.interceptor.ApiTenantAdaptersInterceptor;
import com.vmware.endusercatalog.api.web.interceptor.ApiTenantConfigAuthInterceptor;
import com.vmware.endusercatalog.api.web.interceptor.PopulateUserContextInterceptor;
import com.vmware.endusercatalog.api.web.interceptor.SuiteTokenValidatorInterceptor;
import com.vmware.endusercatalog.auth.AuthenticationService;
import com.vmware.endusercatalog.auth.interceptor.AuthAdapterTypePopulationInterceptor;
import com.vmware.endusercatalog.auth.interceptor.AuthContextPopulationInterceptor;
import com.vmware.endusercatalog.auth.interceptor.AuthTypeBasedTenantAdaptersInterceptor;
import com.vmware.endusercatalog.cache.client.CacheEngineClient;
import com.vmware.endusercatalog.domain.AdapterType;
import com.vmware.endusercatalog.domain.EventType;
import com.vmware.endusercatalog.logging.LoggingInterceptor;
import com.vmware.endusercatalog.repositories.CatalogRepository;
import com.vmware.endusercatalog.toggles.TogglesService;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.DispatcherType;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.http.HttpMessageConverters;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.cache.caffeine.CaffeineCache;
import org.springframework.cache.support.SimpleCacheManager;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.core.Ordered;
import org.springframework.data.web.config.EnableSpringDataWebSupport;
import org.springframework.hateoas.Link;
import org.springframework.hateoas.RelProvider;
import org.springframework.hateoas.ResourceSupport;
import org.springframework.hateoas.Resources;
import org.springframework.hateoas.config.EnableHypermediaSupport;
import org.springframework.hateoas.hal.CurieProvider;
import org.springframework.hateoas.hal.ResourcesMixin;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.web.filter.ShallowEtagHeaderFilter;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration("apiWebConfig")
@EnableWebMvc
@EnableSpringDataWebSupport
@EnableHypermediaSupport(type= EnableHypermediaSupport.HypermediaType.HAL)
@EnableScheduling
@EnableCaching
public class WebConfig implements WebMvcConfigurer {

    /**
     * The main type shared by all three media types the JSON converter accepts.
     */
    private static final String APPLICATION = "application";

    /**
     * Bean names looked up in customConverters; a rename there fails startup with
     * NoSuchBeanDefinitionException.
     */
    private static final String HAL_OBJECT_MAPPER_BEAN_NAME = "_halObjectMapper";

    private static final String DELEGATING_REL_PROVIDER_BEAN_NAME = "_relProvider";

    private static final String ROOT_API_WILDCARD_PATTERN = "/services/api/**";

    private static final String CONFIG_API_WILDCARD_PATTERN = "/services/config/**";

    private static final String AUTH_API_WILDCARD_PATTERN = "/services/auth/**";

    private static final String TENANT_CONFIG_WILDCARD_PATTERN = "/services/config/tenants/**";

    private static final String GET_APP_LAUNCH_URL_WILDCARD_PATTERN = "/services/api/launchurls/**";

    private static final String CONSOLE_ROOT_URL_WILDCARD_PATTERN = "/services/console/**";

    private static final String BRANDING_MEDIA_URI_PATTERN = "/services/api/resources/media/*";

    @Autowired
    private BeanFactory beanFactory;

    @Autowired
    private CatalogRepository catalogRepository;

    /**
     * Defaults to false when the property is absent and is passed to both the auth-context and
     * tenant-adapters interceptors.
     */
    @Value("${euc.dev.mode:false}")
    private boolean devMode;

    /**
     * With no property set, the SpEL default takes the UrlUtils request-derived constant, and
     * ApiRequestInterceptor receives that value.
     */
    @Value("${euc.urlScheme:#{T(com.vmware.endusercatalog.utils.UrlUtils).SCHEME_FROM_REQUEST}}")
    private String urlScheme;

    @Value("${euc.urlPort:#{T(com.vmware.endusercatalog.utils.UrlUtils).PORT_FROM_REQUEST}}")
    private Integer urlPort;

    @Autowired
    private CacheEngineClient	cacheEngineClient;

    @Autowired
    @Qualifier("mdmAuthService")
    private AuthenticationService mdmAuthenticationService;

    @Autowired
    @Qualifier("wsAuthService")
    private AuthenticationService wsAuthenticationService;

    @Qualifier("launchAppEventHandler")
    @Autowired
    private EventHandler       launchAppEventHandler;

    @Qualifier("installEventHandler")
    @Autowired
    private EventHandler       installEventHandler;

    @Autowired
    @Qualifier("messageSource")
    private MessageSource      messageSource;

    @Autowired
    private TogglesService togglesService;

    @Autowired
    private AdminContextHelper adminContextHelper;

    /**
     * Spring MVC calls preHandle in registration order for every interceptor whose patterns match,
     * so reordering these calls changes which context is already set when each later interceptor
     * runs. The regions path is excluded from the admin-console interceptor and matched only by
     * the last one registered.
     */
    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        //Interceptor to capture Https headers
        registry.addInterceptor(new LoggingInterceptor())
            .addPathPatterns(ROOT_API_WILDCARD_PATTERN)
            .addPathPatterns(CONFIG_API_WILDCARD_PATTERN)
            .addPathPatterns(AUTH_API_WILDCARD_PATTERN)
            .addPathPatterns(TENANT_CONFIG_WILDCARD_PATTERN)
            .addPathPatterns(CONSOLE_ROOT_URL_WILDCARD_PATTERN);

        //Interceptor to capture request url,context path,org id and build base url
        registry.addInterceptor(new ApiRequestInterceptor(urlScheme, urlPort))
            .addPathPatterns(ROOT_API_WILDCARD_PATTERN)
            .addPathPatterns(CONFIG_API_WILDCARD_PATTERN)
            .addPathPatterns(AUTH_API_WILDCARD_PATTERN)
            .addPathPatterns(CONSOLE_ROOT_URL_WILDCARD_PATTERN);

        //Interceptor to populate auth context in application context
        registry.addInterceptor(new AuthContextPopulationInterceptor(devMode))
            .addPathPatterns(AUTH_API_WILDCARD_PATTERN);

        //Interceptor to populate user context in application context
        registry.addInterceptor(new PopulateUserContextInterceptor(cacheEngineClient))
            .addPathPatterns(ROOT_API_WILDCARD_PATTERN)
            .addPathPatterns(AUTH_API_WILDCARD_PATTERN);

        //Interceptor to populate AdminConsoleContext
        registry.addInterceptor(new ApiAdminConsoleInterceptor(adminContextHelper))
            .addPathPatterns(CONSOLE_ROOT_URL_WILDCARD_PATTERN)
            // the regions api is handled by AdminConsoleTenantApiInterceptor instead
            .excludePathPatterns("/services/console/api/regions");

        // Interceptor to populate tenant context
        registry.addInterceptor(new ApiTenantAdaptersInterceptor(catalogRepository, devMode)).addPathPatterns(ROOT_API_WILDCARD_PATTERN)
                .addPathPatterns(AUTH_API_WILDCARD_PATTERN).addPathPatterns(CONSOLE_ROOT_URL_WILDCARD_PATTERN);

        // Interceptor for Tenant organization APIs
        registry.addInterceptor(new ApiTenantConfigAuthInterceptor(wsAuthenticationService)).addPathPatterns(CONFIG_API_WILDCARD_PATTERN);
        //Interceptor for launch url api
        registry.addInterceptor(new SuiteTokenValidatorInterceptor(wsAuthenticationService)).addPathPatterns(GET_APP_LAUNCH_URL_WILDCARD_PATTERN);

        //Interceptor to capture Https headers
        registry.addInterceptor(new LoggingInterceptor())
            .addPathPatterns(ROOT_API_WILDCARD_PATTERN)
            .addPathPatterns(CONFIG_API_WILDCARD_PATTERN)
            .addPathPatterns(AUTH_API_WILDCARD_PATTERN)
            .addPathPatterns(TENANT_CONFIG_WILDCARD_PATTERN)
            .addPathPatterns(CONSOLE_ROOT_URL_WILDCARD_PATTERN);

        // populates the auth adapter type using the per-adapter authentication services
        registry.addInterceptor(new AuthAdapterTypePopulationInterceptor(getAuthServices(), togglesService))
                .addPathPatterns(ROOT_API_WILDCARD_PATTERN)
                .addPathPatterns(AUTH_API_WILDCARD_PATTERN);

        // Registered after AuthAdapterTypePopulationInterceptor on the same two patterns, so for
        // any matching request it always runs after that interceptor.
        registry.addInterceptor(new AuthTypeBasedTenantAdaptersInterceptor(togglesService)).addPathPatterns(ROOT_API_WILDCARD_PATTERN)
                .addPathPatterns(AUTH_API_WILDCARD_PATTERN);

        //validates admin console regions API requests with the MDM authentication service
        registry.addInterceptor(new AdminConsoleTenantApiInterceptor(mdmAuthenticationService)).addPathPatterns("/services/console/api/regions");
    }

    /*
     * Returns the default ETag filter bean that can be registered with Spring Boot
     */
    @Bean
    public FilterRegistrationBean<ShallowEtagHeaderFilter> eTagFilter() {
        // ShallowEtagHeaderFilter buffers the response, derives an ETag from a hash of the body,
        // and answers 304 when If-None-Match matches. It saves bandwidth, not the work of building
        // the body.
        FilterRegistrationBean<ShallowEtagHeaderFilter> registration = new FilterRegistrationBean<ShallowEtagHeaderFilter>();
        registration.setFilter(new ShallowEtagHeaderFilter());
        // REQUEST only, so forwards, includes, error dispatches and async redispatches bypass the
        // filter.
        registration.setDispatcherTypes(EnumSet.of(DispatcherType.REQUEST));

        // Servlet patterns without a wildcard are exact matches: "/services/api/user" covers that
        // path but not "/services/api/user/devices/childGroups", which is why nested paths are
        // listed separately.
        Set<String> urlPatterns = composeUrlPatternsForEtag();
        registration.setUrlPatterns(urlPatterns);
        // Registered near the highest precedence so it runs before most other filters
        registration.setOrder(Ordered.HIGHEST_PRECEDENCE + 2);

        return registration;
    }

    @Bean
    public Map<EventType, EventHandler> eventHandlerMap() {
        // Holds only INSTALL and LAUNCH_APP; a lookup for any other EventType returns null.
        Map<EventType, EventHandler> handlers = new HashMap<>();
        handlers.put(EventType.INSTALL, this.installEventHandler);
        handlers.put(EventType.LAUNCH_APP, this.launchAppEventHandler);
        return handlers;
    }


    /**
     *  URL patterns of EUC API resources whose responses are covered by the
     *  ETag filter, so they can be verified at the caching layer using ETag.
     */
    private Set<String> composeUrlPatternsForEtag() {
        // Holds 17 patterns, one per add call; all are exact paths except the branding media
        // prefix.
        Set<String> urlPatterns = new HashSet<String>(17);
        urlPatterns.add("/services/api");
        urlPatterns.add("/services/api/branding");
        urlPatterns.add("/services/api/user");
        urlPatterns.add("/services/api/environmentSettings");
        urlPatterns.add("/services/api/bootstrap");
        urlPatterns.add("/services/api/modules");
        urlPatterns.add("/services/api/termsofuse");
        // Unlike the others, this path sits directly under the context path, outside
        // /services/api.
        urlPatterns.add("/adapters");
        urlPatterns.add("/services/api/categories");
        urlPatterns.add("/services/api/launcherCategories");
        urlPatterns.add("/services/api/user/passwordpolicies");
        urlPatterns.add("/services/api/profiles");
        urlPatterns.add("/services/api/apps");
        urlPatterns.add("/services/api/toggles");
        urlPatterns.add("/services/api/thinapps/deviceRequests");
        urlPatterns.add("/services/api/user/devices/childGroups");
        urlPatterns.add(BRANDING_MEDIA_URI_PATTERN);
        return urlPatterns;
    }

    /**
     * NoUniqueBeanDefinitionException extends NoSuchBeanDefinitionException, so both no bean and
     * several candidate beans yield null. The null is then passed on to HalHandlerInstantiator.
     */
    private static CurieProvider getCurieProvider(BeanFactory factory) {
        try {
            return factory.getBean(CurieProvider.class);
        } catch (NoSuchBeanDefinitionException nbde) {
            return null;
        }
    }

    @Bean
    public CacheManager cacheManager() {
        // The Caffeine builder sets no size or expiry limit, so entries stay until they are
        // evicted or cleared explicitly.
        CaffeineCache caffeineCache = new CaffeineCache(
            "client_secret",
            Caffeine.newBuilder().build()
        );

        // As a bean, SimpleCacheManager has afterPropertiesSet called by the container, which
        // loads the caches given to setCaches. The manager knows only "client_secret", so a lookup
        // of any other cache name finds no cache.
        SimpleCacheManager manager = new SimpleCacheManager();
        manager.setCaches(Collections.singletonList(caffeineCache));
        return manager;
    }

    @Bean
    public HttpMessageConverters customConverters() {

        // Stays null until the relProvider and mapper lookups below succeed; it is assigned only
        // once every dependency is in hand.
        HalHandlerInstantiator inst = null;
        CurieProvider curieProvider = getCurieProvider(beanFactory);
        RelProvider relProvider = beanFactory.getBean(WebConfig.DELEGATING_REL_PROVIDER_BEAN_NAME,
                RelProvider.class);

        // The HAL mapper is a shared bean, so the mixins and handler instantiator set below affect
        // every other user of that same instance.
        ObjectMapper halObjectMapper = beanFactory.getBean(WebConfig.HAL_OBJECT_MAPPER_BEAN_NAME,
                ObjectMapper.class);

        // setMixIns replaces any mixins the mapper already had with exactly these three.
        // ResourceSupport and Link both share HalLinkListMixin.
        Map<Class<?>, Class<?>> mixins = new HashMap<>();
        mixins.put(ResourceSupport.class, HalLinkListMixin.class);
        mixins.put(Link.class, HalLinkListMixin.class);
        mixins.put(Resources.class, ResourcesMixin.class);
        halObjectMapper.setMixIns(mixins);

        // The instantiator gets the delegating rel provider, the possibly null curie provider, a
        // message accessor over the injected messageSource, and the multiple-link rels set.
        inst = new HalHandlerInstantiator(relProvider, curieProvider,
                new MessageSourceAccessor(messageSource), halMultipleLinkRels());
        halObjectMapper.setHandlerInstantiator(inst);

        // This converter only handles the three media types listed, so a request whose Accept
        // header matches none of them gets no JSON from it.
        MappingJackson2HttpMessageConverter converter = new MappingJackson2HttpMessageConverter();
        // The JSON types carry the UTF-8 charset, matching the bytes written, while hal+json is
        // declared with no charset.
        converter.setSupportedMediaTypes(Arrays.asList(
                new MediaType(APPLICATION, "json", StandardCharsets.UTF_8),
                new MediaType(APPLICATION, "*+json", StandardCharsets.UTF_8),
                new MediaType(APPLICATION, "hal+json")));

        converter.setObjectMapper(halObjectMapper);
        // The converters instance is built from this one converter only, so responses go through
        // the HAL-configured mapper.
        return new HttpMessageConverters(new HttpMessageConverter<?>[]{converter});
    }

    private HalMultipleLinkRels halMultipleLinkRels() {
        // Each call creates a new instance naming the single rel "screenshots".
        return new HalMultipleLinkRels("screenshots");
    }

    private Map<AdapterType, AuthenticationService> getAuthServices() {
        // Keyed by enum, with entries only for MDM and WORKSPACE; any other AdapterType has no
        // service. A new map is built on each call, and addInterceptors makes the call once.
        EnumMap<AdapterType, AuthenticationService> authServices = new EnumMap<>(AdapterType.class);
        authServices.put(AdapterType.MDM, mdmAuthenticationService);
        authServices.put(AdapterType.WORKSPACE, wsAuthenticationService);
        return authServices;
    }
}
