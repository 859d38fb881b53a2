/*
 * Implements the SDK's user-account and profile-image operations as a lazily created singleton.
 * Each call takes an NcCallback or listener plus a MetaData whose API domain tags every error
 * result. Most methods read the stored session first; when it is empty they hand the callback to
 * logoutInternalWithCallback and send nothing. Otherwise they build a request and execute it with
 * the MetaData, and on error they pass the response through checkSessionError before reporting.
 * getMyAccountInfo is the shared query behind the account and auth-provider lookups, which reshape
 * its JSON into simpler lists. Uploading a profile image is a chain: decode and downsample a
 * Base64 image to a temporary PNG, fetch an upload URL, post the file, then register the returned
 * key as the profile image.
 */
package com.sybenex.android.mop;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

import com.sybenex.android.mop.apigate.BaseHttpRequest;
import com.sybenex.android.mop.apigate.HttpResponse;
import com.sybenex.android.mop.apigate.MultiPartClient;
import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.apigate.requests.UserRequest;
import com.sybenex.android.mop.internal.ImageFileUploadHelper;
import com.sybenex.android.mop.utils.ImageUtils;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;
import com.android.volley.VolleyError;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance fields; every call reads the session, user id and game account id from
 * NcPreference at the moment it runs, so results follow whatever was last stored there.
 */
public class UserManager extends BaseManager {

    private static final String TAG = UserManager.class.getSimpleName();

    /**
     * Stays null until the first get() call; the private constructor below keeps other code from
     * creating further instances.
     */
    private static UserManager mInstance = null;

    private UserManager() {
    }

    /**
     * The null check runs outside the class lock and again inside it, so the lock is taken only
     * while no instance exists, and two threads arriving together still create only one
     * UserManager.
     */
    public static UserManager get() {
        if (mInstance == null) {
            synchronized (UserManager.class) {
                if (mInstance == null) {
                    mInstance = new UserManager();
                }
            }
        }

        return mInstance;
    }

