/*
 * Carries a list of ChildGroupDetails plus a self link to the request's absolute path.
 */
package com.vmware.endusercatalog.api.web.resources;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.vmware.endusercatalog.api.web.ApiRequest;
import com.vmware.endusercatalog.domain.ChildGroupDetails;

import java.util.List;

public class ChildGroupDetailsResource extends BaseWebResource {

   public ChildGroupDetailsResource(List<ChildGroupDetails> childGroupList, final ApiRequest apiRequest) {
      this.childGroupList = childGroupList;
      this.addSelfLink(apiRequest);
   }

   @JsonInclude
   public List<ChildGroupDetails> getChildGroupList() {
      return this.childGroupList;
   }

   private final List<ChildGroupDetails> childGroupList;
}
