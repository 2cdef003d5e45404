/*
 * Fetches the View broker SSO entries for a user through the Workspace adapter. It passes the
 * tenant's Workspace attributes and the client IP address, and returns the adapter's list.
 */
package com.vmware.endusercatalog.api.service.impl;

import com.vmware.endusercatalog.adapters.ResourceAdapter;
import com.vmware.endusercatalog.domain.AdapterAttributes;
import com.vmware.endusercatalog.domain.AdapterImplementationNotFoundException;
import com.vmware.endusercatalog.domain.AdapterType;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.domain.ViewBrokerSso;
import com.vmware.endusercatalog.repositories.TenantAdapters;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class ViewBrokerSsoService {

    @Autowired
    @Qualifier("workspaceAdapter")
    private ResourceAdapter workspaceAdapter;

    public List<ViewBrokerSso> getViewBrokerSso(final UserContext userContext,
                                                final TenantAdapters tenantAdapters,
                                                final String clientIpAddress) {

        // A missing adapter is reported as an AdapterImplementationNotFoundException naming
        // WORKSPACE rather than as a NullPointerException at the call below.
        if (workspaceAdapter == null) {
            throw new AdapterImplementationNotFoundException(AdapterType.WORKSPACE);
        }

        // get() on the Optional throws NoSuchElementException when no Workspace attributes are
        // returned, so this method needs a tenant with Workspace set up.
        final AdapterAttributes workspaceAttributes = tenantAdapters.getAdapterAttributes(AdapterType.WORKSPACE, true).get();
        return workspaceAdapter.getViewBrokerSsos(workspaceAttributes, userContext, clientIpAddress);
    }
}
