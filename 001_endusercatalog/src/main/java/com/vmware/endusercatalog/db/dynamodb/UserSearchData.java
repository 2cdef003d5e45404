/*
 * Maps one item of the DynamoDB table user-search-data, with the tenant id as hash key and
 * greenboxUserId as range key. Each tenant therefore holds at most one payload per user value,
 * stored as an uninterpreted byte array. The mapper fills instances through the public no-argument
 * constructor and setters.
 */
package com.vmware.endusercatalog.db.dynamodb;

import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBAttribute;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBHashKey;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBRangeKey;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBTable;

@DynamoDBTable(tableName = "user-search-data")
public class UserSearchData {

    @DynamoDBHashKey
    private String tenantId;

    /**
     * Together with tenantId this forms the item's full primary key, so a second save with the
     * same pair targets the same item.
     */
    @DynamoDBRangeKey
    private String greenboxUserId;

    @DynamoDBAttribute
    private byte[] userSearchData;

    public UserSearchData() {
    }

    public UserSearchData(String tenantId, String greenboxUserId, byte[] userSearchData) {
        this.tenantId = tenantId;
        this.greenboxUserId = greenboxUserId;
        this.userSearchData = userSearchData;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getGreenboxUserId() {
        return greenboxUserId;
    }

    public void setGreenboxUserId(String greenboxUserId) {
        this.greenboxUserId = greenboxUserId;
    }

    public byte[] getUserSearchData() {
        return userSearchData;
    }

    public void setUserSearchData(byte[] userSearchData) {
        this.userSearchData = userSearchData;
    }
}
