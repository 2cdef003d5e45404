/*
 * Implements the Workspace operations of WorkspaceService by passing each call to the Workspace
 * ResourceAdapter bean together with the tenant's WorkspaceAdapterAttributes. Most methods read
 * those attributes through workspaceAttributes. obtainOTAFromWorkspace and getUserAnnouncement use
 * the Optional lookup instead, so a tenant without Workspace attributes gets null or an empty
 * Optional and the adapter is not called. Some adapter results that come back as Optional are
 * replaced by defaults: an empty device list, a new PasswordVaultAppCredentials or a new Modules.
 * Only some methods check their arguments first, and the class keeps no state beyond the injected
 * adapter.
 */
package com.vmware.endusercatalog.api.service.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Preconditions;
import com.vmware.endusercatalog.adapters.ResourceAdapter;
import com.vmware.endusercatalog.api.service.WorkspaceService;
import com.vmware.endusercatalog.domain.AppKey;
import com.vmware.endusercatalog.domain.AppSubType;
import com.vmware.endusercatalog.domain.ClientIpResponse;
import com.vmware.endusercatalog.domain.OTA;
import com.vmware.endusercatalog.domain.TermsOfUseResponseWrapper;
import com.vmware.endusercatalog.domain.UserAnnouncement;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.domain.workspace.Modules;
import com.vmware.endusercatalog.domain.workspace.PasswordVaultAppCredentials;
import com.vmware.endusercatalog.domain.workspace.TermsOfUseAcceptanceStatus;
import com.vmware.endusercatalog.domain.workspace.WorkspaceAdapterAttributes;
import com.vmware.endusercatalog.domain.workspace.WorkspaceUserDevice;
import com.vmware.endusercatalog.repositories.TenantAdapters;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

@Service
public class WorkspaceServiceImpl implements WorkspaceService {
    /**
     * Messages for the IllegalArgumentException thrown by the checkArgument calls below.
     */
    private static final String NULL_USER_CONTEXT = "User Context is null..";
    private static final String NULL_TENANT_ADAPTERS = "Tenant Adapters are null..";
    @Autowired
    @Qualifier("workspaceAdapter")
    private ResourceAdapter workspaceAdapter;

        /**
         * Returns null, not an empty Optional, when the tenant has no Workspace attributes. A null
         * OTA from the adapter also ends as null, because map treats a null result as empty.
         */
        @Override
        public OTA obtainOTAFromWorkspace(UserContext userContext, TenantAdapters tenantAdapters, String url) {
            return  tenantAdapters
                    .<WorkspaceAdapterAttributes>getAttributesOptional(WorkspaceAdapterAttributes.class)
                    .map(workspaceAdapterAttrs -> workspaceAdapter.obtainOta(workspaceAdapterAttrs, userContext, url))
                    .orElse(null);
        }

        @Override
        public void unlinkDevice(UserContext userContext, TenantAdapters tenantAdapters, String deviceId) {
            // No argument checks are made, so a null tenantAdapters fails inside
            // workspaceAttributes with a NullPointerException.
            workspaceAdapter.unlinkDevice(workspaceAttributes(tenantAdapters), userContext, deviceId);
        }

        @Override
        public List<WorkspaceUserDevice> getDevices(UserContext userContext, TenantAdapters tenantAdapters, AppSubType appSubType) {
            // An empty result from the adapter is turned into an empty list.
            return workspaceAdapter
                    .getDevices(workspaceAttributes(tenantAdapters), userContext, appSubType)
                    .orElseGet(Collections::emptyList);
        }

        @Override
        public void resetDesktop(UserContext userContext, TenantAdapters tenantAdapters, AppKey appKey) {
            workspaceAdapter.resetDesktop(workspaceAttributes(tenantAdapters), userContext, appKey);
        }

        @Override
        public void setAppPassword(UserContext userContext, TenantAdapters tenantAdapters, AppKey appKey, String password) {
            workspaceAdapter.setAppPassword(workspaceAttributes(tenantAdapters), userContext, appKey,password);
        }

        @Override
        public Map<String, String> getViewLaunchUrlWithSAML(UserContext userContext, TenantAdapters tenantAdapters, AppKey appKey, String userPassword) {
            // Checks run in the order user context, app key, tenant adapters, and the first
            // failure throws IllegalArgumentException. userPassword is not checked.
            Preconditions.checkArgument(userContext != null, NULL_USER_CONTEXT);
            Preconditions.checkArgument(appKey != null, "AppKey is null.");
            Preconditions.checkArgument(tenantAdapters != null, "TenantAdapters is null");
            return workspaceAdapter.getViewLaunchUrlWithSAML(workspaceAttributes(tenantAdapters), userContext, appKey,userPassword);
        }

