package ru.oblerex.asteriumapp.core;

/**
 * Called with true when loading begins and false when it ends.
 */
public interface LoadingListener {
    public void onLoadingChanged(boolean isLoading);
}
