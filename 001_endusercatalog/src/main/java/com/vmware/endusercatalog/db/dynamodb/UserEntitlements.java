/*
 * Maps one item of the DynamoDB table userEntitlements. The tenant id is the hash key, the cache
 * id is the range key, and the payload is an opaque byte array. The DynamoDB mapper builds
 * instances through the public no-argument constructor and the setters, so both must stay
 * available.
 */
package com.vmware.endusercatalog.db.dynamodb;

import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBAttribute;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBHashKey;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBRangeKey;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBTable;

@DynamoDBTable(tableName = "userEntitlements")
public class UserEntitlements {
    @DynamoDBHashKey
    private String tenantId;

    @DynamoDBRangeKey
    private String greenboxCacheId;

    @DynamoDBAttribute
    private byte[] userEntitlementData;

    public UserEntitlements() {
    }

    /**
     * Leaves the payload null, so the object carries only the two key values.
     */
    public UserEntitlements(String tenantId, String cacheId) {
        this(tenantId, cacheId, null);
    }

    public UserEntitlements(String tenantId, String cacheId, byte[] userEntitlementData) {
        this.tenantId = tenantId;
        this.greenboxCacheId = cacheId;
        this.userEntitlementData = userEntitlementData;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public byte[] getUserEntitlementData() {
        return userEntitlementData;
    }

    public void setUserEntitlementData(byte[] userEntitlementData) {
        this.userEntitlementData = userEntitlementData;
    }

    public String getGreenboxCacheId() {
        return greenboxCacheId;
    }

    public void setGreenboxCacheId(String greenboxCacheId) {
        this.greenboxCacheId = greenboxCacheId;
    }
}
