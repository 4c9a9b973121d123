/*
 * Runs a five-step wizard for adding a tracker: choosing a model, entering its IMEI, settings, a
 * scan step and a finish page. A ViewPager shows one fragment per step, and a row of step
 * indicators shows progress. `currentStep` drives both the pager and the indicators, and every
 * navigation method changes it, moves the pager and then calls `refreshSteps`. The chosen `model`,
 * `imei` and the static `modelImage` are shared state that the step fragments read and write.
 * Model selection and QR scanning run in other activities, whose results return through
 * `onActivityResult`.
 */
package ru.oblerex.asteriumapp.addwizard;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ru.oblerex.asteriumapp.DrawerActivity;
import ru.oblerex.asteriumapp.TabPagerAdapter;
import ru.oblerex.asteriumapp.barcode.BarCodeActivity;
import ru.oblerex.asteriumapp.core.CoreUtils;
import ru.oblerex.core.Utils;
import ru.umka.umkaapp.R;

public class AddTrackerActivity extends DrawerActivity {

    /**
     * Holds the three views of one step indicator. `barView` is the connector bar drawn before the
     * circle, so the first step passes null, and the mark methods skip it.
     */
    public static class WizardStep {
        public WizardStep(ImageView circle, TextView label, ImageView bar) {
            circleView = circle;
            this.label = label;
            barView = bar;
        }
        private final ImageView circleView;
        private final TextView label;
        private final ImageView barView;
    }

    private ViewPager pager;

    /**
     * Request codes for the model list and the barcode scanner, so that `onActivityResult` can
     * tell the two results apart.
     */
    private final int modelRequestCode = 1234;
    private final int barcodeRequestCode = 1235;
    /**
     * There is one indicator per pager page. `lastStep` is the index of the last one, so
     * `refreshSteps` reads indices 0 to 4.
     */
    final private WizardStep steps[] = new WizardStep[5];
    private int currentStep = 0;
    final private int lastStep = 4;
    private boolean scanRequested = false;
    public TrackerModel model = null;
    public String imei = "";
    /**
     * Static so that the step fragments can read the chosen model's picture without a reference
     * being passed to them. It is copied from `WizardObjectListActivity.selectedImage`.
     */
    public static Bitmap modelImage;
    /**
     * Both come from the intent's "showList" extra. `showListOnStart` makes the first page open
     * the model list by itself. `cameFromList` makes cancelling that list, or going back from the
     * IMEI step, close the wizard.
     */
    private boolean showListOnStart = false;
    private boolean cameFromList = false;

    private void markCurrent(WizardStep step) {
        step.circleView.setImageResource(R.drawable.wizard_step_circle_cur);
        step.label.setTextColor(getResources().getColor(R.color.abc_wizard_step_font_color_cur));
        if (step.barView != null) step.barView.setImageResource(R.drawable.wizard_step_bar_on);
    }

    private void markInactive(WizardStep step) {
        step.circleView.setImageResource(R.drawable.wizard_step_circle_off);
        step.label.setTextColor(getResources().getColor(R.color.abc_wizard_step_font_color_off));
        if (step.barView != null) step.barView.setImageResource(R.drawable.wizard_step_bar_off);
    }

    private void markDone(WizardStep step) {
        step.circleView.setImageResource(R.drawable.wizard_step_circle_on);
        step.label.setTextColor(getResources().getColor(R.color.abc_wizard_step_font_color_on));
        if (step.barView != null) step.barView.setImageResource(R.drawable.wizard_step_bar_on);
    }

    private void setupPager() {
        pager = (ViewPager) findViewById(R.id.viewpager);
        setupWizardPages(pager);
    }

    /**
     * The order in which the pages are added must match the step indices, because `currentStep` is
     * used directly as the pager position.
     */
    public void setupWizardPages(ViewPager pager) {
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());

