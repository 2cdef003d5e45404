package com.vmware.endusercatalog.api.service;

import com.fasterxml.jackson.databind.JsonNode;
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
import com.vmware.endusercatalog.domain.workspace.WorkspaceUserDevice;
import com.vmware.endusercatalog.repositories.TenantAdapters;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.http.ResponseEntity;

/**
 * Service interface generic for workspace products
 *
 */
public interface WorkspaceService {
    /**
     * Obtains an OTA authentication token, a list of workspace URLS and a secret required for
     * authentication to workspace API.
     *
     * @param userContext        user running the current session
     * @param tenantAdapters    defines the workspace configuration (mainly the workspace server and
     *                          credentials)
     * @param url               the url of the OTA payload
     * @return {@link OTA} instance representing the authentication token required to access API
     */
    OTA obtainOTAFromWorkspace(
            UserContext userContext,
            TenantAdapters tenantAdapters,
            String url);

    /**
     * Obtain a list containing the workspace devices, directly from workspace.
     *
     * @param tenantAdapters tenant details configured as an IDP
     * @param userContext        user running the current session
     * @param appSubType         {@link AppSubType}
     * @return the list of user workspace devices
     */
    List<WorkspaceUserDevice> getDevices(
            UserContext userContext,
            TenantAdapters tenantAdapters,
            AppSubType appSubType);

    /**
     * Unlinks a given device to the tenant.
     *
     * @param userContext      The UserContext
     * @param tenantAdapters  The Tenant Details
     * @param deviceId         The device identifier to unlink and delete.
     */
    void unlinkDevice(
        UserContext userContext,
        TenantAdapters tenantAdapters,
        String deviceId);


    /**
     * Resets a desktop from an appKey
     * @param userContext The UserContext
     * @param tenantAdapters The Tenant Details
     * @param appKey appKey
     */
    void resetDesktop(
            UserContext userContext,
            TenantAdapters tenantAdapters,
            AppKey appKey);


    /**
     * Set a password on the Vault app based on an appKey
     * @param userContext The UserContext
     * @param tenantAdapters The Tenant Details
     * @param appKey appKey
     * @param password password
     */
    void setAppPassword(
            UserContext userContext,
            TenantAdapters tenantAdapters,
            AppKey appKey,
            String password);

    /**
     * Retrieves a SAML launch URL that allows the user to access the detailed information for
     * an App via SAML
     * @param userContext the UserContext
     * @param tenantAdapters the Tenant Details
     * @param appKey the App Key
     * @param userPassword the user password to be sent to Workspace, to get a launch URL
     * @return a map representing the launch URL
     */
    Map<String, String> getViewLaunchUrlWithSAML(UserContext userContext,
        TenantAdapters tenantAdapters,
        AppKey appKey,
        String userPassword);

    /**
     * Obtain the launch Url of virtual apps like, view or vault
     * @param userContext user running the current session
     * @param tenantAdapters tenant details configured as an IDP
     * @param appKey appKey
     * @param userPassword the user password to be sent to Workspace, to get the launch url
     * @return The launch url
     */
    ResponseEntity<JsonNode> getLaunchUrlForVirtualApp(
            UserContext userContext,
            TenantAdapters tenantAdapters,
            AppKey appKey,
            String userPassword);

    /**
     * To retrieve the root details of Password vault.
     * @param userContext The UserContext
     * @param tenantAdapters  The Tenant Details
     * @return the root of password vault
     */
    ResponseEntity<JsonNode> getPasswordVaultRootApi(
            UserContext userContext,
            TenantAdapters tenantAdapters);

    /**
     * To retrieve the credentials from a resource
     * @param userContext The UserContext
     * @param tenantAdapters  The Tenant Details
     * @return the resource details of password vault
     */
    PasswordVaultAppCredentials getPasswordVaultAppCredentials(
            UserContext userContext,
            TenantAdapters tenantAdapters,
            AppKey appKey
    );

    /**
     * To set the credentials into a resource
     * @param userContext The UserContext
     * @param tenantAdapters  The Tenant Details
     */
    void setPasswordVaultAppCredentials(UserContext userContext,
                                        TenantAdapters tenantAdapters,
                                        AppKey appKey, PasswordVaultAppCredentials credentials
    );

    /**
     * Gets the client Ip info from the target server
     *
     * @param userContext   The UserContext
     * @param tenantAdapters The Tenant Details
     * @return The client IPinfo response
     */
    ClientIpResponse getClientIpInfo(UserContext userContext, TenantAdapters tenantAdapters);


    /**
     * Retrieve Modules info
     *
     * @param userContext    The UserContext
     * @param tenantAdapters The Tenant Details
     * @return ModulesInfo
     */


    Modules getModules(UserContext userContext, TenantAdapters tenantAdapters);

    /**
     * Retrieve Terms of Use
     *
     * @param userContext    The UserContext
     * @param tenantAdapters The Tenant Details
     * @return Terms of use details
     */
    TermsOfUseResponseWrapper getTermsOfUse(UserContext userContext, TenantAdapters tenantAdapters);

    /**
     * Retrieve Terms Of Use Acceptance Status
     * @param userContext    The User Context
     * @param tenantAdapters The Tenant Details
     * @return Current Acceptance Status
     */
    TermsOfUseAcceptanceStatus getTermsOfUseAcceptanceStatus(UserContext userContext,
        TenantAdapters tenantAdapters);

    /**
     * Retrieve available User Announcement each user session
     * @param userContext    The User Context
     * @param tenantAdapters The Tenant Details
     * @return Optional User Announcement
     */
    Optional<UserAnnouncement> getUserAnnouncement(UserContext userContext,
        TenantAdapters tenantAdapters);

    /**
     * Dismiss current available User Announcement
     * @param userContext    The User Context
     * @param tenantAdapters The Tenant Details
     */
    void dismissUserAnnouncement(UserContext userContext, TenantAdapters tenantAdapters);

}
