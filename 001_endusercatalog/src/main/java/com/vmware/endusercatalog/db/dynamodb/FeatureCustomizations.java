/*
 * Maps one row of the DynamoDB table featureCustomizations, one item per tenantId, and stores the
 * customization payload as binary. Lombok generates the accessors and an equality based on the
 * key.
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
@DynamoDBTable(tableName = "featureCustomizations")
public class FeatureCustomizations {

   @DynamoDBHashKey
   private String tenantId;

   /**
    * Kept out of equals and hashCode, so only tenantId decides equality.
    */
   @DynamoDBAttribute
   @EqualsAndHashCode.Exclude
   private byte[] customizationsData;

   public FeatureCustomizations() {
   }

   public FeatureCustomizations(String tenantId, byte[] customizationsData) {
      this.tenantId = tenantId;
      this.customizationsData = customizationsData;
   }

}
