/*
 * Maps one row of the DynamoDB table appRatingStatistics, keyed by tenantId with appId as range
 * key. Lombok generates the accessors, both constructors and the AppRatingStatistics.Builder
 * builder.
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
@DynamoDBTable(tableName = "appRatingStatistics")
public class AppRatingStatistics {

   @DynamoDBHashKey
   private String tenantId;

   @DynamoDBRangeKey
   private String appId;

   /**
    * Left out of equals and hashCode, so equality rests on tenantId and appId alone.
    */
   @DynamoDBAttribute
   @EqualsAndHashCode.Exclude
   private byte[] ratingStatisticsData;


}
