/*
 * Exposes the public bucket and object storage calls as static methods, each forwarding to the
 * singleton StorageManager once its arguments pass checks. Every full overload follows the same
 * order: tag the MetaData with this class's TAG, the method name and an NcDomain value, wrap the
 * callback through ApiLogHelper, build a Validate around the wrapped callback and MetaData,
 * register validators and a log line, then stop early if isValid() is false. The shorter overloads
 * pass null MetaData and leave MetaData.get to supply what the rest of the call needs. Results
 * reach the caller only through the callback.
 */
package com.sybenex.android.mop;

import com.sybenex.android.mop.internal.validate.NotEmptyValidator;
import com.sybenex.android.mop.internal.validate.RangeValidator;
import com.sybenex.android.mop.internal.validate.Validate;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * NC Storage object
 */
public class NcStorage {
    /**
     * Simple class name, passed to setApiInfo so each API log entry names NcStorage as its source.
     */
    private static final String TAG = NcStorage.class.getSimpleName();

    /**
     * A value callers can pass as expirationSeconds to updateBucketObject; that method applies no
     * range check to expirationSeconds, so -1 reaches StorageManager unchanged.
     */
    public static final int EXPIRATION_INFINITY = -1;

    /**
     * Shorter overload that delegates with null MetaData, so API info, wrapping and validation all
     * happen once, in the full overload.
     */
    public static void getBuckets(int offset, int count, NcCallback callback) {
        getBuckets(offset, count, callback, null);
    }

    public static void getBuckets(int offset, int count, NcCallback callback,
                                  MetaData metaData) {
        // MetaData.get's result is reassigned to the parameter so that the same tagged instance
        // goes to Validate, the callback wrapper and StorageManager.
        metaData = MetaData.get(metaData).setApiInfo(TAG, "getBuckets",
                NcDomain.NcStorage_GetBuckets);
        // Wrapped before Validate is built, so the callback Validate holds is the logging wrapper
        // and not the caller's raw callback.
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate v = new Validate(callback, metaData);
        // Offset starts at zero, so offset=0 asks for the first page and offset=-1 fails.
        v.addValidator(new RangeValidator("offset", offset).setMin(0));
        // At least one item must be requested, so count=0 fails validation and nothing reaches
        // StorageManager.
        v.addValidator(new RangeValidator("count", count).setMin(1));
        v.setLog("offset=%d, count=%d", offset, count);
        // When any check fails the method returns without calling StorageManager; the caller hears
        // about it only through whatever Validate does with the wrapped callback it was given.
        if (!v.isValid()) {
            return;
        }

        // Offset and count are forwarded as given, with no clamping beyond the minimums checked
        // above.
        StorageManager.get().getBuckets(offset, count, callback, metaData);
    }

    public static void addBucket(String bucketName, JSONObject bucketMetadata,
                                 NcCallback callback) {
        addBucket(bucketName, bucketMetadata, callback, null);
    }

    public static void addBucket(String bucketName, JSONObject bucketMetadata,
                                 NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "addBucket",
                NcDomain.NcStorage_AddBucket);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate v = new Validate(callback, metaData);
        v.addValidator(new NotEmptyValidator("bucketName", bucketName));
        // Unlike addBucketObject, addBucket requires bucketMetadata to pass NotEmptyValidator
        // before the request is made.
        v.addValidator(new NotEmptyValidator("bucketMetadata", bucketMetadata));
        v.setLog("bucketName=%s, bucketMetadata=%s",
                bucketName, bucketMetadata);
        if (!v.isValid()) {
            return;
        }

