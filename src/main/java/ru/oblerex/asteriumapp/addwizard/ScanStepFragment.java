/*
 * Wizard step that searches for a tracker not yet assigned, shows it, then activates it. When the
 * page becomes visible, startScan reads the chosen model and IMEI from AddTrackerActivity and
 * starts a background thread that asks Core for a search whenever scanPending is set. Results come
 * back as local broadcasts to SearchResultReceiver, which records the found device, re-arms
 * scanPending after a failed search, or handles activation success or failure. The buy button
 * activates at once for prepaid devices and otherwise after a balance check and purchase
 * confirmation; a progress dialog stays up until an activation broadcast arrives.
 */
package ru.oblerex.asteriumapp.addwizard;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.Serializable;
import java.util.Date;

import ru.oblerex.asteriumapp.MyApp;
import ru.oblerex.asteriumapp.a.ActionCallback;
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.core.CoreUtils;
import ru.oblerex.core.Utils;
import ru.umka.umkaapp.R;

public class ScanStepFragment extends Fragment {
    /**
     * Recreated on every onResume and unregistered in onPause.
     */
    private BroadcastReceiver receiver;
    /**
     * Progress dialog shown while activation runs; both activation broadcasts dismiss it and set
     * it back to null.
     */
    private AlertDialog activeDialog = null;

    /**
     * Replaced by the activity's IMEI in startScan; the labels and the activation call use this
     * field.
     */
    private String imei = "1452240767";
    private TrackerModel selectedModel;

    /**
     * Shared between the UI thread and the poll thread, and volatile so the loop sees values set
     * by the receiver. True means one search request is due.
     */
    private volatile boolean scanPending = false;
    /**
     * startScan and the pause, hide and found paths interrupt this thread before it is replaced or
     * left idle.
     */
    private Thread scanThread = null;

    private boolean deviceFound = false;
    private FoundDevice foundDevice = null;

    /**
     * Failed searches since the last startScan; from the second failure on, the not-found label is
     * shown.
     */
    private int notFoundCount = 0;

