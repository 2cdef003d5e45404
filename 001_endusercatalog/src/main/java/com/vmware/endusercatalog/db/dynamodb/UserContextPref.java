/*
 * Maps one row of the DynamoDB table user-context-pref. Its composite primary key is tenantId as
 * hash key plus greenboxCacheId as range key, so one tenant can hold many rows.
 * userContextPrefData carries each row's payload as binary, and plain getters and setters expose
 * all three fields.
 */
package com.vmware.endusercatalog.db.dynamodb;

import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBAttribute;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBHashKey;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBRangeKey;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBTable;

@DynamoDBTable(tableName = "user-context-pref")
public class UserContextPref {

   @DynamoDBHashKey
   private String tenantId;

   @DynamoDBRangeKey
   private String greenboxCacheId;

   @DynamoDBAttribute
   private byte[] userContextPrefData;


   public UserContextPref() {
   }

   public UserContextPref(String tenantId, String greenboxCacheId) {
      // Delegates with null data, producing an object that holds only the two key parts.
      this(tenantId, greenboxCacheId, null);
   }

   public UserContextPref(String tenantId, String greenboxCacheId, byte[] userContextPrefData) {
      this.tenantId = tenantId;
      this.greenboxCacheId = greenboxCacheId;
      this.userContextPrefData = userContextPrefData;
   }

   public String getTenantId() {
      return tenantId;
   }

   public void setTenantId(String tenantId) {
      this.tenantId = tenantId;
   }

   /**
    * Returns the stored array itself rather than a copy.
    */
   public byte[] getUserContextPrefData() {
      return userContextPrefData;
   }

   public void setUserContextPrefData(byte[] userContextPrefData) {
      this.userContextPrefData = userContextPrefData;
   }

   public String getGreenboxCacheId() {
      return greenboxCacheId;
   }

   public void setGreenboxCacheId(String greenboxCacheId) {
      this.greenboxCacheId = greenboxCacheId;
   }
}
