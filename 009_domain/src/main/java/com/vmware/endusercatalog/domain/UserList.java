/*
 * Holds one page of users with the total result count, page size and start index, and is read from
 * JSON through its nested Builder. Because the builder prefix is empty, Jackson calls builder
 * methods named after the JSON properties and then build(). The package-private constructor keeps
 * other packages on that same path. Fields are final and exposed only through getters.
 */
package com.vmware.endusercatalog.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.List;

@JsonDeserialize(builder = UserList.Builder.class)
public class UserList {

  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  private final int totalResults;

  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  private final int itemsPerPage;

  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  private final int startIndex;

  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  private final List<User> users;

  @SuppressFBWarnings(justification = "generated code")
  UserList(int totalResults, int itemsPerPage, int startIndex, List<User> users) {
    this.totalResults = totalResults;
    this.itemsPerPage = itemsPerPage;
    this.startIndex = startIndex;
    this.users = users;
  }

  @SuppressFBWarnings(justification = "generated code")
  public static Builder builder() {
    return new Builder();
  }

  @SuppressFBWarnings(justification = "generated code")
  @Override
  public String toString() {
    // Embeds the users list through that list's own toString, so the output grows with the page
    // size.
    return "UserList(totalResults="
        + this.getTotalResults()
        + ", itemsPerPage="
        + this.getItemsPerPage()
        + ", startIndex="
        + this.getStartIndex()
        + ", users="
        + this.getUsers()
        + ")";
  }

  @SuppressFBWarnings(justification = "generated code")
  public int getTotalResults() {
    return this.totalResults;
  }

  @SuppressFBWarnings(justification = "generated code")
  public int getItemsPerPage() {
    return this.itemsPerPage;
  }

  @SuppressFBWarnings(justification = "generated code")
  public int getStartIndex() {
    return this.startIndex;
  }

  @SuppressFBWarnings(justification = "generated code")
  public List<User> getUsers() {
    return this.users;
  }

  /**
   * Unknown JSON properties are skipped instead of failing the read. Properties absent from the
   * JSON leave the ints at 0 and users null.
   */
  @JsonPOJOBuilder(withPrefix = "")
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class Builder {

    @SuppressFBWarnings(justification = "generated code")
    private int totalResults;

    @SuppressFBWarnings(justification = "generated code")
    private int itemsPerPage;

    @SuppressFBWarnings(justification = "generated code")
    private int startIndex;

    @SuppressFBWarnings(justification = "generated code")
    private List<User> users;

    @SuppressFBWarnings(justification = "generated code")
    public Builder totalResults(int totalResults) {
      this.totalResults = totalResults;
      return this;
    }

    @SuppressFBWarnings(justification = "generated code")
    public Builder itemsPerPage(int itemsPerPage) {
      this.itemsPerPage = itemsPerPage;
      return this;
    }

    @SuppressFBWarnings(justification = "generated code")
    public Builder startIndex(int startIndex) {
      this.startIndex = startIndex;
      return this;
    }

    @SuppressFBWarnings(justification = "generated code")
    public Builder users(List<User> users) {
      this.users = users;
      return this;
    }

    /**
     * Can be called any number of times. Each call returns a new UserList holding the same users
     * list reference the builder has.
     */
    @SuppressFBWarnings(justification = "generated code")
    public UserList build() {
      return new UserList(totalResults, itemsPerPage, startIndex, users);
    }

    @SuppressFBWarnings(justification = "generated code")
    @Override
    public String toString() {
      return "UserList.Builder(totalResults="
          + this.totalResults
          + ", itemsPerPage="
          + this.itemsPerPage
          + ", startIndex="
          + this.startIndex
          + ", users="
          + this.users
          + ")";
    }
  }
}
