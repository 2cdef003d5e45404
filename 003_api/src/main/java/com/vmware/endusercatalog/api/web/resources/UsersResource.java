/*
 * Builds one page of a user list. The caller supplies the total, the page size and the start
 * index, which are stored as given. Each user becomes a UserResource with details and
 * org-hierarchy links, and the page gets a self link.
 */
package com.vmware.endusercatalog.api.web.resources;

import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.vmware.endusercatalog.api.web.ApiRequest;
import com.vmware.endusercatalog.domain.User;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class UsersResource extends BaseWebResource {

    /**
     * Count across all pages; nothing here checks it against the size of the user list.
     */
    private int totalResults;

    private int itemsPerPage;

    /**
     * Stored unchanged; whether it counts from zero or one is up to the caller.
     */
    private int startIndex;

    @JsonUnwrapped
    private List<UserResource> userResources = new ArrayList<UserResource>();

    public UsersResource(int totalResults, int itemsPerPage, int startIndex, List<User> userList, ApiRequest apiRequest) {
        this.totalResults = totalResults;
        this.itemsPerPage = itemsPerPage;
        this.startIndex = startIndex;
        this.userResources = getUserResourceList(userList, apiRequest.getBaseUrl());
        add(createSelfLink(apiRequest));
    }

    /**
     * Leaves all three counts at zero and the list empty, with no self link.
     */
    public UsersResource() {}

    public int getTotalResults() {
	    return totalResults;
    }

    public int getItemsPerPage() {
	    return itemsPerPage;
    }

    public int getStartIndex() {
	    return startIndex;
    }

    public List<UserResource> getUserResources() {
	    return  userResources;
    }

    /**
     * Same mapping as in UserOrgHierarchyResource: order is kept, an empty list gives an empty
     * result and a null list throws.
     */
    private List<UserResource> getUserResourceList(List<User> userList, String baseUrl) {
        return userList.stream().map(user -> {
            return new UserResource(user, baseUrl);
        }).collect(Collectors.toList());
    }
}
