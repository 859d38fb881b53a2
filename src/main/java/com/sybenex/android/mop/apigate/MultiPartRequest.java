package com.sybenex.android.mop.apigate;

import android.net.Uri;

import com.sybenex.android.mop.NcPlatformSdk;
import com.sybenex.android.mop.utils.LogUtils;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * StringRequest that carries text fields and file Uris for MultiPartClientStack to write as
 * multipart/form-data.
 */
public class MultiPartRequest extends StringRequest {
    private static final String TAG = MultiPartRequest.class.getSimpleName();
    /**
     * Class.hashCode is fixed for the life of the process but may differ between runs. Both the
     * Content-Type header and the body delimiters read this same constant.
     */
    public static final String BOUNDARY = "------------------" + MultiPartRequest.class.hashCode();
    private static final String DEFAULT_ENCODING = "UTF-8";
    private Map<String, Uri> fileUploadsWithUri = new HashMap<String, Uri>();
    private Map<String, String> stringUploads = new HashMap<String, String>();
    private Map<String, String> headers = new HashMap<String, String>();


    /**
     * Multipart request object
     *
     * @param method   HTTP method of the request
     * @param url      url for the service
     * @param headers  custom headers
     * @param textData headers/data that are not related to file upload
     * @param fileUploads only file data. Keys correspond to field name and value corresponds to the Uri of the file.
     * @param listener Response.Listener callback when HTTP request is completed successfully
     * @param errorListener Response.ErrorListener callback when HTTP request fails
     */
    public MultiPartRequest(int method,
                            String url, Map<String, String> headers,
                            Map<String, String> textData,
                            Map<String, Uri> fileUploads, Response.Listener<String> listener,
                            Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        // The maps are kept by reference, not copied, so later changes by the caller appear in the
        // request. getHeaders writes into the headers map, so that map must be mutable.
        if (headers != null) this.headers = headers;
        if (textData != null) this.stringUploads = textData;
        if (fileUploads != null) this.fileUploadsWithUri = fileUploads;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the response Content-Type. An unsupported charset name yields
            // a ParseError rather than an exception.
            String charsetName = HttpHeaderParser.parseCharset(response.headers);
            String parsed = new String(response.data, charsetName);
            return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + BOUNDARY;
    }

    public Map<String, Uri> getFileUploadsWithUri() {
        return this.fileUploadsWithUri;
    }

    @Override
    public Map<String, String> getHeaders() {
        // These fixed entries overwrite any caller-supplied header with the same name on every
        // call. "identity" asks the server not to compress the response.
        if (headers == null) headers = new HashMap<String, String>();
        headers.put("charset", DEFAULT_ENCODING);
        headers.put("User-Agent", HttpHelper.buildUserAgent());
        headers.put("Accept-Encoding", "identity");
        headers.put("Accept-Language", NcPlatformSdk.getLanguageCodeInternal());

        LogUtils.d(TAG, "API User-Agent: %s", HttpHelper.buildUserAgent());
        LogUtils.d(TAG, "API Accept-Language: %s", NcPlatformSdk.getLanguageCodeInternal());
        return headers;
    }

    public Map<String, String> getStringUploads() {
        return this.stringUploads;
    }
}
