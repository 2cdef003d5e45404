/*
 * Stores objects in an S3 bucket by turning a tenant id and content id, or a bare content id for
 * system objects, into one key string. Each method issues a single S3 request for that key, except
 * deleteObjects, which pages through a prefix listing. Every request first resolves the bucket
 * name through getS3BucketName, which finds the name on first use and caches it. S3 error
 * responses become ObjectContentBadRequestException carrying S3's error code and message.
 * Client-side and stream failures become exceptions specific to the operation. health() reports up
 * only when the resolved bucket answers an existence check.
 */
package com.vmware.endusercatalog.storage.object.impl;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.SdkClientException;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.DeleteObjectRequest;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ListObjectsV2Request;
import com.amazonaws.services.s3.model.ListObjectsV2Result;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.vmware.endusercatalog.repositories.DeleteObjectContentException;
import com.vmware.endusercatalog.repositories.DeleteObjectsException;
import com.vmware.endusercatalog.repositories.GetObjectContentException;
import com.vmware.endusercatalog.repositories.ObjectContentBadRequestException;
import com.vmware.endusercatalog.repositories.ObjectStorageNotFoundException;
import com.vmware.endusercatalog.repositories.PutObjectContentException;
import com.vmware.endusercatalog.storage.object.ObjectContent;
import com.vmware.endusercatalog.storage.object.ObjectStorageEngine;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.actuate.health.Health;
import org.springframework.context.annotation.Bean;

/**
 * The class is used for storing objects using AWS S3 service.
 * <p>
 * The object key is composed of tenants/assets/tenantId/contentId for tenant's objects (e.g.
 * Images) And for system level objects we use app-v2/graphics/contentId.
 * <p>
 * This class uses lazy initialization for s3Bucket name. The bucket name is obtained by filtering
 * on s3 bucket which matches idm-greenbox-cdn- followed by digits.
 */
public class AwsS3ObjectStorageEngine implements ObjectStorageEngine {

    @SuppressFBWarnings(justification = "generated code")
    private static final Logger LOGGER = LoggerFactory.getLogger(AwsS3ObjectStorageEngine.class);

    /**
     * A bucket qualifies when its name is this prefix followed by digits only; see
     * getS3BucketName.
     */
    private static final String S3_BUCKET_PREFIX = "idm-greenbox-cdn-";

    private static final String S3_DEFAULT_LOGO_LOCATION = "app-v2/graphics";

    private static final String S3_TENANT_ASSETS_FOLDER = "tenants/assets";

    private static final String S3_KEY_SEPARATOR = "/";

    /**
     * The field is static, so after one instance resolves the bucket, every instance in the JVM
     * reuses the name without listing buckets again.
     */
    private static String s3BucketName;

    private final AmazonS3 s3;

    /**
     * The client is passed in, so tests can supply AmazonS3Stub, which answers listBuckets,
     * putObject and deleteObject without network access.
     */
    public AwsS3ObjectStorageEngine(AmazonS3 s3) {
        this.s3 = s3;
    }

    @Override
    public void saveObject(String tenantId, String contentId,
            ObjectContent objectContent) {
        validateTenantId(tenantId);
        validateContentId(contentId);
        validateObjectContent(objectContent);

        // For example, tenant "t1" and content "logo.png" give the key
        // "tenants/assets/t1/logo.png".
        final String s3ObjectKey = getTenantS3ObjectKey(tenantId, contentId);
        doSaveObject(s3ObjectKey, objectContent);
    }


    @Override
    public void saveSystemObject(String contentId, ObjectContent objectContent) {
        validateContentId(contentId);
        validateObjectContent(objectContent);

        // For example, "logo.png" gives "app-v2/graphics/logo.png". That key lies outside every
        // tenant folder, so deleteObjects never removes it.
        final String s3ObjectKey = getSystemS3ObjectKey(contentId);
        doSaveObject(s3ObjectKey, objectContent);

    }

