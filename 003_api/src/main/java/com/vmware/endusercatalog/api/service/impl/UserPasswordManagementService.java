/*
 * Sends a user's password change and password-policy lookup to one of two adapter beans. The Okta
 * adapter is used when the tenant has Okta configured and the user context carries a non-blank
 * Okta user id; otherwise the Workspace adapter is used. Both public methods first check their
 * arguments, then pick the adapter through the same private check. Each passes the attribute type
 * that matches the chosen adapter (OktaAdapterAttributes or WorkspaceAdapterAttributes), so the
 * adapter and its attributes stay paired.
 */
package com.vmware.endusercatalog.api.service.impl;

import com.google.common.base.Preconditions;
import com.vmware.endusercatalog.adapters.ResourceAdapter;
import com.vmware.endusercatalog.domain.AdapterAttributes;
import com.vmware.endusercatalog.domain.PasswordChangeRequestDetails;
import com.vmware.endusercatalog.domain.PasswordChangeResponseWrapper;
import com.vmware.endusercatalog.domain.PasswordPolicyResponse;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.domain.okta.OktaAdapterAttributes;
import com.vmware.endusercatalog.domain.workspace.WorkspaceAdapterAttributes;
import com.vmware.endusercatalog.repositories.TenantAdapters;

import javax.annotation.Nonnull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class UserPasswordManagementService {

    //error messages
    private static final String NULL_USER_CONTEXT = "User Context is null.";
    private static final String NULL_TENANT_ADAPTERS = "Tenant Adapters are null.";
    private static final String NULL_PWD_CHANGE_REQUEST = "Password change request body is null.";

    /**
     * Both fields have the same ResourceAdapter type and are told apart by qualifier name; the
     * Workspace bean is the fallback whenever the Okta check fails.
     */
    @Autowired
    @Qualifier("workspaceAdapter")
    private ResourceAdapter workspaceAdapter;

    @Autowired
    @Qualifier("oktaAdapter")
    private ResourceAdapter oktaAdapter;

    /**
     * Users can change their passwords here
     *
     * @param userContext                    User context
     * @param tenantAdapters                 Tenant adapters
     * @param passwordChangeRequestDetails   Password change request body
     * @return password change response wrapper
     */
    @Nonnull
    public  PasswordChangeResponseWrapper changePassword(final UserContext userContext,
                                                         final TenantAdapters tenantAdapters,
                                                         final PasswordChangeRequestDetails passwordChangeRequestDetails) {
        // Checks run in this order, so the first null argument found is the one reported, each as
        // an IllegalArgumentException with its own message.
        Preconditions.checkArgument(userContext != null, NULL_USER_CONTEXT);
        Preconditions.checkArgument(tenantAdapters != null, NULL_TENANT_ADAPTERS);
        Preconditions.checkArgument(passwordChangeRequestDetails != null, NULL_PWD_CHANGE_REQUEST);

        // A tenant with Okta configured still goes to Workspace for a user whose Okta id is null
        // or blank.
        if (isOktaConfigured(userContext, tenantAdapters)) {
            return oktaAdapter.changePassword(tenantAdapters.getAttributes(OktaAdapterAttributes.class), userContext, passwordChangeRequestDetails);
        } else {
            return workspaceAdapter.changePassword(tenantAdapters.getAttributes(WorkspaceAdapterAttributes.class), userContext, passwordChangeRequestDetails);
        }
    }

    /**
     * Fetches the user password policies
     *
     * @param userContext     User context
     * @param tenantAdapters  Tenant adapters
     * @return password policy response
     */
    @Nonnull
    public PasswordPolicyResponse getPasswordPolicies(final UserContext userContext, final TenantAdapters tenantAdapters) {
        // There is no request body here, so only the user context and tenant adapters are checked.
        Preconditions.checkArgument(userContext != null, NULL_USER_CONTEXT);
        Preconditions.checkArgument(tenantAdapters != null, NULL_TENANT_ADAPTERS);

        // Uses the same routing rule as changePassword, so a user's policy lookup and password
        // change reach the same adapter.
        if (isOktaConfigured(userContext, tenantAdapters)) {
            return oktaAdapter.getPasswordPolicies(tenantAdapters.getAttributes(OktaAdapterAttributes.class), userContext);
        } else {
            return workspaceAdapter.getPasswordPolicies(tenantAdapters.getAttributes(WorkspaceAdapterAttributes.class), userContext);
        }
    }

    /**
     * Both conditions are required. Because of short-circuit evaluation, the Okta user id is read
     * only when the tenant reports Okta configured, and hasText is false for null, empty or
     * whitespace-only ids.
     */
    private boolean isOktaConfigured(final UserContext userContext, final TenantAdapters tenantAdapters) {
        return tenantAdapters.isOktaConfigured() && StringUtils.hasText(userContext.getOktaUserId());
    }

}
