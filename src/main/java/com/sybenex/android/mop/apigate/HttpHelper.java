/*
 * Static helpers for request headers and URLs. buildJwtHeader base64url-encodes a header and a
 * payload, joins them with a dot and signs that text with SHA256withRSA using a PKCS#8 private key
 * decoded from base64. It then appends the signature and adds the "JWT " prefix. The payload holds
 * the issuer, the issue time in seconds, the token type, an optional access token and the request
 * params.
 */
package com.sybenex.android.mop.apigate;

import android.text.TextUtils;
import android.util.Base64;

import com.sybenex.android.mop.NcAccessToken;
import com.sybenex.android.mop.NcEnvironment;
import com.sybenex.android.mop.Utils;
import com.sybenex.android.mop.utils.LogUtils;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

import org.json.JSONObject;

class HttpHelper {

    private static final String TAG = HttpHelper.class.getSimpleName();

    static String buildBearerHeader(String value) {
        return "Bearer " + value;
    }

    static String buildJwtHeader(NcAccessToken accessToken, JSONObject params, String signKey, String signValue) {
        StringBuilder jwt = new StringBuilder();
        try {
            JSONObject header = new JSONObject();
            header.put("alg", "RS256"); // algorithm
            header.put("typ", "JWT");   // type
            String encodedHeader = base64UrlEncode(header.toString());

            JSONObject payload = new JSONObject();
            payload.put("iss", signKey);                                                // issuer
            // iat is whole seconds sent as a string; for example 1234567 ms becomes "1234".
            payload.put("iat", String.valueOf(System.currentTimeMillis() / 1000));      // issued at time
            payload.put("typ", accessToken.getType().getCode()); // type of token
            // The access_token claim is left out when the token value is null or empty, but the
            // token type is always written.
            if(!TextUtils.isEmpty(accessToken.getValue())) {
                payload.put("access_token", accessToken.getValue());
            }
            payload.put("request", params == null ? new JSONObject() : params);         // 요청 데이터

            String encodedPayload = base64UrlEncode(payload.toString());

            jwt.append(encodedHeader)
                    .append(".")
                    .append(encodedPayload);

            // signValue, the app signature passed in by BaseHttpRequest, must be base64 without
            // line wrapping of a PKCS#8 RSA private key; the signed bytes are the header.payload
            // text built so far.
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PrivateKey privateKey = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(signValue, Base64.NO_WRAP)));

            Signature sign = Signature.getInstance("SHA256withRSA");
            sign.initSign(privateKey);
            sign.update(jwt.toString().getBytes());

            String signature = base64UrlEncode(sign.sign());

            jwt.append(".")
                    .append(signature);

        } catch(Exception e) {
            // On any failure, such as a null token or a bad key, no header is produced.
            LogUtils.e(TAG, "buildJwtHeader", e);
            return null;
        }

        return "JWT " + jwt.toString();
    }

    /**
     * Plain concatenation with no separator added; a null host falls back to the environment's API
     * URL.
     */
    static String buildUrl(String host, String url) {
        String uri;
        if(host != null) {
            uri = host + url;
        }
        else {
            uri = NcEnvironment.get().getApiUrl() + url;
        }
        return uri;
    }

    // Base64Url로 인코딩
    static String base64UrlEncode(String data) {
        return base64UrlEncode(data.getBytes());
    }

    static String base64UrlEncode(byte[] data) {
        // URL_SAFE uses - and _ in place of + and /; the regex removes the line breaks Android's
        // encoder inserts and any = padding, which JWT segments leave out.
        return Base64.encodeToString(data, Base64.URL_SAFE).replaceAll("(\\r?\\n|=)",""); // remove new lines and padding
    }

    static String buildUserAgent() {
        return Utils.getCustomUserAgent();
    }

}
