package com.vmware.endusercatalog.api;

import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDB;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.TestPropertySource;

/**
 * Starts the API with the cloud profiles (DynamoDB, S3, tenants on the identity server's storage
 * API, memcached) against local servers that this class starts once per JVM: dynalite (installed
 * by .ci/run into .ci/cloud), s3proxy (its jar in the local Maven repository) and memcached. The
 * bucket is made here, as the cloud's own setup makes it (the API makes the tables at a set endpoint).
 */
@ActiveProfiles(value = {"cloudStorage", "realOutbound", "awsDistCache"}, inheritProfiles = false)
@TestPropertySource(properties = {"euc.aws.dynamodb.endpoint=http://127.0.0.1:18000",
        "euc.aws.s3.endpoint=http://127.0.0.1:18001", "euc.aws.elasticache.endpoint.address=127.0.0.1:18002",
        "euc.greenbox.telemetry.analytics.url=http://127.0.0.1:19011",
        "euc.vac.push.scheduler.initialDelay.seconds=1", "euc.vac.push.scheduler.fixedDelay.seconds=1",
        "euc.userEntitlements.scheduler.initialDelay.seconds=1", "euc.userEntitlements.scheduler.fixedDelay.seconds=2",
        "euc.greenbox.client.secret=E++oS4IyipI7Gw+a5h14dy9ZLK7CPKWkn5FFb2Q9XmK1CWEao8Q53L67ag=="})
public abstract class CloudTestSupport extends ApiTestSupport {

    static final String BUCKET = "idm-greenbox-cdn-1";
    static final AmazonDynamoDB DYNAMO_DB;
    static final AmazonS3 S3;

    static {
        try {
            Path root = Paths.get("..").toAbsolutePath().normalize();
            Path s3proxyJar = Paths.get(System.getProperty("user.home"),
                    ".m2/repository/org/gaul/s3proxy/2.6.0/s3proxy-2.6.0-jar-with-dependencies.jar");
            Path s3proxyProperties = Files.createTempFile("s3proxy", ".properties");
            Files.write(s3proxyProperties, Arrays.asList("s3proxy.endpoint=http://127.0.0.1:18001",
                    "s3proxy.authorization=none", "jclouds.provider=transient", "jclouds.identity=local", "jclouds.credential=local"));
            start(18000, "node", root.resolve(".ci/cloud/node_modules/dynalite/cli.js").toString(),
                    "--host", "127.0.0.1", "--port", "18000", "--createTableMs", "0");
            start(18001, "java", "-jar", s3proxyJar.toString(), "--properties", s3proxyProperties.toString());
            start(18002, "memcached", "-l", "127.0.0.1", "-p", "18002", "-U", "0", "-u", "root");
            System.setProperty("aws.accessKeyId", "local");
            System.setProperty("aws.secretKey", "local");
            DYNAMO_DB = AmazonDynamoDBClientBuilder.standard()
                    .withEndpointConfiguration(new EndpointConfiguration("http://127.0.0.1:18000", "us-east-1")).build();
            S3 = AmazonS3ClientBuilder.standard().withPathStyleAccessEnabled(true)
                    .withEndpointConfiguration(new EndpointConfiguration("http://127.0.0.1:18001", "us-east-1")).build();
            if (!S3.doesBucketExistV2(BUCKET)) {
                S3.createBucket(BUCKET);
            }
            // The key that encrypted euc.greenbox.client.secret above, as the cloud keeps it.
            System.setProperty("euc.kms.key.file",
                    Paths.get(CloudTestSupport.class.getResource("/cloud-kms.key").toURI()).toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts a server (ended with the JVM) and waits up to 30 s for its port. */
    private static void start(int port, String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(new File(System.getProperty("java.io.tmpdir"), "cloud-test-" + port + ".log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(200)) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (Exception notYet) {
                if (!process.isAlive()) {
                    break;
                }
            }
        }
        throw new IllegalStateException(List.of(command) + " did not start on port " + port);
    }
}
