/*
 * Maps one row of the DynamoDB table tenants, keyed by tenantId alone. tenantsData holds the row's
 * payload as a binary attribute, and hand-written accessors expose both fields.
 */
package com.vmware.endusercatalog.db.dynamodb;

import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBAttribute;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBHashKey;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBTable;

// Indicates that CheckStyle will ignore the whole class
//CHECKSTYLE:OFF

@DynamoDBTable(tableName = "tenants")
public class Tenants {

   @DynamoDBHashKey
   private String tenantId;

   @DynamoDBAttribute
   private byte[] tenantsData;

   public Tenants() {
   }

   public Tenants(String tenantId) {
      // Passes null data, so the object carries only the key.
      this(tenantId, null);
   }

   public Tenants(String tenantId, byte[] tenantsData) {
      this.tenantId = tenantId;
      this.tenantsData = tenantsData;
   }

   public String getTenantId() {
      return tenantId;
   }

   public void setTenantId(String tenantId) {
      this.tenantId = tenantId;
   }

   /**
    * Returns the stored array itself, so changes made by the caller show up in this object.
    */
   public byte[] getTenantsData() {
      return tenantsData;
   }

   public void setTenantsData(byte[] tenantsData) {
      this.tenantsData = tenantsData;
   }

}

// Indicates that CheckStyle will stop ignoring

//CHECKSTYLE:ON
