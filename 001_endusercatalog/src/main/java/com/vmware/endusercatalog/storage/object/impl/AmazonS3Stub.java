package com.vmware.endusercatalog.storage.object.impl;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.SdkClientException;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.DeleteObjectRequest;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.PutObjectResult;

import java.util.ArrayList;
import java.util.List;

/**
 * A stub class for AmazonS3. This class is only used to enable the Aws Object Storage Engine logic
 * to be tested without actual AWS.
 */
public class AmazonS3Stub extends AmazonS3Client {
    /**
     * This name is the engine's bucket prefix followed only by digits, so the engine's bucket
     * lookup selects it.
     */
    private static final String S3_BUCKET = "idm-greenbox-cdn-123";

    @Override
    public PutObjectResult putObject(PutObjectRequest putObjectRequest) {
        // The engine ignores the put result, so returning null is enough here.
        return null;
    }

    @Override
    public List<Bucket> listBuckets() {
        List<Bucket> bucketList = new ArrayList<>();
        bucketList.add(new Bucket(S3_BUCKET));
        return bucketList;
    }

    @Override
    public void deleteObject(DeleteObjectRequest deleteObjectRequest)
            throws SdkClientException, AmazonServiceException {

    }

    /**
     * Always reports the bucket as present, so the engine's health check reports up.
     */
    @Override
    public boolean doesBucketExistV2(String bucketName) {
        return true;
    }
}
