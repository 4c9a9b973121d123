/*
 * Keeps the task reported by onTaskStarted and cancels it, allowing interruption, in onFinished;
 * onFinished therefore expects onTaskStarted to have run first.
 */
package ru.oblerex.asteriumapp.core;

import android.os.AsyncTask;

public class TaskHolder implements TaskListener {
  private AsyncTask task = null;
  
  @Override
  public void onFinished() {
    task.cancel(true);
  }
  
  @Override
  public void onTaskStarted(final AsyncTask task) {
    this.task = task;
  }
}
