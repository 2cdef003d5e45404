/*
 * Wraps a cache payload: the constructor turns any object into JSON, gzips it and
 * Base64-URL-encodes it, then stores that string with an expiry in epoch milliseconds.
 * getJsonifiedDataToCache writes the wrapper itself under the keys d and t. Jackson rebuilds it
 * through Builder, whose withJsonD marks the string as already encoded.
 * getDecodedAndDecompressedCachedData undoes the encoding and returns the payload's JSON bytes.
 */
package com.vmware.endusercatalog.cache.client.cacheable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.google.common.base.Preconditions;
import com.vmware.endusercatalog.utils.JsonUtils;
import com.vmware.endusercatalog.utils.SerializerException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Instant;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

@JsonDeserialize(builder = EucCacheValue.Builder.class)
public class EucCacheValue implements EucCacheable {
    @JsonProperty("d")
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    private final String cacheableData;

    @JsonProperty("t")
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    private final long cacheExpiryTime;

    public EucCacheValue(Builder builder) {

        Preconditions.checkArgument(builder != null, "Builder cannot be null");
        Preconditions.checkArgument(builder.cacheableData != null, "Cacheable data cannot be null");

        // Only withJsonD, used when Jackson reads a stored entry, sets this flag, so a stored
        // string is kept as is instead of being encoded a second time.
        if (builder.compressedAndEncoded) {
            cacheableData = (String) builder.cacheableData;
        } else {
            cacheableData = compressAndEncodeData(builder.cacheableData);
        }
        // An unset expiry of 0 becomes -1, which lies in the past, so isCacheExpiryWithinAMinute
        // reports true for such an entry.
        cacheExpiryTime = builder.cacheExpiryTimeInMills == 0 ? -1 : builder.cacheExpiryTimeInMills;
    }

    @JsonIgnore
    public byte[] getDecodedAndDecompressedCachedData() {

        var inputStream = new ByteArrayInputStream(Base64.getUrlDecoder().decode(cacheableData));
        int bytesRead = 0;
        byte[] byteBuffer = new byte[1000];

        // Reads the gzip stream in 1000-byte chunks until read returns -1, giving back the exact
        // JSON bytes that compressAndEncodeData wrote; an IOException such as a bad gzip header
        // becomes CacheableDataSerializationException.
        try (var outputStream = new ByteArrayOutputStream(10);
             var gzipInputStream = new GZIPInputStream(inputStream)) {
            while ((bytesRead = gzipInputStream.read(byteBuffer)) != -1) {
                outputStream.write(byteBuffer, 0, bytesRead);
            }
            return outputStream.toByteArray();
        } catch (IOException e) {
            throw new CacheableDataSerializationException(e);
        }

    }

    @JsonIgnore
    public boolean isCacheExpiryWithinAMinute() {
        // Example: an expiry 30_000 ms away gives true and one 90_000 ms away gives false; an
        // expiry already passed gives a negative difference and so true.
        long millisToExpire = cacheExpiryTime - Instant.now().toEpochMilli();
        return millisToExpire < 60_000;
    }

    @JsonIgnore
    public byte[] getJsonifiedDataToCache() {
        return JsonUtils.convertToJsonAsBytes(this);
    }

    public long getCacheExpiryTime() {
        return cacheExpiryTime;
    }

    public static String compressAndEncodeData(Object cacheableData) {
        try (var outputStream = new ByteArrayOutputStream(10);
             var gzipOutputStream = new GZIPOutputStream(outputStream)) {

            // finish writes the gzip trailer before toByteArray is read; the streams close only
            // after the return value is built, so without finish the encoded data would lack its
            // trailer.
            gzipOutputStream.write(JsonUtils.convertToJsonAsBytes(cacheableData));
            gzipOutputStream.flush();
            gzipOutputStream.finish();
            outputStream.flush();
            return Base64.getUrlEncoder().encodeToString(outputStream.toByteArray());
        } catch (SerializerException | IOException e) {
            throw new CacheableDataSerializationException(e);
        }
    }

    /**
     * Jackson calls withJsonD and withJsonT for the keys d and t and skips other keys; code that
     * wraps a fresh payload uses withCacheableData and withCacheExpiryTime instead.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonPOJOBuilder(buildMethodName = "build", withPrefix = "withJson")
    public static class Builder {
        private Object cacheableData;
        private boolean compressedAndEncoded;
        private long cacheExpiryTimeInMills;

        public Builder withCacheableData(Object cacheableData) {
            this.cacheableData = cacheableData;
            return this;
        }

        public Builder withCacheExpiryTime(long cacheExpiryTimeInMills) {
            this.cacheExpiryTimeInMills = cacheExpiryTimeInMills;
            return this;
        }

        private Builder setEncodingStatus(boolean status) {
            this.compressedAndEncoded = status;
            return this;
        }

        public Builder withJsonD(String cachedData) {
            return setEncodingStatus(true).withCacheableData(cachedData);
        }

        public Builder withJsonT(long cacheExpiryTimeInMills) {
            return withCacheExpiryTime(cacheExpiryTimeInMills);
        }

        public EucCacheValue build() {
            return new EucCacheValue(this);
        }
    }
}
