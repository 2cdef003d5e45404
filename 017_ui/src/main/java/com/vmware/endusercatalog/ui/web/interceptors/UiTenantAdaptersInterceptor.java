/*
 * Resolves the tenant for each request from the tenant code in AUTH_CONTEXT. It loads that
 * tenant's TenantAdapters from CatalogRepository and publishes them as USER_TENANT_CONTEXT, which
 * AuthenticationInterceptor and the OAuth verification controller read. When a
 * USER_CATALOG_CONTEXT is present, the adapter attributes are first reset with that user's domain,
 * parent group and directory. An unknown tenant throws TenantNotFoundException instead of
 * returning false.
 */
package com.vmware.endusercatalog.ui.web.interceptors;

import com.vmware.endusercatalog.auth.AuthContext;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.repositories.CatalogRepository;
import com.vmware.endusercatalog.repositories.TenantAdapters;
import com.vmware.endusercatalog.repositories.TenantNotFoundException;

import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

/**
 * Http interceptor to get {@link TenantAdapters} based on tenant code and, if a user catalog context
 * is present, reset the adapter attributes with its domain, group and directory.
 */
public class UiTenantAdaptersInterceptor extends HandlerInterceptorAdapter {

  private final CatalogRepository catalogRepository;

  public UiTenantAdaptersInterceptor(final CatalogRepository catalogRepository) {
    this.catalogRepository = catalogRepository;
  }

  @Override
  public boolean preHandle(final HttpServletRequest request, final HttpServletResponse response,
                           final Object handler) {

    // Dereferenced directly below, so AUTH_CONTEXT must already be set.
    final AuthContext authContext =
        (AuthContext) request.getAttribute("AUTH_CONTEXT");
    final Optional<UserContext> userContextOpt =
        Optional.ofNullable((UserContext) request.getAttribute("USER_CATALOG_CONTEXT"));
    final String tenantCode = authContext.getTenantCode();

    Optional<TenantAdapters> tenantAdaptersOptional = catalogRepository.getTenant(tenantCode);
    return tenantAdaptersOptional.map(tenantAdapters -> {
      // The reset happens before the adapters are published, so later readers see user-specific
      // attributes.
      userContextOpt
          .ifPresent(userContext ->
            tenantAdapters.resetAdapterAttributes(userContext.getDomainName(),
                userContext.getParentGroupId(), userContext.getDirectoryName()));

      request.setAttribute("USER_TENANT_CONTEXT", tenantAdapters);
      // No path returns false: a missing tenant throws through orElseThrow instead.
      return Boolean.TRUE;
    }).orElseThrow(() -> new TenantNotFoundException(tenantCode));
  }
}
