/*
 * Callback a list row uses to report the adapter position that was tapped.
 */
package ru.oblerex.asteriumapp.addwizard;

public interface ItemClickListener {
    void onItemClick(int position);
}