        // The same MetaData instance tagged at the top is passed on, so StorageManager's work is
        // logged under addBucket.
        StorageManager.get().addBucket(bucketName, bucketMetadata, callback,
                metaData);
    }

    public static void getBucket(String bucketName, NcCallback callback) {
        getBucket(bucketName, callback, null);
    }

    public static void getBucket(String bucketName, NcCallback callback,
                                 MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "getBucket",
                NcDomain.NcStorage_GetBucket);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate v = new Validate(callback, metaData);
        // The bucket name is the only argument checked; an empty name stops the call before
        // StorageManager.
        v.addValidator(new NotEmptyValidator("bucketName", bucketName));
        v.setLog("bucketName=%s", bucketName);
        if (!v.isValid()) {
            return;
        }

        StorageManager.get().getBucket(bucketName, callback, metaData);
    }

    public static void addBucketObject(String bucketName, String objectName,
                                       String objectValue, JSONObject bucketMetadata,
                                       NcCallback callback) {
        addBucketObject(bucketName, objectName, objectValue, bucketMetadata, callback, null);
    }

    public static void addBucketObject(String bucketName, String objectName,
                                       String objectValue, JSONObject bucketMetadata,
                                       NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "addBucketObject",
                NcDomain.NcStorage_AddBucketObject);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate v = new Validate(callback, metaData);
        // Bucket name, object name and value must all pass NotEmptyValidator, and any one failing
        // is enough to stop the call.
        v.addValidator(new NotEmptyValidator("bucketName", bucketName));
        v.addValidator(new NotEmptyValidator("objectName", objectName));
        v.addValidator(new NotEmptyValidator("objectValue", objectValue));
        // bucketMetadata appears in the log line but has no validator, so it can reach
        // StorageManager as null or empty.
        v.setLog("bucketName=%s, objectName=%s, objectValue=%s, bucketMetadata=%s",
                bucketName, objectName, objectValue, bucketMetadata);
        if (!v.isValid()) {
            return;
        }

        StorageManager.get().addBucketObject(bucketName, objectName, objectValue,
                bucketMetadata, callback, metaData);
    }

    public static void getBucketObjects(String bucketName, int offset, int count,
                                        NcCallback callback) {
        getBucketObjects(bucketName, offset, count, callback, null);
    }

    public static void getBucketObjects(String bucketName, int offset, int count,
                                        NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "getBucketObjects",
                NcDomain.NcStorage_GetBucketObjects);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate v = new Validate(callback, metaData);
        v.addValidator(new NotEmptyValidator("bucketName", bucketName));
        // Same paging rules as getBuckets, so a request like bucketName="b", offset=20, count=10
        // passes and offset=-5 or count=0 fails.
        v.addValidator(new RangeValidator("offset", offset).setMin(0));
        v.addValidator(new RangeValidator("count", count).setMin(1));
        v.setLog("bucketName=%s, offset=%d, count=%d",
                bucketName, offset, count);
        if (!v.isValid()) {
            return;
        }

        StorageManager.get().getBucketObjects(bucketName, offset, count,
                callback, metaData);
    }

    public static void getMultipleBucketObjects(JSONArray bucketObjectNames,
                                                NcCallback callback) {
        getMultipleBucketObjects(bucketObjectNames, callback, null);
    }

    public static void getMultipleBucketObjects(JSONArray bucketObjectNames,
                                                NcCallback callback,
                                                MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "getMultipleBucketObjects",
                NcDomain.NcStorage_GetMultipleBucketObjects);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate v = new Validate(callback, metaData);
        // The whole name array is checked for emptiness only; its entries are not inspected here
        // and go to StorageManager as they are.
        v.addValidator(new NotEmptyValidator("bucketObjectNames", bucketObjectNames));
        v.setLog("bucketObjectNames=%s", bucketObjectNames);
        if (!v.isValid()) {
            return;
        }

        StorageManager.get().getMultipleBucketObjects(bucketObjectNames, callback, metaData);
    }

    public static void getBucketObject(String bucketName, String objectName,
                                       NcCallback callback) {
        getBucketObject(bucketName, objectName, callback, null);
    }

    public static void getBucketObject(String bucketName, String objectName,
                                       NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "getBucketObject",
                NcDomain.NcStorage_GetBucketObject);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate v = new Validate(callback, metaData);
        // Both parts of the object address must pass NotEmptyValidator before the lookup runs.
        v.addValidator(new NotEmptyValidator("bucketName", bucketName));
        v.addValidator(new NotEmptyValidator("objectName", objectName));
        v.setLog("bucketName=%s, objectName=%s", bucketName, objectName);
        if (!v.isValid()) {
            return;
        }

        StorageManager.get().getBucketObject(bucketName, objectName,
                callback, metaData);
    }

    public static void updateBucketObject(String bucketName, String objectName,
                                          String objectValue, int expirationSeconds,
                                          NcCallback callback) {
        updateBucketObject(bucketName, objectName, objectValue, expirationSeconds,
                callback, null);
    }

    public static void updateBucketObject(String bucketName, String objectName,
                                          String objectValue, int expirationSeconds,
                                          NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "updateBucketObject",
                NcDomain.NcStorage_UpdateBucketObject);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate v = new Validate(callback, metaData);
        v.addValidator(new NotEmptyValidator("bucketName", bucketName));
        v.addValidator(new NotEmptyValidator("objectName", objectName));
        v.addValidator(new NotEmptyValidator("objectValue", objectValue));
        // expirationSeconds is logged but not validated, so any int, including
        // EXPIRATION_INFINITY, is forwarded.
        v.setLog("bucketName=%s, objectName=%s, objectValue=%s, expirationSeconds = %d",
                bucketName, objectName, objectValue, expirationSeconds);
        if (!v.isValid()) {
            return;
        }

        StorageManager.get().updateBucketObject(bucketName, objectName, objectValue,
                expirationSeconds, callback, metaData);
    }

    public static void removeBucketObject(String bucketName, String objectName,
                                          NcCallback callback) {
        removeBucketObject(bucketName, objectName, callback, null);
    }

    public static void removeBucketObject(String bucketName, String objectName,
                                          NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "removeBucketObject",
                NcDomain.NcStorage_RemoveBucketObject);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate v = new Validate(callback, metaData);
        // Removal needs both the bucket and the object name; checking them here stops the call
        // before any request is made.
        v.addValidator(new NotEmptyValidator("bucketName", bucketName));
        v.addValidator(new NotEmptyValidator("objectName", objectName));
        v.setLog("bucketName=%s, objectName=%s", bucketName, objectName);
        if (!v.isValid()) {
            return;
        }

        StorageManager.get().removeBucketObject(bucketName, objectName,
                callback, metaData);
    }

    public static void removeBucket(String bucketName, NcCallback callback) {
        removeBucket(bucketName, callback, null);
    }

    public static void removeBucket(String bucketName, NcCallback callback,
                                    MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "removeBucket",
                NcDomain.NcStorage_RemoveBucket);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate v = new Validate(callback, metaData);
        // Only the bucket name is checked before removal; what happens to objects still in the
        // bucket is left to StorageManager.
        v.addValidator(new NotEmptyValidator("bucketName", bucketName));
        v.setLog("bucketName=%s", bucketName);
        if (!v.isValid()) {
            return;
        }

        // Forwarded with the wrapped callback, so the result of the removal also passes through
        // ApiLogHelper's wrapper.
        StorageManager.get().removeBucket(bucketName, callback, metaData);
    }
}
