/*
 * Wraps another ApiCallback so that its onResult runs on the given activity's UI thread. This lets
 * results produced on a background worker update views. A JSONException from the wrapped callback
 * is printed and goes no further. A null wrapped callback makes the wrapper do nothing.
 */
package ru.oblerex.asteriumapp.api2;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityCallback implements ApiCallback {
    private final Activity activity;
    private final ApiCallback callback;

    public ActivityCallback(Activity activity, ApiCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public void onResult(final boolean success, final JSONObject result) {
        if (null != callback) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        callback.onResult(success, result);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }
}
