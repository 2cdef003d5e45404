/*
 * Maps one row of the DynamoDB table branding, keyed only by tenantId, with its payload kept as a
 * binary attribute and accessors generated by Lombok.
 */
package com.vmware.endusercatalog.db.dynamodb;

import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBAttribute;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBHashKey;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBTable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode
@DynamoDBTable(tableName = "branding")
public class Branding {

   @DynamoDBHashKey
   private String tenantId;

   /**
    * Not part of equals or hashCode, so equality compares tenantId only.
    */
   @DynamoDBAttribute
   @EqualsAndHashCode.Exclude
   private byte[] brandingData;

   public Branding() {
   }

   public Branding(String tenantId, byte[] brandingData) {
      this.tenantId = tenantId;
      this.brandingData = brandingData;
   }

}
