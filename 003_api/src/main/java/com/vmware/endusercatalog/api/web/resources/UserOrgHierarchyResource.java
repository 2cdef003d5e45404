/*
 * Builds an org-hierarchy response from two user lists, direct reports and management chain. Each
 * user becomes a UserResource carrying its own details and org-hierarchy links, and the whole
 * resource gets a self link.
 */
package com.vmware.endusercatalog.api.web.resources;

import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.vmware.endusercatalog.api.web.ApiRequest;
import com.vmware.endusercatalog.domain.User;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Holds only the direct reports and management hierarchy of a user.
 */
public class UserOrgHierarchyResource extends BaseWebResource {

    @JsonUnwrapped
    private List<UserResource> directReportUsers = new ArrayList<UserResource>();

    @JsonUnwrapped
    private List<UserResource> managementHierarchyUsers = new ArrayList<UserResource>();

    public UserOrgHierarchyResource(List<User> directReportUsers, List<User> managementHierarchyUsers, ApiRequest apiRequest) {
        // Both lists take the same base URL from the request, so every member link shares one
        // root.
        this.directReportUsers = getUserResourceList(directReportUsers, apiRequest.getBaseUrl());
        this.managementHierarchyUsers = getUserResourceList(managementHierarchyUsers, apiRequest.getBaseUrl());
        add(createSelfLink(apiRequest));
    }

    /**
     * Leaves both lists empty and adds no self link.
     */
    public UserOrgHierarchyResource() {}

    public List<UserResource> getDirectReportUsers() {
        return directReportUsers;
    }

    public List<UserResource> getManagementHierarchyUsers() {
        return managementHierarchyUsers;
    }

    /**
     * Maps each user, in order, through the base-URL constructor of UserResource, so members get
     * details and org-hierarchy links but no self link. An empty list yields an empty result, and
     * a null list throws NullPointerException.
     */
    private List<UserResource> getUserResourceList(List<User> userList, String baseUrl){
        return userList.stream().map(user -> {
            return new UserResource(user, baseUrl);
        }).collect(Collectors.toList());
    }
}
