/*
 * Shows the first wizard page. When the wizard was opened with "showList", the page presses its
 * own select-from-list button once on its first resume, so the model list opens straight away.
 */
package ru.oblerex.asteriumapp.addwizard;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.umka.umkaapp.R;

public class InitialStepFragment extends Fragment {

    /**
     * True only until the first resume uses it. It is taken from the arguments only on a fresh
     * creation.
     */
    private boolean autoSelectFromList = false;

    public InitialStepFragment() {
    }

    public static InitialStepFragment newInstance(boolean showList) {
        InitialStepFragment fragment = new InitialStepFragment();
        Bundle args = new Bundle();
        args.putBoolean("showList", showList);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated fragment has already opened the list once.
        if (getArguments() != null && savedInstanceState == null) {
            autoSelectFromList = getArguments().getBoolean("showList", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_addwizard_initial_step, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (autoSelectFromList) {
            // The flag is cleared before the click, so resuming after the list closes does not
            // open it again.
            autoSelectFromList = false;
            getView().findViewById(R.id.btnSelectFromList).performClick();
        }
    }

}
