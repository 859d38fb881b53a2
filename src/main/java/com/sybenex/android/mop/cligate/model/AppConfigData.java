/*
 * Carries two integer settings, resolution and the audio-track flag; Gson reads them through the
 * SerializedName keys and toJson writes them back under the same keys, so both directions share
 * one format.
 */
package com.sybenex.android.mop.cligate.model;

import com.google.gson.annotations.SerializedName;
import com.sybenex.android.mop.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AppConfigData {

    private static final String TAG = AppConfigData.class.getSimpleName();

    @SerializedName("resolution")
    private int resolution;
    @SerializedName("enable_audio_track")
    private int enableAudio;

    public int getEnableAudio() {
        return enableAudio;
    }

    public int getResolution() {
        return resolution;
    }

    public void setEnableAudio(int enableAudio) {
        this.enableAudio = enableAudio;
    }

    public void setResolution(int resolution) {
        this.resolution = resolution;
    }

    /**
     * On JSONException the error is only logged and the object built so far is returned, so a key
     * may be missing but the result is never null.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("resolution", resolution);
            jsonObject.put("enable_audio_track", enableAudio);
        } catch (JSONException e) {
            LogUtils.d(TAG, "toJson : %s", e.toString());
        }
        return jsonObject;
    }

    @Override
    public String toString() {
        return "AppConfigData{" +
                "resolution=" + resolution +
                ", enable_audio_track=" + enableAudio +
                '}';
    }
}
