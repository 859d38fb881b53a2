package com.sybenex.android.mop;

import android.text.TextUtils;

import com.sybenex.android.mop.apigate.NcJSONObject;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The user's buckets of named string objects on the API gate (NcStorage). Every call needs the
 * stored session, which is sent as the access token; without one it takes the logout path and no
 * request is made. Replies are passed through. No endpoint is known from the source, so the paths
 * below were chosen: /storage/v1.0/my/buckets[/{bucket}[/objects[/{object}]]] and
 * /storage/v1.0/my/objects for the multi-object read. Names are URL-encoded into one path segment.
 */
class StorageManager extends BaseManager {

    private static final String BUCKETS_PATH = "/storage/v1.0/my/buckets";
    private static final String OBJECTS_PATH = "/storage/v1.0/my/objects";

    // Volley request methods
    private static final int GET = 0;
    private static final int POST = 1;
    private static final int PUT = 2;
    private static final int DELETE = 3;

    private static StorageManager mInstance;

    private StorageManager() {
    }

    static StorageManager get() {
        if (mInstance == null) {
            synchronized (StorageManager.class) {
                if (mInstance == null) {
                    mInstance = new StorageManager();
                }
            }
        }
        return mInstance;
    }

    void getBuckets(int offset, int count, NcCallback callback, MetaData meta) {
        send(GET, String.format("%s?offset=%d&count=%d", BUCKETS_PATH, offset, count), null, callback, meta);
    }

    void addBucket(String bucketName, JSONObject bucketMetadata, NcCallback callback, MetaData meta) {
        NcJSONObject params = new NcJSONObject();
        params.put("bucket_name", bucketName);
        params.put("bucket_metadata", bucketMetadata);
        send(POST, BUCKETS_PATH, params, callback, meta);
    }

    void getBucket(String bucketName, NcCallback callback, MetaData meta) {
        send(GET, bucketPath(bucketName), null, callback, meta);
    }

    /**
     * bucketMetadata is optional; when given, it is sent for a bucket created on the fly.
     */
    void addBucketObject(String bucketName, String objectName, String objectValue, JSONObject bucketMetadata,
                         NcCallback callback, MetaData meta) {
        NcJSONObject params = new NcJSONObject();
        params.put("object_name", objectName);
        params.put("object_value", objectValue);
        if (bucketMetadata != null) {
            params.put("bucket_metadata", bucketMetadata);
        }
        send(POST, bucketPath(bucketName) + "/objects", params, callback, meta);
    }

    void getBucketObjects(String bucketName, int offset, int count, NcCallback callback, MetaData meta) {
        send(GET, String.format("%s/objects?offset=%d&count=%d", bucketPath(bucketName), offset, count), null, callback, meta);
    }

    /**
     * bucketObjectNames is sent as given, e.g. [{"bucket_name":"b","object_name":"o"}, …].
     */
    void getMultipleBucketObjects(JSONArray bucketObjectNames, NcCallback callback, MetaData meta) {
        NcJSONObject params = new NcJSONObject();
        params.put("bucket_object_names", bucketObjectNames);
        send(POST, OBJECTS_PATH, params, callback, meta);
    }

    void getBucketObject(String bucketName, String objectName, NcCallback callback, MetaData meta) {
        send(GET, objectPath(bucketName, objectName), null, callback, meta);
    }

    /**
     * expirationSeconds is sent unchanged; NcStorage.EXPIRATION_INFINITY (-1) means no expiry.
     */
    void updateBucketObject(String bucketName, String objectName, String objectValue, int expirationSeconds,
                            NcCallback callback, MetaData meta) {
        NcJSONObject params = new NcJSONObject();
        params.put("object_value", objectValue);
        params.put("expiration_seconds", expirationSeconds);
        send(PUT, objectPath(bucketName, objectName), params, callback, meta);
    }

    void removeBucketObject(String bucketName, String objectName, NcCallback callback, MetaData meta) {
        send(DELETE, objectPath(bucketName, objectName), null, callback, meta);
    }

    void removeBucket(String bucketName, NcCallback callback, MetaData meta) {
        send(DELETE, bucketPath(bucketName), null, callback, meta);
    }

    private static String bucketPath(String bucketName) {
        return BUCKETS_PATH + "/" + segment(bucketName);
    }

    private static String objectPath(String bucketName, String objectName) {
        return bucketPath(bucketName) + "/objects/" + segment(objectName);
    }

    /**
     * Form encoding writes a space as '+', which a path keeps literally, so it becomes %20.
     */
    private static String segment(String name) {
        return Utils.UrlEncode(name).replace("+", "%20");
    }

    /**
     * Session check, request with the session token, data passed through on success, errors through
     * checkSessionError. meta must be non-null because its domain is read.
     */
    private void send(int method, String path, NcJSONObject params, final NcCallback callback, final MetaData meta) {
        String session = NcPreference.getSession();
        if (TextUtils.isEmpty(session)) {
            logoutInternalWithCallback(meta.getApiDomain(), callback);
            return;
        }

        NcAccessToken token = new NcAccessToken(NcAccessToken.Type.SESSION, session);
        new NcHttpRequest(method, path, params, token, passThrough(callback, meta)).execute(meta);
    }
}
