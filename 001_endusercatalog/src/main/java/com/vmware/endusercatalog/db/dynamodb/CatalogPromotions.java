/*
 * Maps one row of the DynamoDB table catalogPromotions, keyed by tenantId, with promotionsData as
 * a binary attribute and Lombok getters and setters.
 */
package com.vmware.endusercatalog.db.dynamodb;

import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBAttribute;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBHashKey;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBTable;

import lombok.Getter;
import lombok.Setter;

/**
 * Without equals or hashCode, two instances are equal only when they are the same object.
 */
@Getter
@Setter
@DynamoDBTable(tableName = "catalogPromotions")
public class CatalogPromotions {

   @DynamoDBHashKey
   private String tenantId;

   @DynamoDBAttribute
   private byte[] promotionsData;

   public CatalogPromotions() {
   }

   public CatalogPromotions(String tenantId, byte[] promotionsData) {
      this.tenantId = tenantId;
      this.promotionsData = promotionsData;
   }
}
