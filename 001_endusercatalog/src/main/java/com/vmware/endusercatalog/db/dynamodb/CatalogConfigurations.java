/*
 * Maps one row of the DynamoDB table catalogConfigurations, one item per tenantId, and holds the
 * configuration payload as binary. Lombok supplies the getters, setters, equals and hashCode.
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
@DynamoDBTable(tableName = "catalogConfigurations")
public class CatalogConfigurations {

   @DynamoDBHashKey
   private String tenantId;

   /**
    * Excluded from equality, so two objects with the same tenantId are equal whatever their data.
    */
   @DynamoDBAttribute
   @EqualsAndHashCode.Exclude
   private byte[] configurationsData;

   public CatalogConfigurations() {
   }

   public CatalogConfigurations(String tenantId, byte[] configurationsData) {
      this.tenantId = tenantId;
      this.configurationsData = configurationsData;
   }

}
