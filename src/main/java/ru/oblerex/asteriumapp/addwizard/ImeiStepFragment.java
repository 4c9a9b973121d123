/*
 * Handles the IMEI step: a text field that the user types into or fills by scanning a barcode,
 * plus a view of the chosen model. The IMEI is kept in `AddTrackerActivity.imei`. `showSavedData`
 * copies it into the field when the page resumes or becomes visible, and Next writes the field
 * back and advances the wizard. Scanning uses this fragment's own permission request (code 108)
 * and activity request, so both results return to this fragment's callbacks.
 */
package ru.oblerex.asteriumapp.addwizard;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ru.oblerex.asteriumapp.barcode.BarCodeActivity;
import ru.oblerex.asteriumapp.core.CoreUtils;
import ru.oblerex.core.Utils;
import ru.umka.umkaapp.R;

public class ImeiStepFragment extends Fragment {

    /**
     * The fragment's own scan request code, different from the activity's codes 1234 and 1235.
     */
    private final int scanRequestCode = 1236;

    /**
     * The activity's IMEI last written into the field; text typed since stays until the activity
     * holds another one.
     */
    private String shownImei;

    public ImeiStepFragment() {
    }

    public static ImeiStepFragment newInstance() {
        ImeiStepFragment fragment = new ImeiStepFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Same flow as the activity's `scanOblerexQR`, but it uses the fragment's `requestPermissions`
     * and `startActivityForResult`, so the results reach this fragment instead of the activity.
     */
    private void startBarcodeScan() {
        if (!Utils.hasCamera(getContext())) {
            Toast.makeText(getContext(), R.string.abc_no_camera, Toast.LENGTH_SHORT).show();
        } else {
            int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);
            if (PackageManager.PERMISSION_GRANTED != permissionCheck) {
                if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
                    CoreUtils.showConfirmDialog(getActivity(), getString(R.string.abc_perm_camera_for_barcode), new ru.oblerex.asteriumapp.core.AnswerListener() {
                        @Override
                        public void onAnswer(boolean confirmed) {
                            if (confirmed) {
                                requestPermissions(new String[]{Manifest.permission.CAMERA}, 108);
                            }
                        }
                    });
                } else {
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, 108);
                }
            } else {
                Intent intent = new Intent(getContext(), BarCodeActivity.class);
                startActivityForResult(intent, scanRequestCode);
            }
        }
    }

    private void showSavedData() {
        // `setUserVisibleHint` can run before the view exists, so this returns when there is no
        // view yet.
        if (getView() != null) {
            AddTrackerActivity activity = (AddTrackerActivity) getActivity();
            TrackerModel model = activity.model;
            if (model != null) {
                ((TextView) getView().findViewById(R.id.lbModel)).setText(model.name);
            }
            // The field is only overwritten when the activity's IMEI has changed since it was last
            // written. For example, when the activity holds "A", the field is set to "A" and
            // `shownImei` becomes "A". If the user then types "B", the next call sees "A" equal to
            // `shownImei` and leaves "B" in place.
            if (!TextUtils.equals(activity.imei, shownImei)) {
                ((EditText) getView().findViewById(R.id.teImei)).setText(activity.imei);
                shownImei = activity.imei;
            }
            Bitmap image = AddTrackerActivity.modelImage;
            if (image != null) {
                ((ImageView) getView().findViewById(R.id.imgModel)).setImageBitmap(image);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (scanRequestCode == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                // A scanned code is put into both the field and the activity, so it counts even if
                // the user never presses Next.
                String code = data.getStringExtra("code");
                ((EditText)getView().findViewById(R.id.teImei)).setText(code);
                ((AddTrackerActivity)getActivity()).imei = code;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
          }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_addwizard_imei_step, container, false);

        view.findViewById(R.id.btnNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Input is trimmed, and anything shorter than 2 characters is rejected with a
                // dialog. Otherwise it is stored on the activity, and the wizard moves to the next
                // step.
                String imei = ((EditText)getView().findViewById(R.id.teImei)).getText().toString().trim();
                if (imei.length() < 2) {
                    Utils.showMessageDialog(getActivity(), getContext().getString(R.string.abc_input), getContext().getString(R.string.abc_choose_device_imei));
                } else {
                    AddTrackerActivity activity = (AddTrackerActivity) getActivity();
                    activity.imei = imei;
                    activity.onNextStep(v);
                }
            }
        });

        view.findViewById(R.id.btnScanImei).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startBarcodeScan();
            }
        });

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // 108 is the code used by `startBarcodeScan`, so a granted permission retries the
            // scan.
            case 108: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startBarcodeScan();
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        showSavedData();
        super.onResume();
    }

    /**
     * Called by the pager when this page is shown or hidden, so the field and model summary are
     * refreshed each time the page comes into view.
     */
    @Override
    public void setUserVisibleHint(boolean visible) {
        if (visible) {
            showSavedData();
        }
        super.setUserVisibleHint(visible);
    }
}