        adapter.addFragment(InitialStepFragment.newInstance(showListOnStart), null);
        adapter.addFragment(ImeiStepFragment.newInstance(), null);
        adapter.addFragment(SettingsStepFragment.newInstance(), null);
        adapter.addFragment(ScanStepFragment.newInstance(), null);
        adapter.addFragment(FinishStepFragment.newInstance(), null);
        pager.setAdapter(adapter);
    }

    public void gotoImeiStep(View v) {
        currentStep = 1;
        pager.setCurrentItem(currentStep, true);
        refreshSteps();
    }

    /**
     * Steps before the current one are drawn done, steps after it inactive, and the current one
     * highlighted. For example, with `currentStep` = 2, steps 0 and 1 are done, steps 3 and 4 are
     * inactive and step 2 is current. It needs every entry of `steps` filled in, which `onCreate`
     * does before the first call.
     */
    public void refreshSteps() {
        for (int i = 0; i < currentStep; i++) {
            markDone(steps[i]);
        }
        for (int i = currentStep + 1; i <= lastStep; i++) {
            markInactive(steps[i]);
        }
        markCurrent(steps[currentStep]);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (modelRequestCode == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                // A successful pick stores the model and its image, then advances from step 0 to
                // the IMEI step.
                model = (TrackerModel)data.getSerializableExtra("model");
                modelImage = WizardObjectListActivity.selectedImage;
                onNextStep(null);
           } else {
                // Cancelling the list that opened automatically at step 0 leaves nothing to show,
                // so the wizard closes.
                if (currentStep == 0 && cameFromList) {
                    finish();
                    return;
                }
            }
        } else if (barcodeRequestCode == requestCode && Activity.RESULT_OK == resultCode) {
            // The QR code on the tracker gives its IMEI; the model is then chosen from the list.
            imei = data.getStringExtra("code");
            // After a scan, the model list opens next under `modelRequestCode`, so the following
            // result goes through the branch above.
            selectModel(null);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // the first and the last step close the wizard instead of going back
        if (currentStep == 0 || lastStep == currentStep) {
            finish();
        } else {
            // When the wizard began with the list, going back to step 0 would only reopen it, so
            // the wizard closes instead.
            if (1 == currentStep && cameFromList) {
                finish();
            } else {
                currentStep--;
                pager.setCurrentItem(currentStep, true);
                refreshSteps();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_tracker);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        showListOnStart = getIntent().getBooleanExtra("showList", false);
        cameFromList = showListOnStart;

        steps[0] = new WizardStep((ImageView)findViewById(R.id.imgStep1), (TextView)findViewById(R.id.lbStep1), null);
        steps[1] = new WizardStep((ImageView)findViewById(R.id.imgStep2), (TextView)findViewById(R.id.lbStep2), (ImageView)findViewById(R.id.imgStepBar1));
        steps[2] = new WizardStep((ImageView)findViewById(R.id.imgStep3), (TextView)findViewById(R.id.lbStep3), (ImageView)findViewById(R.id.imgStepBar2));
        steps[3] = new WizardStep((ImageView)findViewById(R.id.imgStep4), (TextView)findViewById(R.id.lbStep4), (ImageView)findViewById(R.id.imgStepBar3));
        steps[4] = new WizardStep((ImageView)findViewById(R.id.imgStep5), (TextView)findViewById(R.id.lbStep5), (ImageView)findViewById(R.id.imgStepBar4));
        // The indicators are drawn before the pager exists. `refreshSteps` only touches the
        // indicator views, so this order works.
        refreshSteps();

        setupPager();
    }

    public void onFinish(View v) {
        finish();
    }

    public void onNextStep(View v) {
        // Does nothing on the last step, so `currentStep` never goes past `lastStep`.
        if (currentStep < lastStep) {
            currentStep++;
            pager.setCurrentItem(currentStep, true);
            refreshSteps();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    public void onPrevStep(View v) {
        if (currentStep > 0) {
            currentStep--;
            pager.setCurrentItem(currentStep, true);
            refreshSteps();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 107: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Request code 107 is the one passed by scanOblerexQR, so a granted
                    // permission retries the scan.
                    scanOblerexQR(null);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        // Only the fields are restored here, and the indicators are redrawn by the `refreshSteps`
        // call in `onResume`.
        currentStep = state.getInt("step");
        model = (TrackerModel) state.getSerializable("model");
        imei = state.getString("imei");
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshSteps();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("step", currentStep);
        outState.putString("imei", imei);
        outState.putSerializable("model", model);
        super.onSaveInstanceState(outState);
    }

    /**
     * With no camera, only a toast is shown. Without the camera permission, it asks for it under
     * code 107, after a confirm dialog if a rationale should be shown, and the grant comes back
     * through `onRequestPermissionsResult`. With the permission, it starts the scanner, whose code
     * arrives in `onActivityResult`.
     */
    public void scanOblerexQR(View v) {
        if (!Utils.hasCamera(this)) {
            Toast.makeText(this, R.string.abc_no_camera, Toast.LENGTH_SHORT).show();
        } else {
            int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
            if (PackageManager.PERMISSION_GRANTED != permissionCheck) {
                if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                    CoreUtils.showConfirmDialog(this, getString(R.string.abc_perm_camera_for_barcode), new ru.oblerex.asteriumapp.core.AnswerListener() {
                        @Override
                        public void onAnswer(boolean confirmed) {
                            if (confirmed) {
                                android.support.v4.app.ActivityCompat.requestPermissions(AddTrackerActivity.this, new String[]{Manifest.permission.CAMERA}, 107);
                            }
                        }
                    });
                } else {
                    android.support.v4.app.ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 107);
                }
            }
            else {
                Intent intent = new Intent(this, BarCodeActivity.class);
                startActivityForResult(intent, barcodeRequestCode);
            }
        }
    }

    public void selectModel(View v) {
        // The chosen model is expected back under `modelRequestCode` in `onActivityResult`.
        CoreUtils.openObjectWizard(this, modelRequestCode);
    }
}
