/*
 * Shows the last wizard page, a summary of the chosen model's name, the IMEI and the model
 * picture, all read from the hosting `AddTrackerActivity` each time the fragment resumes.
 */
package ru.oblerex.asteriumapp.addwizard;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ru.umka.umkaapp.R;

public class FinishStepFragment extends Fragment {

    public FinishStepFragment() {
    }

    public static FinishStepFragment newInstance() {
        FinishStepFragment fragment = new FinishStepFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    /**
     * Reads the activity's fields and the static image. If the model or the image is null, that
     * view keeps its layout default. It relies on `getView()` existing, which holds when it is
     * called from `onResume`.
     */
    private void showSummary() {
        AddTrackerActivity activity = (AddTrackerActivity)getActivity();
        TrackerModel model = activity.model;
        if (model != null) {
            ((TextView)getView().findViewById(R.id.lbModel)).setText(model.name);
        }
        ((TextView)getView().findViewById(R.id.lbImei)).setText(activity.imei);
        Bitmap image = AddTrackerActivity.modelImage;
        if (image != null) {
            ((ImageView)getView().findViewById(R.id.imgModel)).setImageBitmap(image);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
          }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_addwizard_finish_step, container, false);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        // The summary is refilled on every resume, so values changed on earlier steps show up when
        // the page is recreated.
        showSummary();
        super.onResume();
    }

}