    private void doSaveObject(String s3ObjectKey, ObjectContent objectContent) {
        // Try-with-resources closes the content's stream whether the upload succeeds or fails.
        try (InputStream inputStream = objectContent.getInputStream()) {
            LOGGER.info("Making put request to AWS S3 for Bucket: {} with objectKey: {}",
                    s3BucketName, s3ObjectKey);

            ObjectMetadata s3ObjectMetadata = new ObjectMetadata();
            // The content type is stored with the object so that S3ObjectWrapper can return it
            // when the object is read back.
            s3ObjectMetadata.setContentType(objectContent.getContentType());

            PutObjectRequest putObjectRequest = new PutObjectRequest(getS3BucketName(),
                    s3ObjectKey, inputStream, s3ObjectMetadata);
            s3.putObject(putObjectRequest);
        } catch (AmazonServiceException e) {
            // AmazonServiceException extends SdkClientException, so it has to be caught first.
            // Otherwise every S3 error response would be reported as a put failure instead of a
            // bad request carrying S3's code.
            throw new ObjectContentBadRequestException(e, e.getErrorCode(), e.getErrorMessage());
        } catch (SdkClientException | IOException e) {
            LOGGER.error("Put Request to AWS S3 Bucket: {} with objectKey: {} failed.",
                    s3BucketName, s3ObjectKey);
            // Network failures, credential failures and stream-read IOExceptions end up here,
            // reported with the key and the bucket.
            throw new PutObjectContentException(e, s3ObjectKey, s3BucketName);
        }
    }

    @Override
    public void deleteObject(String tenantId, String contentId) {
        validateTenantId(tenantId);
        validateContentId(contentId);

        String s3ObjectKey = getTenantS3ObjectKey(tenantId, contentId);

        try {
            LOGGER.info("Making delete request to AWS S3 for Bucket: {} with objectKey: {}",
                    s3BucketName, s3ObjectKey);
            // S3 answers a delete of a missing key with success, so deleting an absent object does
            // not throw.
            s3.deleteObject(new DeleteObjectRequest(getS3BucketName(), s3ObjectKey));
        } catch (AmazonServiceException e) {
            throw new ObjectContentBadRequestException(e, e.getErrorCode(), e.getErrorMessage());
        } catch (SdkClientException e) {
            LOGGER.error("Delete Request to AWS S3 Bucket: {} with objectKey: {} failed.",
                    s3BucketName, s3ObjectKey);
            throw new DeleteObjectContentException(e, s3ObjectKey, s3BucketName);
        }
    }


    /**
     * The method iterates over the tenant objects and deletes them one by one.
     */
    @Override
    public void deleteObjects(String tenantId) {
        validateTenantId(tenantId);
        try {
            // Lists by the tenant folder prefix, so every key under "tenants/assets/<tenantId>/" is
            // selected.
            ListObjectsV2Request req = new ListObjectsV2Request()
                    .withBucketName(getS3BucketName())
                    .withPrefix(getTenantFolder(tenantId));

            // A null result skips the loop and deletes nothing.
            ListObjectsV2Result result = s3.listObjectsV2(req);
            if (result != null) {
                boolean hasMore;
                do {
                    for (S3ObjectSummary objectSummary : result.getObjectSummaries()) {
                        LOGGER.info("Making delete request to AWS S3 for Bucket: {} with objectKey: {}",
                                s3BucketName, objectSummary.getKey());
                        // Each key gets its own delete request, so a failure partway through
                        // leaves the earlier keys deleted and the later ones in place. The cached
                        // bucket name is already set here, because building the request resolved
                        // it.
                        s3.deleteObject(s3BucketName, objectSummary.getKey());
                    }
                    // Fetch the next page of the listing, if any
                    hasMore = result.isTruncated();
                    if (hasMore) {
                        // S3 returns at most 1000 keys per page by default. For example, 2500 keys
                        // come back as three pages: the first two are truncated and carry a
                        // continuation token, and the third is not.
                        req.setContinuationToken(result.getNextContinuationToken());
                        result = s3.listObjectsV2(req);
                    }
                } while (hasMore);
            }
        } catch (AmazonServiceException e) {
            throw new ObjectContentBadRequestException(e, e.getErrorCode(), e.getErrorMessage());
        } catch (SdkClientException e) {
            LOGGER.error("Delete Objects Request to AWS S3 Bucket: {} with tenantId: {} failed.",
                    s3BucketName, tenantId);
            throw new DeleteObjectsException(e, tenantId, s3BucketName);
        }
    }

    @Override
    public Optional<ObjectContent> getObject(String tenantId, String contentId) {
        validateTenantId(tenantId);
        validateContentId(contentId);

        final String s3ObjectKey = getTenantS3ObjectKey(tenantId, contentId);

        try {
            LOGGER.info("Making get request to AWS S3 for Bucket: {} with objectKey: {}",
                    s3BucketName, s3ObjectKey);
            // Checking existence first turns a missing key into Optional.empty() instead of the
            // error S3 raises for a get on an absent key. The cost is two requests when the object
            // exists.
            if (s3.doesObjectExist(getS3BucketName(), s3ObjectKey)) {
                GetObjectRequest getObjectRequest = new GetObjectRequest(s3BucketName, s3ObjectKey);
                // The wrapper holds the open S3 response stream, so the caller must read it and
                // close it to release the connection.
                return Optional.of(new S3ObjectWrapper(s3.getObject(getObjectRequest)));
            }
        } catch (AmazonServiceException e) {
            throw new ObjectContentBadRequestException(e, e.getErrorCode(), e.getErrorMessage());
        } catch (SdkClientException e) {
            LOGGER.error("Get Request to AWS S3 Bucket: {} with objectKey: {} failed.", s3BucketName,
                    s3ObjectKey);
            throw new GetObjectContentException(e, s3ObjectKey, s3BucketName);
        }
        return Optional.empty();
    }