        @Override
        public ResponseEntity<JsonNode> getLaunchUrlForVirtualApp(UserContext userContext, TenantAdapters tenantAdapters, AppKey appKey, String userPassword) {
            // Same checks as getViewLaunchUrlWithSAML; the adapter's ResponseEntity is returned
            // unchanged, status and body included.
            Preconditions.checkArgument(userContext != null, NULL_USER_CONTEXT);
            Preconditions.checkArgument(appKey != null, "AppKey is null.");
            Preconditions.checkArgument(tenantAdapters != null, "TenantAdapters is null");
            return workspaceAdapter.getLaunchUrlForVirtualApp(workspaceAttributes(tenantAdapters), userContext, appKey,userPassword);
        }

        @Override
        public ResponseEntity<JsonNode> getPasswordVaultRootApi(UserContext userContext, TenantAdapters tenantAdapters) {
            // Unlike the launch-URL methods, no arguments are checked before calling the adapter.
            return workspaceAdapter.getPasswordVaultRootApi(workspaceAttributes(tenantAdapters), userContext);
        }

        @Override
        public PasswordVaultAppCredentials getPasswordVaultAppCredentials(UserContext userContext, TenantAdapters tenantAdapters, AppKey appKey) {
            // When the adapter returns no credentials, a newly constructed
            // PasswordVaultAppCredentials is returned instead of null.
            return workspaceAdapter
                    .getPasswordVaultAppCredentials(workspaceAttributes(tenantAdapters), userContext, appKey)
                    .orElseGet(PasswordVaultAppCredentials::new);
        }

        @Override
        public void setPasswordVaultAppCredentials(UserContext userContext, TenantAdapters tenantAdapters, AppKey appKey, PasswordVaultAppCredentials pvAppCredentails) {
            workspaceAdapter.setPasswordVaultAppCredentials(workspaceAttributes(tenantAdapters), userContext, appKey, pvAppCredentails);
        }

        @Override
        public ClientIpResponse getClientIpInfo(UserContext userContext, TenantAdapters tenantAdapters) {
            // Only the user context is checked; a null tenantAdapters reaches workspaceAttributes
            // and throws a NullPointerException there.
            Preconditions.checkArgument(userContext != null, NULL_USER_CONTEXT);
            return workspaceAdapter.getClientIpInfo(workspaceAttributes(tenantAdapters), userContext);
        }

        @Override
        public Modules getModules(UserContext userContext, TenantAdapters tenantAdapters){
            Preconditions.checkArgument(userContext != null, NULL_USER_CONTEXT);
            // Missing modules from the adapter are replaced by a new Modules instance.
            return workspaceAdapter.getModules(userContext, workspaceAttributes(tenantAdapters)).orElseGet(Modules::new);
        }

        @Override
        public TermsOfUseResponseWrapper getTermsOfUse(UserContext userContext, TenantAdapters tenantAdapters) {
            Preconditions.checkArgument(userContext != null, NULL_USER_CONTEXT);
            return workspaceAdapter.getTermsOfUse(workspaceAttributes(tenantAdapters), userContext);
        }

        @Override
        public TermsOfUseAcceptanceStatus getTermsOfUseAcceptanceStatus(UserContext userContext, TenantAdapters tenantAdapters) {
            // This is the only method here that checks tenantAdapters with NULL_TENANT_ADAPTERS,
            // so a null value fails with that message rather than inside workspaceAttributes.
            Preconditions.checkArgument(userContext != null, NULL_USER_CONTEXT);
            Preconditions.checkArgument(tenantAdapters != null, NULL_TENANT_ADAPTERS);
            return workspaceAdapter.getTermsOfUseAcceptanceStatus(workspaceAttributes(tenantAdapters), userContext);
        }

        @Override
        public Optional<UserAnnouncement> getUserAnnouncement(UserContext userContext, TenantAdapters tenantAdapters) {
            // The result is empty when the tenant has no Workspace attributes, and also when the
            // adapter returns a null announcement.
            return tenantAdapters.<WorkspaceAdapterAttributes>getAttributesOptional(WorkspaceAdapterAttributes.class)
                    .map(attributes -> workspaceAdapter.getUserAnnouncement(attributes, userContext));
        }

        @Override
        public void dismissUserAnnouncement(UserContext userContext, TenantAdapters tenantAdapters) {
            workspaceAdapter.dismissUserAnnouncement(workspaceAttributes(tenantAdapters), userContext);
        }

        /**
         * Shared by most methods. It uses the non-Optional getAttributes, so behaviour for a
         * tenant without Workspace attributes depends on TenantAdapters.
         */
        private WorkspaceAdapterAttributes workspaceAttributes(TenantAdapters tenantAdapters) {
             return    tenantAdapters.getAttributes(WorkspaceAdapterAttributes.class);
        }

}
