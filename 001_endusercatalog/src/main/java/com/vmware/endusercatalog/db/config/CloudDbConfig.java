/*
 * Under the cloudStorage profile, builds the storage beans: a DynamoDB-backed persistence engine,
 * a Workspace engine for tenant data, an S3-backed object storage engine and a KMS config
 * encrypter. Each AWS client comes from its builder's default client unless its endpoint property
 * is set; then it targets that endpoint in awsRegion. Before the DynamoDB engine is returned, its
 * tables are created when an endpoint is set, and then updated with the configured read and write
 * capacity.
 */
package com.vmware.endusercatalog.db.config;

import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDB;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.vmware.endusercatalog.db.PersistenceEngine;
import com.vmware.endusercatalog.db.dynamodb.DynamoDbPersistenceEngine;
import com.vmware.endusercatalog.db.workspace.WorkspacePersistenceEngine;
import com.vmware.endusercatalog.storage.object.ObjectStorageEngine;
import com.vmware.endusercatalog.storage.object.impl.AwsS3ObjectStorageEngine;
import com.vmware.horizon.api.ConfigEncrypter;
import com.vmware.vidm.common.encrypter.KmsConfigEncrypterImpl;

import java.io.IOException;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

@Profile({"cloudStorage"})
@Configuration
public class CloudDbConfig {

    // Capacity handed to both createTables and updateTables; unset, read and write capacity are
    // each 5.
    @Value("${euc.db.dynamo.read.capacity:5}")
    private long readCapacity;

    @Value("${euc.db.dynamo.write.capacity:5}")
    private long writeCapacity;

    // When set, the clients send to this endpoint (an S3 or DynamoDB compatible server) and region
    // instead of the ones the AWS provider chain gives; S3 then uses path-style bucket addresses.
    @Value("${euc.aws.s3.endpoint:}")
    private String s3Endpoint;

    @Value("${euc.aws.dynamodb.endpoint:}")
    private String dynamoDbEndpoint;

    // Read only when an endpoint is set; the default clients do not use this value.
    @Value("${euc.aws.region:us-east-1}")
    private String awsRegion;

    // Same bean name as the SQL profile's engine, so callers inject one persistenceEngine under
    // either profile.
    @Bean(name = "persistenceEngine")
    public PersistenceEngine createCloudPersistenceEngine() throws IOException {
        return createDynamoDbPersistenceEngine();
    }

    @Bean(name = "tenantPersistenceEngine")
    public PersistenceEngine createCloudTenantPersistenceEngine() {
        return new WorkspacePersistenceEngine();
    }

    @Bean(name = "objectStorageEngine")
    public ObjectStorageEngine createObjectStorageEngine() throws IOException {
        return createAwsS3ObjectStorageEngine();
    }

    private ObjectStorageEngine createAwsS3ObjectStorageEngine() {
        // An empty property, the default, selects defaultClient; any other value builds a client
        // for that endpoint and awsRegion with path-style access.
        return getAwsS3ObjectStorageEngine(s3Endpoint.isEmpty() ? AmazonS3ClientBuilder.defaultClient()
                : AmazonS3ClientBuilder.standard().withEndpointConfiguration(new EndpointConfiguration(s3Endpoint, awsRegion))
                        .withPathStyleAccessEnabled(true).build());
    }

    private ObjectStorageEngine getAwsS3ObjectStorageEngine(final AmazonS3 amazonS3) {
        return new AwsS3ObjectStorageEngine(amazonS3);
    }

    public PersistenceEngine createDynamoDbPersistenceEngine() {
        // Same choice as for S3: an empty dynamoDbEndpoint selects the default client, otherwise
        // the endpoint and awsRegion are used, without the path-style option.
        return getDynamoDbPersistenceEngine(dynamoDbEndpoint.isEmpty() ? AmazonDynamoDBClientBuilder.defaultClient()
                : AmazonDynamoDBClientBuilder.standard().withEndpointConfiguration(new EndpointConfiguration(dynamoDbEndpoint, awsRegion)).build());
    }

    @Bean
    public ConfigEncrypter getConfigEncrypter() {
        // The KMS encrypter is given no region here.
        final Optional<String> currentAwsRegion = Optional.empty();
        return new KmsConfigEncrypterImpl(currentAwsRegion);
    }

    private DynamoDbPersistenceEngine getDynamoDbPersistenceEngine(final AmazonDynamoDB amazonDynamoDB) {
        final DynamoDbPersistenceEngine dynamoDbPersistenceEngine = new DynamoDbPersistenceEngine(amazonDynamoDB);
        if (!dynamoDbEndpoint.isEmpty()) {
            // A server at a set endpoint starts empty: its tables are made here, as updateTables needs them.
            dynamoDbPersistenceEngine.createTables(readCapacity, writeCapacity);
        }
        // Runs for both kinds of client; with the default client no tables are created here, so
        // the update relies on them already existing.
        dynamoDbPersistenceEngine.updateTables(readCapacity, writeCapacity);
        return dynamoDbPersistenceEngine;
    }
}
