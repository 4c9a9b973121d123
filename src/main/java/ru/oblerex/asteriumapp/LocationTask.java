package ru.oblerex.asteriumapp;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;

import ru.oblerex.asteriumapp.core.CoreUtils;
import ru.oblerex.core.Utils;
import ru.umka.umkaapp.R;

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

    private final Activity activity;
    private final boolean loggedIn;
    private final LocationCallback callback;
    private Location location = null;

    public LocationTask(Activity activity, boolean loggedIn, LocationCallback callback) {
        this.activity = activity;
        this.loggedIn = loggedIn;
        this.callback = callback;
    }

    /** Waits for a fix until one comes or the task is cancelled. */
    @Override
    protected Void doInBackground(Activity... activities) {
        // Only the first argument is used. The activity passed to the constructor is the one used
        // later for the result.
        location = CoreUtils.requestCurrentLocation(activities[0], 0);
        return null;
    }

    /**
     * Hands a maps link to the coordinates to an app the user picks (SMS, mail, a messenger); without
     * a login there is no server to alert, so the message is the SOS text with the link.
     */
    @Override
    protected void onPostExecute(Void result) {
        // The callback runs before the chooser opens, and also when no fix came, so the caller
        // always hears the end.
        callback.onFinish(false);
        if (location != null) {
            String url = Utils.buildMapsUrl(location.getLatitude(), location.getLongitude());
            // When logged in, only the link is sent; otherwise the danger text comes first, on its
            // own line.
            String text = loggedIn ? url : activity.getString(R.string.abc_i_am_in_danger) + "\n" + url;
            Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
            activity.startActivity(Intent.createChooser(send, activity.getString(R.string.abc_send_coordinates)));
        }
    }

    @Override
    protected void onCancelled() {
        // AsyncTask calls this instead of onPostExecute after a cancel, so no chooser opens then.
        callback.onFinish(true);
    }
}