    @Override
    public boolean doesObjectExist(String tenantId, String contentId) {
        validateTenantId(tenantId);
        validateContentId(contentId);

        final String s3ObjectKey = getTenantS3ObjectKey(tenantId, contentId);
        try {
            LOGGER.info(
                    "Making doesObjectExist request to AWS S3 for Bucket: {} with objectKey: {}",
                    s3BucketName, s3ObjectKey);
            // A missing key returns false; only request failures throw.
            return s3.doesObjectExist(getS3BucketName(), s3ObjectKey);
        } catch (AmazonServiceException e) {
            throw new ObjectContentBadRequestException(e, e.getErrorCode(), e.getErrorMessage());
        } catch (SdkClientException e) {
            LOGGER.error("Get doesObjectExist to AWS S3 Bucket: {} with objectKey: {} failed.",
                    s3BucketName, s3ObjectKey);
            throw new GetObjectContentException(e, s3ObjectKey, s3BucketName);
        }
    }

    /**
     * For example, tenant "t1" gives the listing prefix "tenants/assets/t1/".
     */
    private String getTenantFolder(String tenantId) {
        StringBuilder sb = new StringBuilder();
        sb.append(S3_TENANT_ASSETS_FOLDER);
        sb.append(S3_KEY_SEPARATOR);
        sb.append(tenantId);
        // The trailing separator keeps the listing for tenant "t1" from also matching the keys of
        // tenant "t10".
        sb.append(S3_KEY_SEPARATOR);

        return sb.toString();
    }

    /**
     * This builds the same prefix as getTenantFolder plus the content id, so every key that
     * saveObject writes falls inside deleteObjects' listing.
     */
    private String getTenantS3ObjectKey(String tenantId, String contentId) {
        StringBuilder sb = new StringBuilder();
        sb.append(S3_TENANT_ASSETS_FOLDER);
        sb.append(S3_KEY_SEPARATOR);
        sb.append(tenantId);
        sb.append(S3_KEY_SEPARATOR);
        sb.append(contentId);

        return sb.toString();
    }

    private String getSystemS3ObjectKey(String contentId) {
        StringBuilder sb = new StringBuilder();
        sb.append(S3_DEFAULT_LOGO_LOCATION);
        sb.append(S3_KEY_SEPARATOR);
        sb.append(contentId);

        return sb.toString();
    }

    private String getS3BucketName() {
        // The lock makes the first resolution happen once at a time, so concurrent callers do not
        // list buckets in parallel.
        synchronized (this) {
            String bucketName = s3BucketName;
            if (Objects.isNull(bucketName)) {
                for (Bucket bucket : s3.listBuckets()) {
                    // String.matches needs the whole name to match, so the prefix plus "7"
                    // qualifies while the prefix plus "7-old" does not. The first match in listing
                    // order wins.
                    if (bucket.getName().matches(S3_BUCKET_PREFIX + "\\d+$")) {
                        bucketName = bucket.getName();
                        s3BucketName = bucketName;
                        break;
                    }
                }
                // When no bucket matches, the static field stays null. The next call then lists
                // buckets again instead of keeping the failure.
                if (bucketName == null) {
                    LOGGER.error("S3 bucket error. Bucket with prefix : '{}' was not found in S3",
                            S3_BUCKET_PREFIX);
                    throw new ObjectStorageNotFoundException(null, "S3 Bucket");
                }
            }
            return bucketName;
        }
    }

    @Bean
    public Health health() {
        if (checkIfS3BucketIsReachable()) {
            return Health.up().build();
        }
        return Health.down().build();
    }

    private boolean checkIfS3BucketIsReachable() {
        boolean isReachable;
        try {
            // Resolving the bucket name here also primes the cache for later requests.
            isReachable = s3.doesBucketExistV2(getS3BucketName());
        } catch (SdkClientException e) {
            // Any SDK client failure, including an S3 error response, is reported as down instead
            // of being thrown, so a health check gets a status and not an exception.
            LOGGER.error("Health of Amazon S3 is down. The bucket is not reachable.", e);
            isReachable = false;
        }
        return isReachable;
    }
}
