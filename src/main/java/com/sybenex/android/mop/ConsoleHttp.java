/*
 * Posts JSON bodies to a log server through a lazily built Volley queue, with callers passing only
 * the host, the body and a handler for the response string. send normalises the URL and wraps the
 * body in an anonymous StringRequest that supplies encoding, headers and response logging. It then
 * adds that request to the queue. The queue is shared static state and needs ConsoleManager to
 * hold a context first; until then requests are dropped quietly.
 */
package com.sybenex.android.mop;

import android.text.TextUtils;

import com.sybenex.android.mop.utils.LogUtils;
import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ConsoleHttp {
	private static final String TAG = ConsoleHttp.class.getSimpleName();
	private static final String HTTP_DATE_HEADER = "Date";
	private static final String DEFAULT_SERVER_HOST = "https://api-scv.example";
	private static final String DEFAULT_ENCODING = "UTF-8";
	/**
	 * Volley's method code for POST, passed straight to the StringRequest constructor.
	 */
	private static final int POST_METHOD_TYPE = 1;
	private static RequestQueue mRequestQueue;

	public interface ResponseHandler {
		void onResponse(String json);
	}

	/**
	 * Creates the queue on first use from ConsoleManager's context, and returns null while no
	 * context has been set, so callers must check the result.
	 */
	public static RequestQueue getRequestQueue() {
		if (mRequestQueue == null) {
			if (ConsoleManager.get().getContext() != null) {
				mRequestQueue = Volley.newRequestQueue(ConsoleManager.get().getContext());
			}
		}
		return mRequestQueue;
	}
	
	public static void log(String title, String log) {
		LogUtils.d(TAG, String.format("%s : %s", title, log));
	}

	/**
	 * An empty or null host returns before any request is built, so the handler is never called.
	 */
	public static void send(String serverHost, final JSONObject body, final ResponseHandler handler) {

		if (TextUtils.isEmpty(serverHost)) {
			LogUtils.d(TAG, "serverHost is not set");
			return;
		}

		try {
			// Collapse duplicate slashes, except those following the scheme
			StringRequest stringRequest = new StringRequest(POST_METHOD_TYPE, serverHost.replaceAll("(?<!(http:|https:))[//]+", "/"), new Response.Listener<String>() {
				@Override
				public void onResponse(String json) {
					handler.onResponse(json);
				}
			}, null) {
				@Override
				public byte[] getBody() {
					byte[] bytes = null;
					try {
						// The JSON text is sent as UTF-8 bytes, matching the charset named in the
						// content type; if encoding fails, a null body is returned.
						bytes = body.toString().getBytes(DEFAULT_ENCODING);
					} catch (UnsupportedEncodingException e) {
						LogUtils.e(TAG, "UnsupportedEncodingException : ", e);
					}
					return bytes;
				}

				@Override
				public String getBodyContentType() {
					return "application/json; charset=" + DEFAULT_ENCODING;
				}

				@Override
				public Map<String, String> getHeaders() {
					Map<String, String> params = new HashMap<String, String>();
					params.put("charset", DEFAULT_ENCODING);
					params.put("User-Agent", Utils.getCustomUserAgent());
					params.put("Accept-Encoding", "identity");
					// The key is read from ConsoleManager each time headers are built, so a key
					// set by a later initialize call is picked up.
					params.put("X-API-KEY", ConsoleManager.get().getApiKey());
					return params;
				}

				@Override
				protected Response<String> parseNetworkResponse(NetworkResponse response) {
					try {
						// Only the server Date header is logged; any failure here is caught so
						// parsing of the body still goes ahead.
						log("parseNetworkResponse headers getDate : ", response.headers.get(HTTP_DATE_HEADER));
					} catch (Exception e) {
						LogUtils.e(TAG, "parseNetworkResponse Exception: ", e);

					}
					return super.parseNetworkResponse(response);
				}
			};

			mRequestQueue = getRequestQueue();

			if (mRequestQueue != null) {
				mRequestQueue.add(stringRequest);
			}

		} catch (Exception e) {
			LogUtils.e(TAG, "Exception", e);
		}
	}
}
