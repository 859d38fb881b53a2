/*
 * Holds an error code, message and optional exception, either built in code or read from JSON
 * whose keys "error", "text" and "exception" map to the fields through Gson.
 */
package com.sybenex.android.mop.cligate.model;

import com.google.gson.annotations.SerializedName;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 에러 코드를 담기 위한 클래스.
 */

public class ErrorData {

    @SerializedName("error")
    private int code = -1;
    @SerializedName("text")
    private String message = null;
    @SerializedName("exception")
    private Exception exception = null;

    public ErrorData(int errorCode, String errorMessage) {
        code = errorCode;
        message = errorMessage;
    }

    public ErrorData(int errorCode, String errorMessage, Exception exception) {
        code = errorCode;
        message = errorMessage;
        this.exception = exception;
    }

    /**
     * Goes through the JSON text so that Gson applies the SerializedName keys; json must not be
     * null, since toString is called on it.
     */
    public static ErrorData get(JSONObject json) {
        Gson gson = new Gson();
        return gson.fromJson(json.toString(), ErrorData.class);
    }

    /**
     * Wraps a JSON failure with the fixed code 1006 and keeps the exception for later inspection.
     */
    public static ErrorData makeJsonError(JSONException e) {
        return new ErrorData(1006, "Json Exception", e);

    }

    public int getCode() { return code; }

    public Exception getException() { return exception; }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "ErrorData{" +
                "code=" + code +
                ", message='" + message + '\'' +
                ", exception=" + exception +
                '}';
    }
}
