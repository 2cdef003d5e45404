/*
 * Resolves the request's tenant, loads its adapter settings from CatalogRepository and stores them
 * under USER_TENANT_CONTEXT, where AdminConsoleTenantApiInterceptor reads them. In dev mode the
 * tenant code comes from the user context, then the auth context, then the tenantCode query
 * parameter. Otherwise it comes from the server name. An unknown tenant raises
 * TenantNotFoundException, so preHandle never returns false.
 */
package com.vmware.endusercatalog.api.web.interceptor;

import com.vmware.endusercatalog.auth.AuthContext;
import com.vmware.endusercatalog.auth.TenantResolutionFailedException;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.repositories.CatalogRepository;
import com.vmware.endusercatalog.repositories.TenantAdapters;
import com.vmware.endusercatalog.repositories.TenantNotFoundException;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link ApiTenantAdaptersInterceptor} handle tenant's specific adapters settings
 * <p>
 * perform the following actions
 * <li>resolve the tenant and set its adapters in the request
 * <li>reset the adapter attributes with the domain name, parent group id and directory name of the user context, if present
 */
public class ApiTenantAdaptersInterceptor extends ApiBaseInterceptor {

    @SuppressFBWarnings(justification = "generated code")
    private static final Logger LOGGER = LoggerFactory.getLogger(ApiTenantAdaptersInterceptor.class);

    private final CatalogRepository catalogRepository;
    /**
     * Selects the tenant source; the request contexts and parameters are consulted only when true.
     */
    private final boolean devMode;

    public ApiTenantAdaptersInterceptor(CatalogRepository catalogRepository, boolean devMode) {
        this.catalogRepository = catalogRepository;
        this.devMode = devMode;
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        Optional<UserContext> userContext = getUserContext(request);

        String tenantCode;
        if (devMode) {
            Optional<AuthContext> authContext = getAuthContext(request);
            Optional<String> tenantCodeOptional = Optional.ofNullable(request.getParameter("tenantCode"));

            if (userContext.isPresent()) {
                tenantCode = userContext.get().getTenantCode();
            } else if (authContext.isPresent()) {
                tenantCode = authContext.get().getTenantCode();
            } else if (tenantCodeOptional.isPresent()) {
                tenantCode = tenantCodeOptional.get();
            } else {
                // No source gave a tenant code, so the request URI is reported instead.
                throw new TenantResolutionFailedException(request.getRequestURI());
            }
        } else {
            LOGGER.debug("host header value: {}", request.getHeader("Host"));
            // The servlet container derives getServerName from the Host header, which is logged
            // above at debug level.
            tenantCode = AuthContext.resolveTenant(request.getServerName());
        }

        Optional<TenantAdapters> tenantAdapters = catalogRepository.getTenant(tenantCode);

        return tenantAdapters.map(adapters -> {
            // Changes the adapters object returned by the repository, applying the user's domain
            // name, parent group id and directory name before it is stored.
            userContext.ifPresent(userCtx -> adapters.resetAdapterAttributes(userCtx.getDomainName(),userCtx.getParentGroupId(),userCtx.getDirectoryName()));
            // tenantAdapters.get() is the same object as adapters here.
            request.setAttribute("USER_TENANT_CONTEXT", tenantAdapters.get());
            return true;
        }).orElseThrow(() -> new TenantNotFoundException(tenantCode));
    }

}
