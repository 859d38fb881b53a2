/*
 * Holds one point as float x and y, with -1 for both as the "no point" marker set by the
 * no-argument constructor and clear; the validity checks count only strictly positive values as
 * set.
 */
package com.sybenex.android.mop.cligate.model;

import android.graphics.Point;

import com.google.gson.annotations.SerializedName;
import com.google.gson.Gson;

public class CoordinateData {

    @SerializedName("x")
    private float x;
    @SerializedName("y")
    private float y;

    public CoordinateData() {
        x = -1f;
        y = -1f;
    }

    public CoordinateData(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Serializes that marker, giving JSON with both x and y at -1.0.
     */
    public static String getDefaultJsonString() {
        Gson gson = new Gson();
        return gson.toJson(new CoordinateData());
    }

    public void clear() {
        x = -1f;
        y = -1f;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public boolean isValid() {
        return x > 0f && y > 0f;
    }

    /**
     * The bounds are exclusive too: with maxXY (1080, 1920), x = 1080 fails.
     */
    public boolean isValid(Point maxXY) {
        return x > 0f && y > 0f && x < maxXY.x && y < maxXY.y;
    }

    public void set(float x, float y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public String toString() {
        return "CoordinateData{" +
                "x=" + x +
                ", y=" + y +
                '}';
    }
}
