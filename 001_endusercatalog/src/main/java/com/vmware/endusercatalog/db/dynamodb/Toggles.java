/*
 * Maps one row of the DynamoDB table toggles, one item per tenantId, with togglesData as a binary
 * attribute and plain accessors for both fields.
 */
package com.vmware.endusercatalog.db.dynamodb;

import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBAttribute;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBHashKey;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBTable;

@DynamoDBTable(tableName = "toggles")
public class Toggles {

   @DynamoDBHashKey
   private String tenantId;

   @DynamoDBAttribute
   private byte[] togglesData;


   /**
    * The mapper needs this constructor to build an instance before setting its fields from a
    * stored item.
    */
   public Toggles() {
   }

   public Toggles(String tenantId) {
      // Null data leaves an object that holds just the key.
      this(tenantId, null);
   }

   public Toggles(String tenantId, byte[] togglesData) {
      this.tenantId = tenantId;
      this.togglesData = togglesData;
   }

   public String getTenantId() {
      return tenantId;
   }

   public void setTenantId(String tenantId) {
      this.tenantId = tenantId;
   }


   public byte[] getTogglesData() {
      return togglesData;
   }

   public void setTogglesData(byte[] togglesData) {
      this.togglesData = togglesData;
   }


}
