/*
 * Maps one row of the DynamoDB table app-preferences for the DynamoDB mapper. tenantId and
 * greenboxUserId together form the composite primary key, and appPreferencesData holds the row's
 * payload as a binary attribute. Plain getters and setters expose each field, and the constructors
 * fill in the key with or without data.
 */
package com.vmware.endusercatalog.db.dynamodb;

import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBAttribute;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBHashKey;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBRangeKey;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBTable;

// Indicates that CheckStyle will ignore the whole class
//CHECKSTYLE:OFF

@DynamoDBTable(tableName = "app-preferences")
public class AppPreferences {

   @DynamoDBHashKey
   private String tenantId;

   @DynamoDBRangeKey
   private String greenboxUserId;

   @DynamoDBAttribute
   private byte[] appPreferencesData;

   /**
    * The mapper needs this no-argument constructor to create an instance before filling it from a
    * stored item.
    */
   public AppPreferences() {
   }

   public AppPreferences(String tenantId, String greenboxUserId) {
      // Delegates with null data, which gives an object that holds only the key.
      this(tenantId, greenboxUserId, null);
   }

   public AppPreferences(String tenantId, String greenboxUserId, byte[] appPreferencesData) {
      this.tenantId = tenantId;
      this.greenboxUserId = greenboxUserId;
      this.appPreferencesData = appPreferencesData;
   }

   public String getTenantId() {
      return tenantId;
   }

   public void setTenantId(String tenantId) {
      this.tenantId = tenantId;
   }

   public byte[] getAppPreferencesData() {
      return appPreferencesData;
   }

   public void setAppPreferencesData(byte[] appPreferencesData) {
      this.appPreferencesData = appPreferencesData;
   }

   public String getGreenboxUserId() {
      return greenboxUserId;
   }

   public void setGreenboxUserId(String greenboxUserId) {
      this.greenboxUserId = greenboxUserId;
   }

}

// Indicates that CheckStyle will stop ignoring

//CHECKSTYLE:ON
