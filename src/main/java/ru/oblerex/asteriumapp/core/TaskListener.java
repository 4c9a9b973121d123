/*
 * Notifies a listener when an AsyncTask starts and when work finishes.
 */
package ru.oblerex.asteriumapp.core;

import android.os.AsyncTask;

public interface TaskListener {
    void onTaskStarted(AsyncTask task);
    void onFinished();
}