    /**
     * DESC : 게임 코드로 해당 게임에서 사용하고 있는 계정 리스트를 가져옵니다.
     */
    void getAccountsByGameCode(String gameCode, final NcCallback callback, final MetaData metaData) {
        // A null or empty session means there is no logged-in user, so the callback goes to
        // logoutInternalWithCallback and no request is sent.
        String session = NcPreference.getSession();
        if (TextUtils.isEmpty(session)) {
            logoutInternalWithCallback(metaData.getApiDomain(), callback);
        } else {
            UserRequest.getAccountsByGameCode(gameCode, session, new BaseHttpRequest.Listener() {
                @Override
                public void onResponse(HttpResponse response) {
                    // With no callback the response is dropped without being parsed.
                    if (callback != null) {
                        try {
                            NcJSONObject accountJsonObj = new NcJSONObject();
                            // Rewraps the array the response holds under NcJSONObject.KEY_ARRAY as
                            // an "accounts" field; any exception while reading or wrapping it is
                            // caught below and reported as INVALID_RESPONSE_DATA.
                            accountJsonObj.put("accounts", response.getData().getJSONArray(NcJSONObject.KEY_ARRAY));
                            LogUtils.d(TAG, "json : " + accountJsonObj.toString());

                            callback.onCompleted(NcResultBuilder.buildSuccess(accountJsonObj));
                        } catch (Exception e) {
                            LogUtils.e(TAG, "Exception : ", e);
                            callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.INVALID_RESPONSE_DATA));
                        }
                    }
                }

                @Override
                public void onError(final HttpResponse response) {
                    // The caller learns of the error only after checkSessionError finishes, and
                    // receives the response that checkSessionError hands back.
                    checkSessionError(response, new CheckSessionCallback() {
                        @Override
                        public void onCompleted(HttpResponse errResponse) {
                            if (callback != null) {
                                callback.onCompleted(NcResultBuilder.<NcJSONObject>buildError(metaData.getApiDomain(), errResponse));
                            }
                        }
                    }, metaData);
                }
            }).execute(metaData);
        }
    }

    /**
     * 현재 로그인 한 계정 정보를 가져온다.
     */
    void getAssociatedAccountInfo(final NcCallback callback, final MetaData metaData) {
        // _All makes getMyAccountInfo leave the auth_provider_code filter out of the URL; the
        // response is then flattened into a list of provider code and account name pairs.
        getMyAccountInfo(NcAuthProvider._All, new BaseHttpRequest.Listener() {
            @Override
            public void onError(HttpResponse response) {
                if (callback != null) {
                    callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), response));
                }
            }

            @Override
            public void onResponse(HttpResponse response) {
                NcJSONObject responseData = response.getData();
                JSONArray accuntsJsonArray = new JSONArray();

                String userName = responseData.optString("user_name");
                String loginName = responseData.optString("login_name");

                // The platform's own account is listed only when is_login_name_validated is
                // exactly the string "1", and it is named with user_name, not login_name.
                if (TextUtils.equals(responseData.optString("is_login_name_validated"), "1")) {
                    NcJSONObject accountJson = new NcJSONObject();
                    accountJson.put("auth_provider_code", NcAuthProvider.Plaync.getCode());
                    accountJson.put("account_name", userName);
                    accuntsJsonArray.put(accountJson);
                }

                JSONArray externalAccountsJsonArray = responseData.optJSONArray("external_accounts");
                
                if(externalAccountsJsonArray != null) {
                    for (int i = 0; i < externalAccountsJsonArray.length(); i++) {
                        JSONObject externalAccountJson = externalAccountsJsonArray.optJSONObject(i);

                        if(externalAccountJson != null) {
                            String authProviderCode = externalAccountJson.optString("auth_provider_code");
                            // Entries whose code NcAuthProvider.get does not map to a provider
                            // (null) are skipped, so unknown providers never appear in the result.
                            NcAuthProvider authProvider = NcAuthProvider.get(authProviderCode);

                            if (authProvider != null) {
                                NcJSONObject accountJson = new NcJSONObject();
                                accountJson.put("auth_provider_code", authProviderCode);

                                // Guest entries reuse user_name as their name; every other
                                // provider uses external_account_name, which optString turns into
                                // an empty string when absent.
                                if (TextUtils.equals(authProviderCode, NcAuthProvider.Guest.getCode())) {
                                    accountJson.put("account_name", userName);
                                } else {
                                    accountJson.put("account_name", externalAccountJson.optString("external_account_name"));
                                }

                                accuntsJsonArray.put(accountJson);
                            }
                        }
                    }
                }

                // The result always carries login_name, user_name and accounts. Example: a
                // validated user with one Guest link yields two entries, the platform one and the
                // Guest one, both named with user_name.
                if (callback != null) {
                    NcJSONObject responseJson = new NcJSONObject();
                    responseJson.put("login_name", loginName);
                    responseJson.put("user_name", userName);
                    responseJson.put("accounts", accuntsJsonArray);
                    callback.onCompleted(NcResultBuilder.buildSuccess(responseJson));
                }
            }
        }, metaData);
    }

    /**
     * 현재 로그인되어있는 계정과 연동된 타 계정들을 조회한다.
     */
    void getAssociatedAuthProviders(final NcAuthProvider authProvider, final NcCallback callback, final MetaData metaData) {
        getMyAccountInfo(authProvider, new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                NcJSONObject responseData = response.getData();
                JSONArray authProvidersJsonArray = new JSONArray();

                if (TextUtils.equals(responseData.optString("is_login_name_validated"), "1")) {
                    // Adds the platform code only when the login name is validated and the filter
                    // is Plaync or _All; a null filter never adds it.
                    if ((authProvider != null && authProvider == NcAuthProvider.Plaync) || authProvider == NcAuthProvider._All) {
                        authProvidersJsonArray.put(NcAuthProvider.Plaync.getCode());
                    }
                }

                JSONArray externalAccountsJsonArray = responseData.optJSONArray("external_accounts");

                if(externalAccountsJsonArray != null) {
                    for (int i = 0; i < externalAccountsJsonArray.length(); i++) {
                        JSONObject externalAccountJson = externalAccountsJsonArray.optJSONObject(i);

                        // With _All, every external entry's code is copied; with a specific
                        // provider, only entries carrying its code are copied; with null, none
                        // are. Example: filter Guest, and a response with one Guest entry and one
                        // of another provider, gives auth_providers holding only the Guest code.
                        if (externalAccountJson != null
                                && (authProvider == NcAuthProvider._All ||
                                (authProvider != null && TextUtils.equals(authProvider.getCode(), externalAccountJson.optString("auth_provider_code"))))) {
                            authProvidersJsonArray.put(externalAccountJson.optString("auth_provider_code"));
                        }
                    }
                }

                if (callback != null) {
                    NcJSONObject resultJson = new NcJSONObject();
                    resultJson.put("auth_providers", authProvidersJsonArray);
                    callback.onCompleted(NcResultBuilder.buildSuccess(resultJson));
                }
            }

            @Override
            public void onError(HttpResponse response) {
                if (callback != null) {
                    callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), response));
                }
            }
        }, metaData);
    }

    /**
     * Read fresh from NcPreference on each call; the register and remove profile-image requests
     * use it to address the game account.
     */
    String getGameAccountId() {
        return NcPreference.getGameAccountId();
    }

    /**
     * 현재 로그인되어있는 계정과 연동된 타 계정들을 조회한다.
     * authProvider 가 null 이거나 _All 이면 auth_provider_code 를 붙이지 않는다.
     */
    void getMyAccountInfo(final NcAuthProvider authProvider, final BaseHttpRequest.Listener listener, final MetaData metaData) {
        // There is no empty-session check here, unlike the other request methods; the stored value
        // is sent as it is.
        String session = NcPreference.getSession();

        // external_account and external_account_apps are sent with empty values and app_id is
        // always appended. Example for Guest:
        // /users/v1.0/me?external_account=&external_account_apps=&app_id=<id>&auth_provider_code=<guest
        // code>.
        StringBuilder requestUrl = new StringBuilder("/users/v1.0/me?external_account=&external_account_apps=");
        requestUrl.append("&app_id=");
        requestUrl.append(NcPlatformSdk.getAppIdInternal());

        if (authProvider != null && authProvider != NcAuthProvider._All) {
            requestUrl.append("&auth_provider_code=");
            requestUrl.append(authProvider.getCode());
        }

        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, session);
        // The session travels as a SESSION-type access token, not in the URL; success is forwarded
        // to the listener untouched.
        new NcHttpRequest(0, requestUrl.toString(), null, accessToken,
                new BaseHttpRequest.Listener() {
                    @Override
                    public void onResponse(HttpResponse response) {
                        if (listener != null) {
                            listener.onResponse(response);
                        }
                    }

                    @Override
                    public void onError(final HttpResponse response) {
                        // The listener's onError runs only after checkSessionError completes, and
                        // it receives the original response rather than the one passed to this
                        // inner callback.
                        checkSessionError(response, new CheckSessionCallback() {
                            @Override
                            public void onCompleted(HttpResponse err) {
                                if (listener != null) {
                                    listener.onError(response);
                                }
                            }
                        }, metaData);
                    }
                }).execute(metaData);
    }

    /**
     * DESC : 내 프로필을 조회합니다.
     */
    void getMyProfile(final NcCallback callback, final MetaData metaData) {
        String session = NcPreference.getSession();
        if (TextUtils.isEmpty(session)) {
            logoutInternalWithCallback(metaData.getApiDomain(), callback);
        } else {
            UserRequest.getMyProfile(session, new BaseHttpRequest.Listener() {
                @Override
                public void onResponse(HttpResponse response) {
                    // The response data becomes the success payload unchanged.
                    NcJSONObject responseJson = response.getData();
                    if (callback != null) {
                        callback.onCompleted(NcResultBuilder.buildSuccess(responseJson));
                    }
                }

                @Override
                public void onError(final HttpResponse response) {
                    checkSessionError(response, new CheckSessionCallback() {
                        @Override
                        public void onCompleted(HttpResponse errResponse) {
                            if (callback != null) {
                                callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), errResponse));
                            }
                        }
                    }, metaData);
                }
            }).execute(metaData);
        }
    }

    /**
     * DESC : profile_image_key 를 이용해 프로필 이미지 정보를 조회합니다.
     * parameters 는 쿼리 스트링으로 붙입니다.
     */
    void getProfileImage(String profileImageKey, Map<String, Object> parameters, final NcCallback callback,
                         final MetaData metaData) {
        // The session check comes before parameter validation, so with no session an empty key is
        // never reported as INVALID_PARAMETER.
        if (TextUtils.isEmpty(NcPreference.getSession())) {
            logoutInternalWithCallback(metaData.getApiDomain(), callback);
        } else {
            if (TextUtils.isEmpty(profileImageKey)) {
                if (callback != null) {
                    callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.INVALID_PARAMETER));
                }
            } else {
                NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, NcPreference.getSession());

                // The key fills the path, and parameters, if any, are appended below as a query
                // string.
                String requestUrl = String.format("/profileimage/v1.0/game_profile_images/%s", profileImageKey);
                if (parameters != null && parameters.size() > 0) {
                    StringBuilder sb = new StringBuilder(requestUrl).append("?");
                    try {
                        Set<String> keys = parameters.keySet();
                        Iterator<String> iterator = keys.iterator();
                        // Each non-empty key becomes key=value with the value UTF-8 URL-encoded; a
                        // null or empty value leaves key= with nothing after it, and null or empty
                        // keys are dropped. Example: {size: 200, fmt: null} gives ?size=200&fmt=
                        // in the map's iteration order.
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            if (!TextUtils.isEmpty(key)) {
                                sb.append(key).append("=");
                                String value = parameters.get(key) == null ? null : parameters.get(key).toString();
                                if (!TextUtils.isEmpty(value)) {
                                    sb.append(URLEncoder.encode(value, "utf-8"));
                                }
                                if (iterator.hasNext()) {
                                    sb.append("&");
                                }
                            }
                        }
                    } catch (UnsupportedEncodingException e) {
                        LogUtils.e(TAG, "UnsupportedEncodingException : ", e);
                    }
                    requestUrl = sb.toString();
                }

                new NcHttpRequest(0, requestUrl, null, accessToken,
                        new BaseHttpRequest.Listener() {
                            @Override
                            public void onResponse(HttpResponse response) {
                                NcJSONObject responseJson = response.getData();
                                if (callback != null) {
                                    callback.onCompleted(NcResultBuilder.buildSuccess(responseJson));
                                }
                            }

                            @Override
                            public void onError(final HttpResponse response) {
                                checkSessionError(response, new CheckSessionCallback() {
                                    @Override
                                    public void onCompleted(HttpResponse errResponse) {
                                        if (callback != null) {
                                            callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), errResponse));
                                        }
                                    }
                                }, metaData);
                            }
                        }).execute(metaData);
            }
        }
    }

    /**
     * DESC : 저장된 사용자 id 값을 조회합니다.
     */
    String getUserId() {
        return NcPreference.getUserId();
    }


    /**
     * Guest 인증 방식으로 내 계정 정보를 조회하여 listener 로 전달
     */

    void isGuestLogin(final BaseHttpRequest.Listener listener, final MetaData metaData) {
        // Only narrows the account query to Guest; the raw response goes straight to the listener
        // with no interpretation here.
        getMyAccountInfo(NcAuthProvider.Guest, listener, metaData);
    }

    /**
     * DESC : 내 프로필 이미지를 삭제한다.
     */
    void removeMyProfileImage(Map<String, Object> parameters, final NcCallback callback, final MetaData metaData) {
        String session = NcPreference.getSession();
        if (TextUtils.isEmpty(session)) {
            logoutInternalWithCallback(metaData.getApiDomain(), callback);
        } else {
            // The map is converted with Utils.mapToJson and logged before sending; the game
            // account id in the request comes from NcPreference.
            JSONObject params = Utils.mapToJson(parameters);
            LogUtils.d(TAG, "params : %s", params);

            UserRequest.removeGameProfileImage(params, getGameAccountId(), session, new BaseHttpRequest.Listener() {
                @Override
                public void onResponse(HttpResponse response) {
                    if (callback != null) {
                        // Success carries no data, only a Void result.
                        callback.onCompleted(NcResultBuilder.<Void>buildSuccess());
                    }
                }

                @Override
                public void onError(final HttpResponse response) {
                    checkSessionError(response, new CheckSessionCallback() {
                        @Override
                        public void onCompleted(HttpResponse errResponse) {
                            if (callback != null) {
                                callback.onCompleted(NcResultBuilder.<Void>buildError(metaData.getApiDomain(), errResponse));
                            }
                        }
                    }, metaData);
                }
            }).execute(metaData);
        }
    }

    /**
     * DESC : 내 프로필 이미지를 등록한다.
     */
    void setMyProfileImage(String imageType, String imageKey, Map<String, Object> parameters,
                           final NcCallback callback, final MetaData metaData) {
        if (TextUtils.isEmpty(NcPreference.getSession())) {
            logoutInternalWithCallback(metaData.getApiDomain(), callback);
        } else {
            if (TextUtils.isEmpty(imageType) || TextUtils.isEmpty(imageKey)) {
                if (callback != null) {
                    callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.INVALID_PARAMETER));
                }
            } else {
                // image_type and image_key are put first and the extra parameters after them, so a
                // parameter named image_type or image_key replaces the validated value.
                NcJSONObject params = new NcJSONObject();
                params.put("image_type", imageType);
                params.put("image_key", imageKey);
                if (parameters != null && parameters.size() > 0) {
                    for (String key : parameters.keySet()) {
                        params.put(key, parameters.get(key));
                    }
                }

                // The session is read from NcPreference again here rather than reused from the
                // check above.
                UserRequest.registerGameProfileImage(params, getGameAccountId(), NcPreference.getSession(), new BaseHttpRequest.Listener() {
                    @Override
                    public void onResponse(HttpResponse response) {
                        NcJSONObject responseJson = response.getData();
                        if (callback != null) {
                            callback.onCompleted(NcResultBuilder.buildSuccess(responseJson));
                        }
                    }

                    @Override
                    public void onError(final HttpResponse response) {
                        checkSessionError(response, new CheckSessionCallback() {
                            @Override
                            public void onCompleted(HttpResponse errResponse) {
                                if (callback != null) {
                                    callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), errResponse));
                                }
                            }
                        }, metaData);
                    }
                }).execute(metaData);
            }
        }
    }

    /**
     * Decodes at a fixed sample size of 4 (a quarter of each side), then scales so the longer side
     * equals ratio while keeping proportions. Example: 4000x3000 decodes to 1000x750, and with
     * ratio 500 becomes 500x375; a square image takes the height branch with the same result.
     */
    private Bitmap resizeImage(byte[] data, int ratio) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 4;
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);

        double rate = 0;
        if (bitmap.getWidth() > bitmap.getHeight()) {
            rate = ratio / (double) bitmap.getWidth();
        } else {
            rate = ratio / (double) bitmap.getHeight();
        }

        double width = bitmap.getWidth() * rate;
        double height = bitmap.getHeight() * rate;

        LogUtils.d(TAG, "resize width=%s, height=%s", width, height);
        return Bitmap.createScaledBitmap(bitmap, (int) width, (int) height, true);
    }

    /**
     * DESC : Base64 이미지를 임시 PNG 파일로 저장한 뒤 프로필 이미지로 업로드합니다.
     */
    void uploadMyProfileImage(String b64Image, final Map<String, Object> parameters, final NcCallback callback,
                              final MetaData metaData) {
        if (TextUtils.isEmpty(NcPreference.getSession())) {
            logoutInternalWithCallback(metaData.getApiDomain(), callback);
        } else {
            boolean isOk = false;
            File file = null;
            // The first decode sets inJustDecodeBounds, so it only fills options with the image's
            // dimensions and allocates no pixels; calculateInSampleSize then picks a sample size
            // from those bounds and 1024 before the real decode.
            byte[] bData = Base64.decode(b64Image, Base64.DEFAULT);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bData, 0, bData.length, options);

            options.inSampleSize = ImageUtils.calculateInSampleSize(options, 1024); //(originalbitmap, 축소시킬 픽셀);
            options.inJustDecodeBounds = false;
            // BitmapFactory returns null for bytes it cannot decode; then nothing is written and
            // isOk stays false.
            Bitmap resizedBitmap = BitmapFactory.decodeByteArray(bData, 0, bData.length, options);

            // The temporary file has a fixed name in the app's files directory, so any earlier
            // copy is deleted and replaced.
            file = new File(NcPlatformSdk.getApplicationContext().getFilesDir(), "temp_image.png");
            if (file.exists()) file.delete();

            FileOutputStream out = null;
            try {
                file.createNewFile();
                out = new FileOutputStream(file);

                if (resizedBitmap != null) {
                    // Written as PNG; PNG compression is lossless and ignores the quality value of
                    // 100. isOk becomes true once a bitmap exists and compress has run without an
                    // IOException.
                    resizedBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);

                    isOk = true;
                }
            } catch (IOException e) {
                LogUtils.e(TAG, "Exception in photoCallback: %s", e);
            } finally {
                // The stream is closed in finally, so the file is complete before the upload step
                // reads it, even after an exception.
                try {
                    if (out != null) out.close();
                } catch (IOException e) {
                    LogUtils.e(TAG, "Exception in photoCallback(out): %s", e);
                }
            }

            // Goes on only if the PNG was written; otherwise the caller gets
            // PROFILE_IMAGE_CREATE_IMAGE_ERROR and no token request is made.
            if (isOk) getProfileImageToken(file, parameters, callback, metaData);
            else {
                if (callback != null) {
                    callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.PROFILE_IMAGE_CREATE_IMAGE_ERROR, "Error : Create image"));
                }
            }
        }
    }

    /**
     * Second step of the upload: asks for an upload URL with the current session and hands it,
     * with the file and parameters, to sendImage.
     */
    private void getProfileImageToken(final File file,
                                      final Map<String, Object> parameters,
                                      final NcCallback callback,
                                      final MetaData metaData) {

        UserRequest.getProfileImageToken(NcPreference.getSession(), new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                // A response delivered to onResponse can still carry an error flag, which is
                // reported as PROFILE_IMAGE_NOT_FOUND_UPLOAD_URL_ERROR; upload_url itself is
                // passed on as read, without a check here.
                if (!response.hasError()) {
                    String uploadUrl = response.getData().optString("upload_url");

                    sendImage(uploadUrl, file, parameters, callback, metaData);
                } else {
                    if (callback != null) {
                        callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(),
                                NcError.Error.PROFILE_IMAGE_NOT_FOUND_UPLOAD_URL_ERROR, "Error : Not found uploadUrl"));
                    }
                }
            }

            @Override
            public void onError(final HttpResponse response) {
                checkSessionError(response, new CheckSessionCallback() {
                    @Override
                    public void onCompleted(HttpResponse errResponse) {
                        if (callback != null) {
                            callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), errResponse));
                        }
                    }
                }, metaData);
            }
        }).execute(metaData);

    }

    private void sendImage(String uploadUrl,
                           final File imageFile,
                           final Map<String, Object> parameters,
                           final NcCallback callback,
                           final MetaData metaData) {

        // Limits handed to the helper as strings: a maximum size and the allowed extensions, which
        // include the PNG written by uploadMyProfileImage.
        String maxSize = "6291456";
        String extensions = "gif,jpg,jpeg,png,bmp";

        ImageFileUploadHelper fileUploadHelper = new ImageFileUploadHelper(imageFile, maxSize, extensions, uploadUrl);

        boolean isOk = false;
        String errorMessage = null;
        // The helper's pre-upload check returns 0 when the file may be sent, and -6 to -1 map to
        // the messages below; any other code leaves isOk false with a null message.
        int errorCode = fileUploadHelper.checkBeforeImageFileUpload();
        switch (errorCode) {
            case -6:
                errorMessage = String.format("error over file size %d", fileUploadHelper.getFileSize() / 1024 * 1024);
                break;
            case -5:
                errorMessage = String.format("error invalid extension %s", fileUploadHelper.getExtensions());
                break;
            case -4:
            case -3:
            case -2:
                errorMessage = "error file is null";
                break;
            case -1:
                errorMessage = "error uri is null";
                break;
            case 0:
                isOk = true;
                break;
            default:
                break;
        }

        if (isOk) {
            // done.. check image extension and file size
            try {
                fileUploadHelper.sendImageFile(new MultiPartClient.IResponseHandler() {
                    @Override
                    public void onResponse(String response) {
                        // Once the file server answers, the temporary file is deleted in both the
                        // response path and the error path.
                        if (imageFile.exists()) imageFile.delete(); // 임시파일 삭제

                        LogUtils.d(TAG, "file upload : %s", response);
                        try {
                            NcJSONObject json = new NcJSONObject(response);
                            // successed must be exactly the string "true"; any other value is
                            // reported as PROFILE_IMAGE_FILESERVER_ERROR with that value as the
                            // message, and a parse failure lands in the JSONException catch below.
                            final String suc = json.getString("successed");
                            if (TextUtils.equals(suc, "true")) {
                                // 업로드 완료, 다음 작업 진행
                                final String key = json.optString("id");
                                // The id the file server returns becomes the image key that
                                // completeSendImage registers.
                                completeSendImage(key, parameters, callback, metaData);
                            } else {
                                if (callback != null) {
                                    callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.PROFILE_IMAGE_FILESERVER_ERROR, suc));
                                }
                            }
                        } catch (JSONException e) {
                            LogUtils.e(TAG, "sendImageFile JSONException %s", e);
                            if (callback != null) {
                                callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.PROFILE_IMAGE_FILESERVER_ERROR, "sendImageFile JSONException"));
                            }
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (imageFile.exists()) imageFile.delete(); // 임시파일 삭제

                        LogUtils.e(TAG, "Volley Error : " + error.toString());
                        if (callback != null) {
                            callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.PROFILE_IMAGE_FILESERVER_ERROR, error.toString()));
                        }
                    }
                });
            } catch (Exception e) {
                LogUtils.e(TAG, "sendImageFile Exception %s", e);
                if (callback != null) {
                    callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.PROFILE_IMAGE_FILESERVER_ERROR, "sendImageFile Exception"));
                }
            }
        } else {
            LogUtils.e(TAG, errorMessage);
            if (callback != null) {
                callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(),
                        NcError.Error.PROFILE_IMAGE_CHECK_IMAGE_ERROR, errorMessage));
            }
        }
    }

    private void completeSendImage(String imageKey,
                                   Map<String, Object> parameters,
                                   final NcCallback callback,
                                   final MetaData metaData) {

        JSONObject params;

        // Null or empty parameters give a fresh object; otherwise the map is converted. image_type
        // "fileserver" and image_key are written afterwards, so they override same-named
        // parameters.
        if (parameters == null || parameters.size() < 1) {
            params = new JSONObject();
        } else {
            params = Utils.mapToJson(parameters);
        }

        try {
            params.put("image_type", "fileserver");
            params.put("image_key", imageKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Final step of the chain: registers the uploaded key for the game account, and its
        // response data becomes the success result of the whole upload.
        UserRequest.registerGameProfileImage(params, getGameAccountId(), NcPreference.getSession(), new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                NcJSONObject json = response.getData();

                if (callback != null) {
                    callback.onCompleted(NcResultBuilder.buildSuccess(json));
                }
            }

            @Override
            public void onError(final HttpResponse response) {
                checkSessionError(response, new CheckSessionCallback() {
                    @Override
                    public void onCompleted(HttpResponse errResponse) {
                        if (callback != null) {
                            callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), errResponse));
                        }
                    }
                }, metaData);
            }
        }).execute(metaData);
    }

}
