package ru.oblerex.asteriumapp;

import android.app.Activity;
import android.os.AsyncTask;

/**
 * SOS: detects the phone's coordinates and reports them; the login screen starts it (loggedIn false).
 */
public class LocationTask extends AsyncTask<Activity, Void, Void> {

    /**
     * Told when the task ends, done or cancelled.
     */
    public interface LocationCallback {
        void onFinish(boolean cancelled);
    }

    public LocationTask(Activity activity, boolean loggedIn, LocationCallback callback) {
        throw new UnsupportedOperationException("pending: SOS and coordinates");
    }

    @Override
    protected Void doInBackground(Activity... activities) {
        throw new UnsupportedOperationException("pending: SOS and coordinates");
    }
}
