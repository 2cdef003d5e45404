/*
 * Maps one row of the DynamoDB table appRating, keyed by tenantIdAppId as hash key and userId as
 * range key. Lombok generates the accessors, both constructors and a builder named
 * AppRating.Builder.
 */
package com.vmware.endusercatalog.db.dynamodb;

import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBAttribute;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBHashKey;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBRangeKey;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBTable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode
@Builder(builderClassName = "Builder")
@AllArgsConstructor
@NoArgsConstructor
@DynamoDBTable(tableName = "appRating")
public class AppRating {

   @DynamoDBHashKey
   private String tenantIdAppId;

   @DynamoDBRangeKey
   private String userId;

   /**
    * Excluded from equals and hashCode, so two ratings compare equal whenever their keys match.
    */
   @DynamoDBAttribute
   @EqualsAndHashCode.Exclude
   private byte[] appRatingData;
}