    public static ScanStepFragment newInstance() {
        ScanStepFragment fragment = new ScanStepFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    /**
     * Missing extras fall back to defaults; for example connectedAt 0 gives the epoch date, which
     * updateViews treats as unknown.
     */
    private void handleSearchResult(Intent intent) {
        foundDevice = new FoundDevice(
                intent.getStringExtra("deviceType"),
                intent.getStringExtra("deviceId"),
                intent.getStringExtra("type"),
                new Date(intent.getLongExtra("connectedAt", 0)),
                intent.getStringExtra("firmware"),
                intent.getIntExtra("sourceId", 0),
                intent.getDoubleExtra("lat", 0),
                intent.getDoubleExtra("lon", 0),
                intent.getBooleanExtra("prepaid", false));

        // Polling stops once a device is found, and no search is due when the screen resumes.
        if(scanThread != null)
            scanThread.interrupt();

        // Clearing the flag means the poll thread sends no further request, and
        // onSaveInstanceState stores false.
        scanPending = false;
        deviceFound = true;
        updateViews();

        final double lat = foundDevice.lat;
        final double lon = foundDevice.lon;

        // A coordinate of exactly 0 counts as no position, so if either one is 0 no map is added.
        if(0 != lat && 0 != lon) {
            GoogleMapOptions opts = new GoogleMapOptions();
            // Lite mode draws a static map image rather than an interactive map.
            opts.liteMode(true);
            SupportMapFragment mapFragment = SupportMapFragment.newInstance(opts);
            mapFragment.getMapAsync(
                    new OnMapReadyCallback() {
                        @Override
                        public void onMapReady(GoogleMap googleMap) {
                            // The camera is centred on the device at zoom 8, with a marker at the
                            // same point.
                            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), 8));

                            MarkerOptions markerOpts = new MarkerOptions();
                            googleMap.addMarker(markerOpts.position(new LatLng(lat, lon)));
                        }
                    }
            );
            // The map goes into the R.id.map container through the activity's fragment manager,
            // not this fragment's child manager.
            getActivity().getSupportFragmentManager().beginTransaction().add(R.id.map, mapFragment).commit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_addwizard_scan_step, container, false);

        v.findViewById(R.id.btnBuy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The suffix is the last four characters of the IMEI, so "987654321" gives "4321";
                // an IMEI of four characters or fewer is used whole.
                String code = imei;
                if(imei.length() > 4)
                    code = imei.substring(imei.length()-4);

                final String suffix = code;

                // updateViews shows this button only once a device is found, and that is when
                // foundDevice is set.
                if(foundDevice.prepaid) {
                    Core.getInstance().activateObject(selectedModel.typeId, imei, suffix, null);
                    activeDialog = CoreUtils.buildProgressDialog(getContext(),
                            getContext().getString(R.string.abc_activating_device), null, false, false);
                    activeDialog.show();
                } else {

                    // A non-prepaid device needs the first balance to cover the model fee; if it
                    // does not, the top-up dialog opens for that fee and no activation starts.
                    if (Core.getInstance().getFirstBalanceAmount() < selectedModel.fee) {
                        CoreUtils.showTopUpDialog(getContext(),
                                Core.getInstance().getFirstBalance(),
                                selectedModel.fee);
                    } else
                        CoreUtils.confirmPurchase(getContext(), Core.getInstance().getFirstBalance(),
                                selectedModel.fee,
                                "REGISTER_HW_TRACKER",
                                new ActionCallback() {
                            @Override
                            public void onAction() {
                                // Activation runs only after the user confirms; its result comes
                                // back as an OBJECT_ACTIVATION broadcast handled by
                                // SearchResultReceiver.
                                Core.getInstance().activateObject(selectedModel.typeId, imei, suffix, null);
                                activeDialog = CoreUtils.buildProgressDialog(getContext(),
                                        getContext().getString(R.string.abc_activating_device), null, false, false);
                                activeDialog.show();
                            }
                        });
                }
            }
        });

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // A restored true makes onResume start a new scan.
            scanPending = savedInstanceState.getBoolean("scanFinished", false);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Becoming visible restarts the scan from the beginning; becoming hidden only interrupts
        // the poll thread and leaves scanPending unchanged.
        if (isVisibleToUser)
            startScan();
        else
            if(scanThread != null)
                scanThread.interrupt();

        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved under the key "scanFinished", but the value is scanPending, and onCreate reads the
        // same key back.
        outState.putBoolean("scanFinished", scanPending);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        // The poll thread is stopped and the receiver unregistered, so no results are handled
        // while paused. onResume registers a new receiver, and searches again while this page
        // shows and no device is found, since a reply lost meanwhile re-arms nothing.
        if(scanThread != null)
            scanThread.interrupt();
        if(!deviceFound && getUserVisibleHint())
            scanPending = true;

        MyApp.unregisterLocalReceiver(receiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        receiver = new SearchResultReceiver();
        IntentFilter filter = new IntentFilter();
        // The four actions are both search outcomes and both activation outcomes, all routed to
        // SearchResultReceiver.
        filter.addAction("Oblerex.Core.UNASSIGNED_OBJECT_SEARCH_COMPLETED");
        filter.addAction("Oblerex.Core.UNASSIGNED_OBJECT_SEARCH_FAILED");
        filter.addAction("Oblerex.Core.OBJECT_ACTIVATION_DONE");
        filter.addAction("Oblerex.Core.OBJECT_ACTIVATION_FAILED");
        MyApp.registerLocalReceiver(receiver, filter);

        // Set by onPause, by a restored state, or by a failure broadcast received before the
        // pause.
        if(scanPending)
            startScan();
    }

    /**
     * Switches between the scanning layout (scan bar, help card) and the found layout (found bar,
     * map, buy button, timestamp) using deviceFound, then fills in the model, IMEI, image and buy
     * button text. It needs the view to exist and selectedModel to be set, as startScan does
     * first.
     */
    private void updateViews() {
        getView().findViewById(R.id.scanBar).setVisibility(deviceFound ? View.GONE : View.VISIBLE);
        getView().findViewById(R.id.foundBar).setVisibility(deviceFound ? View.VISIBLE : View.GONE);
        getView().findViewById(R.id.helpCard).setVisibility(deviceFound ? View.GONE : View.VISIBLE);
        getView().findViewById(R.id.map).setVisibility(deviceFound ? View.VISIBLE : View.GONE);
        getView().findViewById(R.id.btnBuy).setVisibility(deviceFound ? View.VISIBLE : View.GONE);
        getView().findViewById(R.id.lbTs).setVisibility(deviceFound ?  View.VISIBLE : View.GONE);

        if(deviceFound) {
            // A null or epoch connectedAt means the time is unknown and clears the label;
            // otherwise the label shows a relative span such as "5 minutes ago".
            if(null != this.foundDevice.connectedAt && foundDevice.connectedAt.getTime() > 0) {
                String lastSeen =
                        DateUtils.getRelativeTimeSpanString(
                                foundDevice.connectedAt.getTime()).toString();

                ((TextView) getView().findViewById(R.id.lbTs)).setText(
                        getContext().getString(R.string.abc_wizard_online, lastSeen));
            } else
                ((TextView) getView().findViewById(R.id.lbTs)).setText(null);
        }

        ((TextView)getView().findViewById(R.id.lbModel)).setText(selectedModel.name);
        ((TextView)getView().findViewById(R.id.lbImei)).setText(imei);

        // The image is static on AddTrackerActivity and is only replaced when one exists, so an
        // earlier bitmap can remain.
        if(null != AddTrackerActivity.modelImage)
            ((ImageView)getView().findViewById(R.id.imgModel)).setImageBitmap(AddTrackerActivity.modelImage);

        // INVISIBLE keeps the label's space in the layout; with counts 0 or 1 it stays hidden.
        getView().findViewById(R.id.lbNotFound).setVisibility(
                (notFoundCount > 1) ? View.VISIBLE : View.INVISIBLE);

        Button btnFee = ((Button)getView().findViewById(R.id.btnBuy));
        // A prepaid device needs no payment, so the button says only Next; otherwise it shows the
        // formatted fee, ", " and Next, with a coin icon.
        if(foundDevice != null && foundDevice.prepaid) {
            btnFee.setText(R.string.abc_btn_next);
            btnFee.setCompoundDrawables(null, null, null, null);
        } else {
            btnFee.setText(CoreUtils.formatCoinsAmount(getContext(), selectedModel.fee) +
                    ", " + getString(R.string.abc_btn_next));
            btnFee.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.ic_coins_yellow),
                    null, null, null);
        }

        if(foundDevice != null && foundDevice.prepaid)
            getView().findViewById(R.id.paneMoneyback).setVisibility(
                    foundDevice.prepaid? View.GONE : View.VISIBLE);
    }

    /**
     * Resets the failure count and the found state, copies the model and IMEI from the host
     * activity, shows the scanning layout, and starts a new poll thread. scanPending is set to
     * true first so that the first request goes out at once.
     */
    private void startScan() {
        notFoundCount = 0;

        AddTrackerActivity act = (AddTrackerActivity)getActivity();
        selectedModel = act.model;
        imei = act.imei;

        // Interrupting the old thread first keeps a single loop polling at a time.
        if(scanThread != null)
            scanThread.interrupt();

        scanPending = true;
        deviceFound = false;

        updateViews();

        scanThread = new Thread(new PollRunnable());
        scanThread.start();
    }

    /**
     * The values of one search result, copied from the broadcast extras.
     */
    private class FoundDevice implements Serializable {
        public FoundDevice(String deviceType, String deviceId, String type, Date connectedAt, String firmware,
                           int sourceId, double lat, double lon, boolean prepaid) {
            this.deviceType = deviceType;
            this.deviceId = deviceId;
            this.type = type;
            this.connectedAt = connectedAt;
            this.firmware = firmware;
            this.sourceId = sourceId;
            this.lat = lat;
            this.lon = lon;
            this.prepaid = prepaid;
        }

        public final String deviceType, deviceId, type, firmware;
        public final Date connectedAt;
        public final int sourceId;
        public final double lat, lon;
        public boolean prepaid;
    }

    private class SearchResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "Oblerex.Core.UNASSIGNED_OBJECT_SEARCH_COMPLETED":
                    handleSearchResult(intent);
                    break;

                case "Oblerex.Core.UNASSIGNED_OBJECT_SEARCH_FAILED":
                    int code = intent.getIntExtra("error",0);
                    // Error 4004 sends the wizard back to the IMEI step and shows an error dialog;
                    // scanPending is not re-armed in this case.
                    if(4004 == code) {
                        ((AddTrackerActivity)getActivity()).gotoImeiStep(null);
                        Utils.showMessageDialog(getActivity(),
                                getContext().getString(R.string.abc_error),
                                context.getString(R.string.abc_err_device_already_registered));
                    } else {
                        // Try again

                        scanPending = true;
                        // Any other error re-arms scanPending, so the poll thread sends a new
                        // request when it next wakes, up to 15 seconds later. After the second
                        // failure (count 2) the not-found label appears.
                        ++notFoundCount;
                        if (notFoundCount > 1)
                            getView().findViewById(R.id.lbNotFound).setVisibility(View.VISIBLE);
                    }
                    break;

                case "Oblerex.Core.OBJECT_ACTIVATION_DONE":
                    if(activeDialog != null) {
                        activeDialog.dismiss();
                        activeDialog = null;
                    }

                    // A successful activation moves the wizard on to its next step.
                    AddTrackerActivity act = (AddTrackerActivity)getActivity();
                    act.onNextStep(null);
                    break;

                case "Oblerex.Core.OBJECT_ACTIVATION_FAILED":
                    // The poll thread stopped when the device was found, so this re-armed flag
                    // only takes effect when startScan runs again or onResume sees it.
                    scanPending = true;
                    notFoundCount = 0;

                    if(activeDialog != null) {
                        activeDialog.dismiss();
                        activeDialog = null;
                    }

                    int errorCode = intent.getIntExtra("error", 0);
                    // Error 8005 shows an offline message and restarts the scan, which brings back
                    // the scanning layout; any other code shows an error with that code and leaves
                    // the found layout in place.
                    if(8005 == errorCode) {
                        Utils.showMessageDialog(getActivity(),
                                getContext().getString(R.string.abc_error),
                                context.getString(R.string.abc_device_offline_try_again));

                        startScan();
                    } else
                        Utils.showMessageDialog(getActivity(),
                                getContext().getString(R.string.abc_error),
                                context.getString(R.string.abc_device_activation_error, errorCode));
                    break;
            }
        }
    }



    // Requests a search for the device every 15 seconds while a search is pending.
    private class PollRunnable implements Runnable {
        @Override
        public void run() {
            // The flag is checked once per 15-second cycle, so a re-armed search can wait up to
            // that long. Clearing it before the request makes each arming send exactly one
            // request.
            while (!Thread.currentThread().isInterrupted()) {
                if(scanPending) {
                    scanPending = false;
                    Core.getInstance().searchUnassignedObject(selectedModel.typeId, imei);
                }

                try {
                    Thread.sleep(15 * 1000);
                } catch (InterruptedException e) {
                    // Catching InterruptedException clears the thread's interrupted status, so
                    // this break is what ends the loop when the thread is stopped during sleep.
                    break;
                }
            }
        }
    }

}
