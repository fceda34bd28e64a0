/*
 * Reports a failed call back to the game. Both public overloads put "status" false into one JSON
 * object, together with either the exception's message under "error" or a numeric code under
 * "error_code". The object's text then goes through UnityPlayer.UnitySendMessage to the named game
 * object and method.
 */
package com.meldelix.payments;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends Unity the failure of a call: a JSON object with "status":false and the error.
 */
public class UnityHelper {

    private static final String LOG_TAG = "Unity";

    public static void UnitySendErrorMessage(String gameObjectName, String callbackName, Exception e) {
        // A null message makes JSONObject.put drop the "error" key, so Unity then gets only the
        // status.
        UnitySendError(gameObjectName, callbackName, "error", e.getMessage());
    }

    public static void UnitySendErrorMessage(String gameObjectName, String callbackName, int errorCode) {
        UnitySendError(gameObjectName, callbackName, "error_code", errorCode);
    }

    private static void UnitySendError(String gameObjectName, String callbackName, String key, Object value) {
        try {
            JSONObject results = new JSONObject();
            results.put("status", false);
            results.put(key, value);
            UnityPlayer.UnitySendMessage(gameObjectName, callbackName, results.toString());
        }
        catch (JSONException e) {
            Log.e(LOG_TAG, "An error occurred when building the error message", e);
        }
    }
}
