/*
 * Runs the main map screen: tracked devices from Core appear as icon markers, text title markers
 * and short track lines on a shared static GoogleMap, with side panels for the object list, device
 * control, track history and geozones. Local broadcasts from the connection and Core layers arrive
 * in ObjectEventReceiver, which either acts at once or posts messages to ObjectEventHandler; the
 * handler then redraws markers and the details grid on the main looper. onResume calls prepareMap,
 * which reaches setupMap directly or through the map-ready callback, and setupMap registers the
 * receiver, redraws objects and replays a deep-link command. onPause unregisters the receiver,
 * clears every map overlay and drops the static map, so each resume rebuilds the map state from
 * Core.
 */
package ru.oblerex.asteriumapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.oblerex.asteriumapp.core.Command;
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.core.CoreUtils;
import ru.oblerex.asteriumapp.core.Device;
import ru.oblerex.asteriumapp.core.FeatureVisibility;
import ru.oblerex.asteriumapp.core.GeoPoint;
import ru.oblerex.asteriumapp.core.MapBounds;
import ru.oblerex.asteriumapp.core.MapMarkers;
import ru.oblerex.asteriumapp.core.MapModeController;
import ru.oblerex.asteriumapp.core.ObjectSpeedLabel;
import ru.oblerex.asteriumapp.core.TrackPoint;
import ru.oblerex.asteriumapp.device_control.DeviceControlFragment;
import ru.oblerex.asteriumapp.device_control.UnavailableControlFragment;
import ru.oblerex.asteriumapp.geozone.DefaultGeozone;
import ru.oblerex.asteriumapp.geozone.Geozone;
import ru.oblerex.asteriumapp.geozone.GeozoneData;
import ru.oblerex.asteriumapp.geozone.GeozoneEditFragment;
import ru.oblerex.asteriumapp.geozone.GeozoneEditor;
import ru.oblerex.asteriumapp.geozone.GeozonePresenterProvider;
import ru.oblerex.asteriumapp.geozone.GeozoneListFragment;
import ru.oblerex.asteriumapp.geozone.GeozoneSnapshot;
import ru.oblerex.asteriumapp.geozone2.GeozoneManager;
import ru.oblerex.asteriumapp.geozone.objects.ObjectListAdapter;
import ru.oblerex.asteriumapp.objects.ObjectListFragment;
import ru.oblerex.asteriumapp.properties.PropertyAdapter;
import ru.oblerex.asteriumapp.properties.PropertyItem;
import ru.oblerex.asteriumapp.track.DriveItem;
import ru.oblerex.asteriumapp.track.IdleItem;
import ru.oblerex.asteriumapp.track.PointList;
import ru.oblerex.asteriumapp.track.Route;
import ru.oblerex.asteriumapp.track.RouteRegistry;
import ru.oblerex.asteriumapp.track.TrackHistoryFragment;
import ru.oblerex.asteriumapp.track.TrackItem;
import ru.oblerex.asteriumapp.track.TrackPeriods;
import ru.oblerex.asteriumapp.track.TrackPointData;
import ru.oblerex.asteriumapp.track.TrackSegment;
import ru.oblerex.asteriumapp.ui2.ColorUtils;
import ru.oblerex.asteriumapp.wire.Wire;
import ru.oblerex.core.MapPosition;
import ru.oblerex.core.Prefs;
import ru.oblerex.core.Utils;
import ru.umka.umkaapp.R;

/**
 * Acts as the callback target for the object list, geozone list, geozone editor, geozone object
 * list and track history fragments, so every panel action ends in one of the listener methods near
 * the end of this class.
 */
public class MapsActivity extends DrawerActivity
        implements ObjectListAdapter.Listener, GeozoneEditFragment.GeozoneListener, GeozoneListFragment.Listener,
        ObjectListFragment.OnObjectSelectedListener, TrackHistoryFragment.TrackHistoryListener {

    /**
     * Track line colors: the same red at alpha 53 for unselected objects and at alpha 153 for the
     * selected one; selectObject swaps them when the selection changes.
     */
    public static final int FILL_IDLE = Color.argb(53, 255, 0, 0);
    public static final int FILL_SELECTED = Color.argb(153, 255, 0, 0);

    /**
     * Formats the created and last-alive timestamps in the details grid as day.month.year with
     * 24-hour time.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

    /**
     * Static, so it outlives a single activity instance. onPause clears it and sets it to null,
     * and ObjectEventHandler, the zoom buttons and setObjectInfoVisible check it for null before
     * use; getMap exposes it to other classes.
     */
    private static GoogleMap googleMap = null;
    /**
     * The banner view and its request are also static and are reused by setupAds across instances
     * until destroyAds drops them.
     */
    private static AdView adView = null;
    private static AdRequest adRequest = null;

    /**
     * Replaced with a fresh handler on the main looper in every setupMap call; the receiver posts
     * REFRESH_OBJECTS and REFRESH_OBJECT messages to it.
     */
    private ObjectEventHandler handler = null;
    private ObjectEventReceiver receiver;

    /**
     * True while the camera should keep following the selected object. Selecting or recentering an
     * object sets it; manual camera moves, geozone framing and track views clear it. It also
     * decides whether info windows open when markers are redrawn.
     */
    private boolean autoFollow = true;
    /**
     * Id of the selected device, 0 when none. Overlays of this id get full alpha and z-index 200;
     * all others get alpha 0.6 and z-index 199.
     */
    private long selectedObjectId = 0L;
    /**
     * Reverse lookups from icon and title markers to their object ids, used by the marker click
     * listener; clearMapObjects removes the markers and empties both maps.
     */
    private final Map<Marker, Long> objectMarkers = new HashMap<>();
    private final Map<Marker, Long> titleMarkers = new HashMap<>();
    /**
     * Live track lines keyed to object ids; each object has at most one, because updateTrack
     * removes the old line before adding the new one.
     */
    private final Map<Polyline, Long> trackPolylines = new HashMap<>();
    /**
     * Per-object holder of the current icon marker, title marker and track line. getMapMarkers
     * creates entries on demand and nothing removes them, so a holder for an id persists across
     * refreshes.
     */
    private final Map<Long, MapMarkers> markersByObject = new HashMap<>();
    private PropertyAdapter propertyAdapter;
    private DisplayMetrics displayMetrics;

    /**
     * Pixel offsets derived from the offline car icon in loadIconSize; updateTitle turns them into
     * anchor fractions for the title bitmap.
     */
    float iconOffsetX = 0f;
    float iconOffsetY = 0f;
    private List<PropertyItem> propertyItems = null;
    /**
     * Deep-link command taken from the launching intent; setupMap executes it once and then clears
     * it.
     */
    private Command pendingCommand = null;
    /**
     * Single accuracy circle for the selected object, created lazily by updateAccuracyCircle and
     * removed in onPause.
     */
    private Circle objectCircle = null;

    /**
     * Route polylines drawn from track history, keyed by each route's current item.
     * lastRoutePolyline is the most recent one, which drawRoute extends to the next route's first
     * point; routeVisible is the visibility given to newly drawn routes.
     */
    private Map<TrackItem, Polyline> routePolylines = new HashMap<>();
    private Polyline lastRoutePolyline = null;
    private boolean routeVisible = true;
    /**
     * Markers for an idle period or for the start and finish of a drive. At most one set exists,
     * since each method that shows them calls removeRouteMarkers first.
     */
    private Marker idleMarker = null;
    private Marker startMarker = null;
    private Marker finishMarker = null;
    /**
     * Created in initMapControls and released in onPause; it applies the stored tile mode and
     * switches modes chosen from the options menu.
     */
    private MapModeController mapModeController = null;
    private GeozoneManager geozoneManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Log.i("MapsActivity", "CREATED ========================= " + getResources().getDisplayMetrics());

        setContentView(R.layout.activity_maps);
        displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);

        // The share-bonus pane appears only with a live session and a positive bonus, its text
        // carrying the formatted bonus; the limited-mode check below hides it again whatever this
        // block decided.
        if (Wire.getInstance().getSession() != null) {
            TextView tellFriendText = (TextView) findViewById(R.id.lbTellBonus);
            if (Core.getInstance().getShareBonus() > 0) {
                findViewById(R.id.friendTellBonus).setVisibility(View.VISIBLE);
                tellFriendText.setText(getString(R.string.abc_bonus_for_app_sharing,
                        CoreUtils.formatBonus(this, Core.getInstance().getShareBonus())));
            }
        }

        if (Utils.isLimitedMode()) {
            findViewById(R.id.friendTellBonus).setVisibility(View.GONE);
        }

        Utils.initActivity(this);
        // The deep link is stored rather than executed here, because executing it can select an
        // object at the current camera zoom, which needs the map; setupMap runs it once the map is
        // ready.
        pendingCommand = (Command) getIntent().getSerializableExtra("deepLink");
        drawer = DrawerMenu.createDrawer(this, 1);

        // rotateAnimation is later played on the info-panel toggle by objectInfoPanelToggle.
        rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_rotate);
        objPropsAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_objprops);

        // Icon offsets must be known before any title marker is drawn; the banner is attached to
        // its frame once per creation.
        loadIconSize();
        setupAds();

        // The panic button sends the alert with the application context. FeatureVisibility may
        // hide it afterwards, and limited mode always hides it.
        View btnPanic = findViewById(R.id.btnPanicAlert);
        btnPanic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CoreUtils.sendPanicAlert(getApplicationContext());
            }
        });

        FeatureVisibility.updateViewVisibility(findViewById(R.id.btnPanicAlert));
        if (Utils.isLimitedMode()) {
            btnPanic.setVisibility(View.GONE);
        }

        // The demo pane appears only when Core's skytag equals the fixed demo literal;
        // onClickDemoLogout ends that session.
        if ("demo#0000".equals(Core.getInstance().getSkytag())) {
            findViewById(R.id.paneDemo).setVisibility(View.VISIBLE);
        }
    }


    /**
     * Runs each time the map becomes available: directly from prepareMap when the static map
     * already exists, otherwise from the map-ready callback after initMapControls. It reapplies
     * preferences, rebinds the drawer and object receivers, redraws all objects, replays the
     * pending deep link and redraws stored track routes.
     */
    private void setupMap() {
        // The keep-screen-on flag follows the preference and is cleared otherwise, so switching
        // the setting off takes effect on the next setup.
        if (Prefs.getInstance().isScreenAlwaysOn()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // The hint stays visible until onHintOk records it as shown; it is never shown for the
        // demo skytag or in limited mode.
        if (!Prefs.getInstance().isHintShown() && !"demo#0000".equals(Core.getInstance().getSkytag())) {
            findViewById(R.id.hintLayout).setVisibility(View.VISIBLE);
        }

        if (Utils.isLimitedMode()) {
            findViewById(R.id.hintLayout).setVisibility(View.GONE);
        }

        // Detaching before attaching means repeated setup calls leave the drawer with a single
        // attached receiver.
        DrawerMenu.detachReceiver(this, drawer);
        DrawerMenu.attachReceiver(this, drawer);
        setReconnectVisible(!Wire.getInstance().isConnected());

        // A new handler and receiver are created on every resume. The old receiver was
        // unregistered in onPause, or is here when a map came while paused and set up then, so
        // only one is ever registered at a time.
        handler = new ObjectEventHandler(Looper.getMainLooper(), this);
        MyApp.unregisterLocalReceiver(receiver);
        receiver = new ObjectEventReceiver();

        // Connection, object, track, purchase and geozone actions the receiver reacts to.
        IntentFilter filter = new IntentFilter();
        filter.addAction("Oblerex.Wire.CONNECTED");
        filter.addAction("Oblerex.Wire.DISCONNECTED");
        filter.addAction("Oblerex.Wire.AUTH_FAILED");
        filter.addAction("Oblerex.Core.OBJECT_LIST_UPDATED");
        filter.addAction("Oblerex.Core.OBJECT_CARD_UPDATED");
        filter.addAction("Oblerex.Core.NEW_OBJECT_POSITION");
        filter.addAction("Oblerex.Core.NEW_OBJECT_COLOR");
        filter.addAction("Oblerex.Core.NEW_OBJECT_ONLINE_STATE");
        filter.addAction("Oblerex.Core.NEW_OBJECT_IGNITION_STATE");
        filter.addAction("Oblerex.Core.NEW_OBJECT_VOLTAGE_LEVEL");
        filter.addAction("Oblerex.Core.NEW_OBJECT_BATTERY_LEVEL");
        filter.addAction("Oblerex.Core.NEW_OBJECT_RESERVE_POWER_STATE");
        filter.addAction("Oblerex.Core.SOFTWARE_TRACKER_REGISTRED");
        filter.addAction("Oblerex.Core.APP_SHARE_FAILED");
        filter.addAction("Oblerex.Core.OBJECT_TRACK_POINTS_PROGRESS");
        filter.addAction("Oblerex.Core.OBJECT_TRACK_PERIODS_RECEIVED");
        filter.addAction("Oblerex.Core.OBJECT_TRACK_PERIODS_FAILED");
        filter.addAction("Oblerex.Core.PREMIUM_PURCHASED");
        filter.addAction("Oblerex.Core.GEOZONE_LIST_UPDATED");
        filter.addAction("Oblerex.Core.GEOZONE_DELETED");
        filter.addAction("Oblerex.Core.GEOZONE_EDITED");
        filter.addAction("Oblerex.Core.CIRCLE_GEOZONE_CREATED");

        // Objects are redrawn from Core before the receiver is registered, so the first broadcasts
        // after registration update markers that already exist.
        refreshObjects();

        MyApp.registerLocalReceiver(receiver, filter);

        // A reconnect in progress shows the popup even if the connected check above hid it.
        if (Wire.getInstance().isReconnecting()) {
            setReconnectVisible(true);
        }

        // The banner is resumed or torn down by the current ads flag, so a purchase made while the
        // screen was away removes it here.
        if (Core.getInstance().isAdsEnabled()) {
            resumeAds();
        } else {
            destroyAds();
        }

        // A command of kind 8 with an extra value selects that object at the current zoom and
        // forces the control panel to be rebuilt; any other command goes to
        // CoreUtils.navigateByAction. Either way it runs only once.
        if (pendingCommand != null) {
            if (pendingCommand.kind == 8 && pendingCommand.extraValue != null) {
                selectObjectAtCurrentZoom(pendingCommand.extraValue);
                showObjectControl(true);
            } else {
                CoreUtils.navigateByAction(getApplicationContext(), pendingCommand);
            }

            pendingCommand = null;
        }

        // Restores the info pane state, which also sets the map's bottom padding, then redraws any
        // track-history routes that Core still holds after the last pause removed them.
        setObjectInfoVisible(Prefs.getInstance().isObjectInfoVisible());
        drawTrackRoutes();
    }

    /**
     * Walks every segment of the stored track periods and draws each drive item's route; idle
     * items have no line. Nothing is drawn when Core holds no periods, as after onClearClick.
     */
    private void drawTrackRoutes() {
        TrackPeriods tp = Core.getInstance().getTrackPeriods();

        if (tp != null) {
            for (TrackSegment segment : tp.segments) {
                for (TrackItem item : segment.items) {

                    if (item instanceof DriveItem) {
                        drawRoute((DriveItem) item);
                    }
                }
            }
        }
    }

    /**
     * Uses the static map if set; otherwise asks the map fragment for it asynchronously and
     * finishes setup in the callback. An exception from initMapControls or setupMap is printed and
     * swallowed, leaving setup partly done.
     */
    private void prepareMap() {

        if (null != googleMap) {
            setupMap();
        } else {
            ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap map) {
                    // The map is stored statically before anything else so that every method
                    // initMapControls and setupMap call can reach it.
                    MapsActivity.googleMap = map;
                    MapsInitializer.initialize(getApplicationContext());

                    try {
                        initMapControls();
                        setupMap();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Removes every icon marker, title marker and live track line from the map and empties the
     * lookup maps. markersByObject keeps its holders, whose fields still point at the removed
     * overlays until the next update replaces them.
     */
    private void clearMapObjects() {
        for (Marker marker : objectMarkers.keySet()) {
            marker.remove();
        }
        objectMarkers.clear();

        for (Marker marker : titleMarkers.keySet()) {
            marker.remove();
        }
        titleMarkers.clear();

        for (Polyline polyline : trackPolylines.keySet()) {
            polyline.remove();
        }
        trackPolylines.clear();
    }

    /**
     * Configures a newly obtained map: tile mode, the camera saved in Prefs, the traffic layer,
     * camera and marker listeners, the info window adapter and geozone drawing. It runs once per
     * map instance, before setupMap.
     */
    private void initMapControls() {
        mapModeController = new MapModeController(googleMap);
        mapModeController.applyStoredMode();

        // initial center
        final MapPosition pos = Prefs.getInstance().getMapPosition();
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(pos.lat, pos.lon), pos.zoom));

        googleMap.setTrafficEnabled(Prefs.getInstance().isTrafficEnabled());
        // The built-in zoom controls are off; onMapZoomInClick and onMapZoomOutClick animate the
        // zoom instead.
        googleMap.getUiSettings().setZoomControlsEnabled(false);

        // app logic events
        googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                // The camera is saved on every change, so the next map instance starts where this
                // one was left.
                Prefs.getInstance().saveMapPosition(cameraPosition.target.latitude, cameraPosition.target.longitude, cameraPosition.zoom);

                Device device = Core.getInstance().getObject(selectedObjectId);
                if (device != null) {
                    // avoid autofollow on manual drag
                    GeoPoint devicePos = device.getPosition();
                    // autoFollow can only be switched off here: it stays true only while the
                    // camera target lies within 0.0005 degrees of the selected object on both
                    // axes. For example, an object at latitude 55.7510 with the target at 55.7520
                    // differs by 0.0010, so following stops.
                    autoFollow = autoFollow && nearlyEqual(devicePos.lat, cameraPosition.target.latitude) && nearlyEqual(devicePos.lon, cameraPosition.target.longitude);
                }

                // While a geozone is being edited, its shape is moved to the camera center, so the
                // zone is positioned by panning the map.
                GeozoneEditor geozoneEditor = getGeozoneEditor();
                if (geozoneEditor != null) {
                    geozoneEditor.setShape(new GeoPoint(cameraPosition.target.latitude, cameraPosition.target.longitude));
                }
            }
        });

        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // A tap on either the icon or the title of an object selects it at the current
                // zoom. Returning true consumes the tap, so the map skips its default marker
                // handling; taps on route or idle markers return false and keep it.
                Long oid = objectMarkers.get(marker);

                if (oid == null) {
                    oid = titleMarkers.get(marker);
                }

                if (oid != null) {
                    selectObjectAtCurrentZoom(oid);
                    return true;
                }

                return false;
            }
        });

        // Geozone drawing starts with the stored show-all preference; setAllGeozonesVisible
        // changes it later.
        googleMap.setInfoWindowAdapter(new MapInfoWindowAdapter(this));
        geozoneManager = new GeozoneManager(googleMap, Prefs.getInstance().isShowAllGeozones());

        // Creates the hidden accuracy circle on this map instance and places it for the current
        // selection.
        updateAccuracyCircle(selectedObjectId);
    }

    /**
     * Shows the selected device's name in the header, or the not-selected text when
     * selectedObjectId matches no device, which includes 0.
     */
    private void updateActiveObjectName() {
        Device device = Core.getInstance().getObject(selectedObjectId);
        String text = device == null ? getString(R.string.abc_object_not_selected) : device.getName();

        Log.i("MapsActivity", "selected object: " + (device == null ? "NULL" : device.id) + " " + text);
        ((TextView) findViewById(R.id.lbActiveObjectName)).setText(text);
    }

    /**
     * The fullscreen list width dimension is positive only in wide layouts; the listener methods
     * use this to close list panels after a selection.
     */
    private boolean isWideLayout() {
        return getResources().getDimension(R.dimen.abc_list_width_fullscreen) > 0;
    }

    /**
     * Rebuilds all object overlays from Core, then fixes the selection. If the stored active
     * object no longer exists, the default device is selected at the stored object zoom; if it
     * exists with a positive id and autoFollow is on, it is selected again, which recenters the
     * camera. With autoFollow off the view stays where the user left it.
     */
    private void refreshObjects() {
        clearMapObjects();
        Date before = new Date();

        System.out.println(">>>> refreshUpdatedObjectList, count: " + Core.getInstance().getObjects().size());
        updateAddDeviceHint();

        for (Device device : Core.getInstance().getObjects().values()) {
            // moveOnly is false, so every icon marker is recreated, which is required after
            // clearMapObjects removed them from the map.
            refreshDevice(device, false);
        }

        long activeObjId = Prefs.getInstance().getActiveObjectId();
        if (Core.getInstance().getObject(activeObjId) == null) {
            selectObject(Core.getInstance().getDefaultDeviceId(), Prefs.getInstance().getObjectZoom());
        } else if (activeObjId > 0 && autoFollow) {
            selectObject(activeObjId, Prefs.getInstance().getObjectZoom());
        }
    }

    /**
     * Acts only once the device list has loaded, so an empty list during loading does not show the
     * add-device pane. The soft-tracker button inside it is hidden in limited mode.
     */
    private void updateAddDeviceHint() {
        if (Core.getInstance().isDeviceListLoaded()) {
            boolean emptyDevices = 0 == Core.getInstance().getObjects().size();

            findViewById(R.id.paneAddDeviceInto)
                    .setVisibility(emptyDevices ? View.VISIBLE : View.GONE);
            findViewById(R.id.btnAddSoftTracker)
                    .setVisibility(Utils.isLimitedMode() ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * When ads are enabled, creates the static banner on first use or resets its layout params to
     * wrap content when reused, attaches it to adFrame and loads a new request. The view is built
     * on the application context, so it can outlive this activity.
     */
    private void setupAds() {
        if (Core.getInstance().isAdsEnabled()) {
            if (adView == null) {
                adView = new AdView(MyApp.getAppContext());
                adView.setAdSize(AdSize.SMART_BANNER);
                adView.setAdUnitId(getString(R.string.admob_bottom_banner_id));
            } else {
                ViewGroup.LayoutParams params = adView.getLayoutParams();
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                adView.requestLayout();
            }

            ViewGroup adFrame = (ViewGroup) findViewById(R.id.adFrame);
            // addView throws when the reused banner still has a parent; that exception is ignored
            // and the banner stays where it is.
            try {
                adFrame.addView(adView);
            } catch (Exception ex) {
            }

            adView.requestLayout();

            AdRequest.Builder builder = new AdRequest.Builder();
            Location location = Core.getInstance().getLastLocation();
            // The last location is attached to the request only when its accuracy is positive.
            if (location.getAccuracy() > 0) {
                builder.setLocation(location);
            }

            adRequest = builder.build();
            adView.loadAd(adRequest);
        }
    }

    /**
     * Makes every route polyline visible again, undoing highlightRoute.
     */
    private void showAllRoutes() {
        for (Polyline p : routePolylines.values()) {
            p.setVisible(true);
        }
    }

    /**
     * Removes the route markers and every route polyline and resets visibility. The map field is
     * swapped for a fresh one before the old polylines are removed, so routePolylines is already
     * empty while they go.
     */
    private void resetRoute() {
        removeRouteMarkers();

        routeVisible = true;
        Map<TrackItem, Polyline> oldRouteMap = routePolylines;
        routePolylines = new HashMap<>();

        for (Polyline p : oldRouteMap.values()) {
            p.remove();
        }

        oldRouteMap.clear();
        // Cleared so that the next drawn route does not try to extend a removed polyline.
        lastRoutePolyline = null;
    }

    /**
     * Finds the geozone edit fragment by tag and returns its presenter, or null when no editor is
     * open. The fragment must implement GeozonePresenterProvider, or the cast throws.
     */
    private GeozoneEditor getGeozoneEditor() {
        Fragment f = getSupportFragmentManager().findFragmentByTag("GEOZONE_EDIT_FRAGMENT_TAG");

        if (f == null) {
            return null;
        } else {
            return ((GeozonePresenterProvider) f).getPresenter();
        }
    }

    /**
     * Only a selected device with status 400 shows the switch. Its icon shows the current location
     * mode: 2 gives the radio tower, 1 the wifi icon, and any other value the satellite icon.
     */
    private void updateLbsButton() {
        final ImageButton btnSwitch = (ImageButton) findViewById(R.id.btnLbsSwitch);
        Device active = Core.getInstance().getObject(selectedObjectId);

        if (active == null) {
            btnSwitch.setVisibility(View.GONE);
        } else {
            switch (active.status) {
                case 400:
                    btnSwitch.setVisibility(View.VISIBLE);
                    long state = Core.getInstance().getLocationMode(selectedObjectId);

                    if (2L == state) {
                        btnSwitch.setImageResource(R.drawable.ic_radio_tower_white_24dp);
                    } else if (1L == state) {
                        btnSwitch.setImageResource(R.drawable.ic_wifi_white_24dp);
                    } else {
                        btnSwitch.setImageResource(R.drawable.ic_satellite_variant_white_24dp);
                    }

                    break;

                default:
                    btnSwitch.setVisibility(View.GONE);
                    break;
            }
        }
    }

    /**
     * Replaces any route markers with a single idle marker whose snippet carries the idle text,
     * and opens its info window at once.
     */
    private void showIdleMarker(double lat, double lon, String idleText) {
        removeRouteMarkers();
        MarkerOptions markerOptions = new MarkerOptions();

        idleMarker = googleMap.addMarker(markerOptions
                .position(new LatLng(lat, lon))
                .icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_marker_idle)));
        idleMarker.setSnippet(idleText);
        idleMarker.showInfoWindow();
    }

    /**
     * Selects an object and moves the camera to it at the given zoom, turning autoFollow on.
     * Reselecting the current object only refreshes the name and recenters. A new selection dims
     * the old object's overlays, highlights the new one, stores it in Prefs, refreshes panels and
     * switches between the info content and the no-object label, with oid 0 counting as no
     * selection.
     */
    private void selectObject(long oid, float zoom) {
        System.out.println(">>>> selecting oid: " + oid);

        autoFollow = true;

        if (selectedObjectId == oid) {
            updateActiveObjectName();
            Device active = Core.getInstance().getObject(selectedObjectId);

            if (active != null) {
                // The camera is first set to its own current position and then animated to the
                // object at the requested zoom; zoomObjectClick uses this path to zoom to 16 on
                // the object already selected.
                CameraPosition src = googleMap.getCameraPosition();
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(src.target, src.zoom));
                GeoPoint activePos = active.getPosition();
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(activePos.lat, activePos.lon), zoom));
            }

        } else {
            // The accuracy circle moves to the new object before selectedObjectId changes.
            updateAccuracyCircle(oid);

            // The outgoing object returns to idle styling: alpha 0.6, z-index 199 and the faint
            // track color, and its title is redrawn as unselected.
            MapMarkers markers = getMapMarkers(selectedObjectId);

            if (markers.objectMarker != null) {
                markers.objectMarker.setAlpha(0.6f);
                markers.trackLine.setColor(FILL_IDLE);
                markers.objectMarker.setZIndex(199f);
                markers.titleMarker.setZIndex(199f);

                Device prev = Core.getInstance().getObject(selectedObjectId);
                if (prev != null) {
                    updateTitle(prev, false);
                }
            }

            // From here on getMapMarkers, updateTitle and the fragment updates treat oid as the
            // selected object.
            selectedObjectId = oid;

            Device active = Core.getInstance().getObject(oid);
            if (active != null) {
                MapMarkers selectedMarkers = getMapMarkers(selectedObjectId);

                updateTitle(active, true);

                if (selectedMarkers.objectMarker != null) {
                    selectedMarkers.objectMarker.setAlpha(1f);
                    selectedMarkers.objectMarker.showInfoWindow();

                    selectedMarkers.objectMarker.setZIndex(200f);
                    selectedMarkers.titleMarker.setZIndex(200f);
                    selectedMarkers.trackLine.setColor(FILL_SELECTED);
                }

                GeoPoint pos = active.getPosition();
                // The selection is stored in Prefs, so refreshObjects can restore it after the
                // next resume.
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(pos.lat, pos.lon), zoom));
                Prefs.getInstance().setActiveObjectId(oid);

                if (active.id == selectedObjectId) {
                    updateActiveObjectName();

                    // An open control panel is rebuilt for the new object; a closed one stays
                    // closed.
                    if (getSupportFragmentManager().findFragmentByTag("OBJ_CONTROL_FRAGMENT_TAG") != null) {
                        showObjectControl(true);
                    }
                }
            }

            // The details grid, the open list and track fragments and the location-mode button all
            // follow the new selection.
            updateObjectDetails();
            notifyObjectFragments();
            updateLbsButton();

            findViewById(R.id.objectInfoContent).setVisibility(0 != oid ? View.VISIBLE : View.GONE);
            findViewById(R.id.lbNoObject).setVisibility(0 == oid ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shows only the given polyline among the route lines and hides the rest; passing null hides
     * them all.
     */
    private void highlightRoute(Polyline polyline) {
        for (Polyline p : routePolylines.values()) {
            p.setVisible(p.equals(polyline));
        }
    }

    /**
     * Toggles the list of objects assigned to the geozone being edited: opens it with the given
     * ids, or closes it if already open. Opening also removes the track history, geozone list,
     * object list and control panels in the same transaction, so only one side panel shows at a
     * time.
     */
    private void showGeozoneObjects(Set<Long> oids) {
        if (getSupportFragmentManager().findFragmentByTag("GEOZONE_OBJ_LIST_FRAGMENT_TAG") == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ru.oblerex.asteriumapp.geozone.objects.ObjectListFragment fragment = ru.oblerex.asteriumapp.geozone.objects.ObjectListFragment.newInstance(0, oids);

            ft.setCustomAnimations(R.anim.anim_slide_from_left, R.anim.anim_slide_from_left_back);
            ft.add(R.id.mapsContainer, fragment, "GEOZONE_OBJ_LIST_FRAGMENT_TAG");

            Fragment other = getSupportFragmentManager().findFragmentByTag("TRACK_HISTORY_FRAGMENT_TAG");

            if (other != null) {
                ft.remove(other);
            }

            other = getSupportFragmentManager().findFragmentByTag("GEOZONE_LIST_FRAGMENT_TAG");

            if (other != null) {
                ft.remove(other);
            }

            other = getSupportFragmentManager().findFragmentByTag("OBJ_LIST_FRAGMENT_TAG");

            if (other != null) {
                ft.remove(other);
            }

            other = getSupportFragmentManager().findFragmentByTag("OBJ_CONTROL_FRAGMENT_TAG");

            if (other != null) {
                ft.remove(other);
            }

            ft.commit();
        } else {
            hideGeozoneObjectList();
        }
    }

    /**
     * Slides the geozone object list out if present and does nothing otherwise; closeGeozoneEdit
     * and onBackPressed rely on that.
     */
    private void hideGeozoneObjectList() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("GEOZONE_OBJ_LIST_FRAGMENT_TAG");

        if (null != fragment) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

            ft.setCustomAnimations(R.anim.anim_slide_from_left, R.anim.anim_slide_from_left_back);
            ft.remove(fragment);
            ft.commit();
        }
    }

    /**
     * Follows the same one-panel rule: adding the geozone list removes the other four side panels
     * in one commit, and a second call closes it.
     */
    private void toggleGeozoneList() {
        if (getSupportFragmentManager().findFragmentByTag("GEOZONE_LIST_FRAGMENT_TAG") == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            GeozoneListFragment fragment = GeozoneListFragment.newInstance();

            // Create and add the fragment to the activity. Commit the transaction.
            ft.setCustomAnimations(R.anim.anim_slide_from_left, R.anim.anim_slide_from_left_back);
            ft.add(R.id.mapsContainer, fragment, "GEOZONE_LIST_FRAGMENT_TAG");

            Fragment other = getSupportFragmentManager().findFragmentByTag("TRACK_HISTORY_FRAGMENT_TAG");

            if (other != null) {
                ft.remove(other);
            }

            other = getSupportFragmentManager().findFragmentByTag("OBJ_LIST_FRAGMENT_TAG");

            if (other != null) {
                ft.remove(other);
            }

            other = getSupportFragmentManager().findFragmentByTag("GEOZONE_OBJ_LIST_FRAGMENT_TAG");

            if (other != null) {
                ft.remove(other);
            }

            other = getSupportFragmentManager().findFragmentByTag("OBJ_CONTROL_FRAGMENT_TAG");

            if (other != null) {
                ft.remove(other);
            }

            ft.commit();
        } else {
            hideGeozoneList();
        }
    }

    private void hideGeozoneList() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("GEOZONE_LIST_FRAGMENT_TAG");

        if (fragment != null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.anim_slide_from_left, R.anim.anim_slide_from_left_back);
            ft.remove(fragment);
            ft.commit();
        }
    }

    /**
     * Does nothing without a selected object, because the history fragment is built for
     * selectedObjectId. Otherwise it toggles the panel and closes the other four side panels.
     */
    private void toggleTrackHistory() {
        if (0 != selectedObjectId) {
            if (getSupportFragmentManager().findFragmentByTag("TRACK_HISTORY_FRAGMENT_TAG") == null) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                TrackHistoryFragment fragment = TrackHistoryFragment.newInstance(selectedObjectId);

                ft.setCustomAnimations(R.anim.anim_slide_from_left, R.anim.anim_slide_from_left_back);
                ft.add(R.id.mapsContainer, fragment, "TRACK_HISTORY_FRAGMENT_TAG");

                Fragment other = getSupportFragmentManager().findFragmentByTag("OBJ_LIST_FRAGMENT_TAG");

                if (other != null) {
                    ft.remove(other);
                }

                other = getSupportFragmentManager().findFragmentByTag("GEOZONE_LIST_FRAGMENT_TAG");

                if (other != null) {
                    ft.remove(other);
                }

                other = getSupportFragmentManager().findFragmentByTag("GEOZONE_OBJ_LIST_FRAGMENT_TAG");

                if (other != null) {
                    ft.remove(other);
                }

                other = getSupportFragmentManager().findFragmentByTag("OBJ_CONTROL_FRAGMENT_TAG");

                if (other != null) {
                    ft.remove(other);
                }

                ft.commit();
            } else {
                hideTrackHistory();
            }
        }
    }

    /**
     * Removes the track history panel when present; route lines on the map stay until resetRoute.
     */
    private void hideTrackHistory() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("TRACK_HISTORY_FRAGMENT_TAG");

        if (fragment != null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.anim_slide_from_left, R.anim.anim_slide_from_left_back);
            ft.remove(fragment);
            ft.commit();
        }
    }

    /**
     * Opens the object list with the current selection highlighted and closes the remaining side
     * panels, or closes the list when it is already open.
     */
    private void showObjectList() {
        if (getSupportFragmentManager().findFragmentByTag("OBJ_LIST_FRAGMENT_TAG") == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ObjectListFragment fragment = ObjectListFragment.newInstance(0, false, 0L);
            fragment.setSelectedObjectId(selectedObjectId);

            ft.setCustomAnimations(R.anim.anim_slide_from_left, R.anim.anim_slide_from_left_back);
            ft.add(R.id.mapsContainer, fragment, "OBJ_LIST_FRAGMENT_TAG");

            Fragment other = getSupportFragmentManager().findFragmentByTag("TRACK_HISTORY_FRAGMENT_TAG");

            if (other != null) {
                ft.remove(other);
            }

            other = getSupportFragmentManager().findFragmentByTag("GEOZONE_LIST_FRAGMENT_TAG");

            if (other != null) {
                ft.remove(other);
            }

            other = getSupportFragmentManager().findFragmentByTag("GEOZONE_OBJ_LIST_FRAGMENT_TAG");

            if (other != null) {
                ft.remove(other);
            }

            other = getSupportFragmentManager().findFragmentByTag("OBJ_CONTROL_FRAGMENT_TAG");

            if (other != null) {
                ft.remove(other);
            }

            ft.commit();
        } else {
            hideObjectList();
        }
    }

    private void hideObjectList() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("OBJ_LIST_FRAGMENT_TAG");

        if (fragment != null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.anim_slide_from_left, R.anim.anim_slide_from_left_back);
            ft.remove(fragment);
            ft.commit();
        }
    }

    /**
     * Removes the control panel; showObjectControl also ends here when it has no device to show,
     * or when the panel is already open and no update is requested.
     */
    private void hideObjectControl() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("OBJ_CONTROL_FRAGMENT_TAG");
        if (fragment != null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.anim_slide_from_left, R.anim.anim_slide_from_left_back);
            ft.remove(fragment);
            ft.commit();
        }
    }

    /**
     * Rebuilds the detail rows for a device and installs a new adapter. Rows are identified by
     * tag: speed (0) always; devices in error get 7 and 8, others 1 and 4; a positive
     * batteryCharge adds 6, otherwise 2; 5 and 9 always end the list. A healthy device without a
     * battery reading gets 0, 1, 4, 2, 5, 9. Rows 5 and 9 have empty labels.
     */
    private void updatePropertyItems(Device device) {
        propertyItems = new ArrayList<>();

        propertyItems.add(new PropertyItem(0, getString(R.string.abc_speed)));

        if (device.isError()) {
            propertyItems.add(new PropertyItem(7, getString(R.string.abc_remove_sensor_state)));
            propertyItems.add(new PropertyItem(8, getString(R.string.abc_gsm_signal_level)));
        } else {
            propertyItems.add(new PropertyItem(1, getString(R.string.abc_ignition)));
            propertyItems.add(new PropertyItem(4, getString(R.string.abc_power_supply)));
        }

        if (device.batteryCharge > 0) {
            propertyItems.add(new PropertyItem(6, getString(R.string.abc_battery_charge_level)));
        } else {
            propertyItems.add(new PropertyItem(2, getString(R.string.abc_board_voltage)));
        }

        propertyItems.add(new PropertyItem(5, ""));
        propertyItems.add(new PropertyItem(9, ""));

        GridView objectProperties = (GridView) findViewById(R.id.objectPropertiesView);
        propertyAdapter = new PropertyAdapter(this, propertyItems);
        objectProperties.setAdapter(propertyAdapter);
    }

    /**
     * Redraws the title, icon and track of one device, styled by whether it is selected; the
     * accuracy circle follows only the selected device. With moveOnly only the icon is moved in
     * place, while the title and track are still rebuilt.
     */
    private void refreshDevice(Device device, boolean moveOnly) {
        updateTitle(device, device.id == selectedObjectId);
        updateMarker(device, device.id == selectedObjectId, moveOnly);
        updateTrack(device, device.id == selectedObjectId);

        if (device.id == selectedObjectId) {
            updateAccuracyCircle(device.id);
        }
    }

    /**
     * With moveOnly and an existing marker, only the position changes, keeping the old icon and
     * styling. Otherwise the old marker leaves the map and the lookup, and a new one is built from
     * the device's state icon and hue with selected or idle styling. Its info window opens only
     * for the selected object while following.
     */
    private void updateMarker(Device object, boolean selected, boolean moveOnly) {
        GeoPoint pos = object.getPosition();
        MapMarkers markers = getMapMarkers(object.id);

        if (markers.objectMarker != null) {
            if (moveOnly) {
                markers.objectMarker.setPosition(new LatLng(pos.lat, pos.lon));
                return;
            }

            objectMarkers.remove(markers.objectMarker);
            markers.objectMarker.remove();
        }

        Marker marker = googleMap.addMarker(new MarkerOptions()
                .position(new LatLng(pos.lat, pos.lon))
                .icon(CoreUtils.getMarkerIcon(this, object.getIconResForState(), object.hue))
                .title("-")
                .zIndex(selected ? 200f : 199f)
                .alpha(selected ? 1f : 0.6f));

        objectMarkers.put(marker, object.id);
        markers.objectMarker = marker;
        if (selected && autoFollow) markers.objectMarker.showInfoWindow();
    }

    /**
     * Draws one drive item's route as a polyline through the points of all its segments; an item
     * whose route is not loaded yet is skipped.
     */
    private void drawRoute(final DriveItem item) {
        Route route = item.route;

        if (null != route) {
            PolylineOptions polylineOptions = new PolylineOptions();

            for (PointList list : route.segments) {
                for (TrackPointData trackPointData : list.points) {
                    polylineOptions.add(new LatLng(trackPointData.lat, trackPointData.lon));

                    // connect the previously drawn route to the first point of this one
                    if (null != lastRoutePolyline) {
                        List<LatLng> points = lastRoutePolyline.getPoints();
                        points.add(new LatLng(trackPointData.lat, trackPointData.lon));

                        lastRoutePolyline.setPoints(points);
                        // Only the first point is appended to the previous route, because the link
                        // is cleared right away; this closes the gap between consecutive drives.
                        lastRoutePolyline = null;
                    }
                }
            }

            // Routes use z-index 98, which draws them above the live track lines at 90 and below
            // the markers at 199 and 200.
            polylineOptions.zIndex(98f);
            polylineOptions.color(route.color);
            polylineOptions.width(12f);
            // Routes drawn while one route is highlighted start hidden, because onPointSelected
            // sets routeVisible to false.
            polylineOptions.visible(routeVisible);
            Polyline newPolyline = googleMap.addPolyline(polylineOptions);

            // The polyline is keyed by route.currentItem and also stored on the route, so that
            // onPointSelected can highlight it through item.route.polyline.
            routePolylines.put(route.currentItem, newPolyline);
            route.polyline = newPolyline;
            // Becomes the line that the next drawn route extends to its own first point.
            lastRoutePolyline = newPolyline;
        }
    }

    /**
     * Compares coordinates in degrees with a 0.0005 tolerance: 37.6170 and 37.6174 differ by
     * 0.0004 and count as equal, while 37.6170 and 37.6176 do not.
     */
    private boolean nearlyEqual(double a, double b) {
        return Math.abs(a - b) < 0.0005;
    }

    private void updateTrack(Device object, boolean selected) {
        PolylineOptions options = new PolylineOptions();

        // The object's track list supplies the points of its track line. Every call replaces the
        // previous line completely.
        for (TrackPoint p : object.track) {
            options.add(new LatLng(p.lat, p.lon));
        }

        // Width 5 and z-index 90 keep the live track thinner than and beneath route lines, which
        // use width 12 and z-index 98.
        options.color(selected ? FILL_SELECTED : FILL_IDLE);
        options.width(5f);
        options.zIndex(90f);

        MapMarkers markers = getMapMarkers(object.id);

        // The old line leaves the lookup map before it is removed from the map.
        if (markers.trackLine != null) {
            trackPolylines.remove(markers.trackLine);
            markers.trackLine.remove();
        }

        markers.trackLine = googleMap.addPolyline(options);
        trackPolylines.put(markers.trackLine, object.id);
    }

    /**
     * Replaces any route markers with start and finish markers at the drive's endpoints. The
     * anchor 0.1, 0.95 places a point near the icon's lower left corner on the coordinate. Each
     * snippet holds JSON text from the drive item.
     */
    private void showRouteEndpoints(DriveItem driveItem) {
        removeRouteMarkers();
        startMarker = googleMap.addMarker(new MarkerOptions()
                .position(new LatLng(driveItem.startCoords.lat, driveItem.startCoords.lon))
                .anchor(0.1f, 0.95f)
                .icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_marker_start)));
        startMarker.setSnippet(driveItem.fragmentStartJson());

        finishMarker = googleMap.addMarker(new MarkerOptions()
                .position(new LatLng(driveItem.stopCoords.lat, driveItem.stopCoords.lon))
                .anchor(0.1f, 0.95f)
                .icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_marker_finish)));
        finishMarker.setSnippet(driveItem.fragmentStopJson());
    }

    /**
     * Removes the idle, start and finish markers, each only if present, and nulls them so that
     * repeated calls do nothing more.
     */
    public void removeRouteMarkers() {
        if (null != idleMarker) {
            idleMarker.remove();
            idleMarker = null;
        }

        if (null != startMarker) {
            startMarker.remove();
            startMarker = null;
        }

        if (null != finishMarker) {
            finishMarker.remove();
            finishMarker = null;
        }
    }

    /**
     * Builds a text marker for the device from the online or offline layout and its location text,
     * rendered to a bitmap and hue-shifted like the icon. The anchor turns the pixel offsets into
     * fractions of the bitmap: with iconOffsetX -13, iconOffsetY 10 and a 130 by 30 bitmap, px =
     * -13/130 = -0.1 and py = 15/30 = 0.5, so the text starts to the right of the anchor point.
     */
    private void updateTitle(Device device, boolean selected) {
        MapMarkers markers = getMapMarkers(device.id);

        // The previous title marker leaves both the map and the lookup map before the new one is
        // added.
        if (markers.titleMarker != null) {
            markers.titleMarker.remove();
            titleMarkers.remove(markers.titleMarker);
        }

        int layout = device.online ? R.layout.map_object_online_title : R.layout.map_object_offline_title;

        TextView textView = (TextView) getLayoutInflater().inflate(layout, null);
        textView.setText(device.describeLocation(this));

        Bitmap b = Utils.viewToBitmap(textView);
        float px = 1f / b.getWidth() * iconOffsetX;
        float py = 1f / b.getHeight() * (iconOffsetY + iconOffsetY / 2);
        Bitmap hued = ColorUtils.applyHue(b, device.hue);
        GeoPoint pos = device.getPosition();

        Marker marker = googleMap.addMarker(new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromBitmap(hued))
                .position(new LatLng(pos.lat, pos.lon))
                .anchor(px, py)
                .zIndex(selected ? 200f : 199f)
                .alpha(selected ? 1f : 0.6f));

        // Both bitmaps are recycled after the marker has been added with its descriptor.
        b.recycle();
        hued.recycle();

        titleMarkers.put(marker, device.id);
        markers.titleMarker = marker;

        // Only the selected title gets the placeholder title, and its info window opens only while
        // following.
        if (selected) {
            markers.titleMarker.setTitle("-");
            if (autoFollow) markers.titleMarker.showInfoWindow();
        }
    }

    /**
     * Selects without changing the zoom level; the map must be set, since its camera supplies the
     * zoom.
     */
    private void selectObjectAtCurrentZoom(long oid) {
        selectObject(oid, googleMap.getCameraPosition().zoom);
    }

    private void setReconnectVisible(boolean visible) {
        findViewById(R.id.reconnectPopup)
                .setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Keeps one accuracy circle on the map for the given object. It is created hidden at 0,0 with
     * radius 10 and z-index 100, above route and track lines and below markers. It stays hidden
     * when the device is missing or reports an accuracy below 1; otherwise it moves to the device
     * with the accuracy as radius in meters, so 35 gives a 35 m circle.
     */
    private void updateAccuracyCircle(long objectId) {
        if (null == objectCircle) {
            // Instantiates a new CircleOptions object and defines the center and radius
            CircleOptions circleOptions = new CircleOptions()
                    .center(new LatLng(0, 0))
                    .radius(10d)
                    .fillColor(Color.parseColor("#258185bb"))
                    .strokeColor(Color.parseColor("#AF8185bb"))
                    .strokeWidth(2f)
                    .zIndex(100f);

            objectCircle = googleMap.addCircle(circleOptions);
            objectCircle.setVisible(false);
        }

        Device selDev = Core.getInstance().getObject(objectId);
        int accuracyRadius = null == selDev ? 0 : selDev.getAccuracy();
        if (selDev == null || accuracyRadius < 1) {
            objectCircle.setVisible(false);
        } else {
            GeoPoint pos = selDev.getPosition();

            objectCircle.setCenter(new LatLng(pos.lat, pos.lon));
            objectCircle.setRadius(accuracyRadius);
            objectCircle.setVisible(true);
        }
    }

    /**
     * Shows the control panel for the selected object. With update true an existing panel is
     * replaced by a freshly built one; with update false an open panel is closed instead, so the
     * menu item toggles. Without a selected device the panel is closed.
     */
    private void showObjectControl(boolean update) {
        Device device = Core.getInstance().getObject(selectedObjectId);
        boolean missing = getSupportFragmentManager().findFragmentByTag("OBJ_CONTROL_FRAGMENT_TAG") == null;

        if (null != device && (update || missing)) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

            DeviceControlFragment controlFragment = null;

            // The full control panel is shown only for an own device with status 400. Every
            // other case gets the unavailable panel, which is told whether the device is running.
            if (device.own) {
                switch (device.status) {
                    case 400:
                        controlFragment = DeviceControlFragment.newInstance(selectedObjectId);
                        break;
                    default:
                        break;
                }
            }

            Fragment fragment;
            if (null == controlFragment) {
                fragment = UnavailableControlFragment.newInstance(selectedObjectId, !device.own);
            } else {
                fragment = controlFragment;
            }

            // A new panel slides in with add; an open one is swapped in place with replace.
            if (missing) {
                ft.setCustomAnimations(R.anim.anim_slide_from_left, R.anim.anim_slide_from_left_back);
                ft.add(R.id.mapsContainer, fragment, "OBJ_CONTROL_FRAGMENT_TAG");
            } else {
                ft.replace(R.id.mapsContainer, fragment, "OBJ_CONTROL_FRAGMENT_TAG");
            }

            // The other four side panels are removed in the same transaction, keeping one panel
            // open at a time.
            Fragment f = getSupportFragmentManager().findFragmentByTag("OBJ_LIST_FRAGMENT_TAG");

            if (f != null) {
                ft.remove(f);
            }

            f = getSupportFragmentManager().findFragmentByTag("TRACK_HISTORY_FRAGMENT_TAG");

            if (f != null) {
                ft.remove(f);
            }

            f = getSupportFragmentManager().findFragmentByTag("GEOZONE_LIST_FRAGMENT_TAG");

            if (f != null) {
                ft.remove(f);
            }

            f = getSupportFragmentManager().findFragmentByTag("GEOZONE_OBJ_LIST_FRAGMENT_TAG");

            if (f != null) {
                ft.remove(f);
            }

            ft.commit();
        } else {
            hideObjectControl();
        }
    }

    /**
     * Recenters on the object at the current zoom and turns following back on; an unknown id
     * leaves the camera and autoFollow untouched.
     */
    private void moveCameraToObject(long oid) {
        Device obj = Core.getInstance().getObject(oid);
        if (obj != null) {
            autoFollow = true;
            GeoPoint pos = obj.getPosition();
            googleMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(pos.lat, pos.lon)));
        }
    }

    /**
     * Handles local broadcasts. Connection, share, purchase, track and geozone events are acted on
     * here directly, while object updates are forwarded as messages to handler.
     */
    private class ObjectEventReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            switch (intent.getAction()) {

                case "Oblerex.Wire.DISCONNECTED":
                    // A forced disconnect leaves the popup hidden; any other disconnect shows it.
                    if (!intent.getBooleanExtra("forced", false))
                        setReconnectVisible(true);
                    break;

                case "Oblerex.Wire.CONNECTED":
                    setReconnectVisible(false);
                    break;

                case "Oblerex.Core.OBJECT_LIST_UPDATED":
                    // Only list updates without an oid extra, or with oid 0, rebuild all objects.
                    if (0L == intent.getLongExtra("oid", 0)) {
                        handler.obtainMessage(ObjectEventHandler.REFRESH_OBJECTS).sendToTarget();
                    }
                    break;

                case "Oblerex.Core.OBJECT_CARD_UPDATED":
                case "Oblerex.Core.NEW_OBJECT_POSITION":
                case "Oblerex.Core.NEW_OBJECT_COLOR":
                case "Oblerex.Core.NEW_OBJECT_ONLINE_STATE":
                case "Oblerex.Core.NEW_OBJECT_IGNITION_STATE":
                case "Oblerex.Core.NEW_OBJECT_VOLTAGE_LEVEL":
                case "Oblerex.Core.NEW_OBJECT_BATTERY_LEVEL":
                case "Oblerex.Core.NEW_OBJECT_RESERVE_POWER_STATE":
                case "Oblerex.Core.OBJECT_STATE_UPDATED":
                    // Each object event carries its oid and action to the handler, which picks
                    // what to redraw by the action.
                    Message msg = handler.obtainMessage(ObjectEventHandler.REFRESH_OBJECT);
                    msg.obj = new CodedItem(intent.getLongExtra("oid", 0), intent.getAction());
                    msg.sendToTarget();
                    break;

                // A newly registered software tracker is selected at once, at the current zoom.
                case "Oblerex.Core.SOFTWARE_TRACKER_REGISTRED":
                    long objectId = intent.getLongExtra("oid", 0);
                    selectObjectAtCurrentZoom(objectId);
                    break;

                case "Oblerex.Core.APP_SHARE_FAILED":
                    findViewById(R.id.friendTellBonus).setVisibility(View.VISIBLE);
                    break;

                case "Oblerex.Core.OBJECT_TRACK_PERIODS_RECEIVED":
                case "Oblerex.Core.OBJECT_TRACK_PERIODS_FAILED":
                    // Newly received or failed periods wipe all route lines and markers first.
                    resetRoute();
                    // falls through to draw the route of the reported fragment
                case "Oblerex.Core.OBJECT_TRACK_POINTS_PROGRESS":
                    // The reported fragment's route is taken out of RouteRegistry by id and drawn;
                    // id 0, a missing route or a route without a current item draws nothing.
                    long trackFragmentId = intent.getLongExtra("trackFragmentId", 0L);

                    if (0L != trackFragmentId) {
                        Route route = RouteRegistry.take(trackFragmentId);

                        if (route != null && route.currentItem != null) {
                            drawRoute((DriveItem) route.currentItem);
                        }
                    }

                    break;

                case "Oblerex.Core.PREMIUM_PURCHASED":
                    destroyAds();
                    break;

                // The geozone manager redraws zones from the updated list.
                case "Oblerex.Core.GEOZONE_LIST_UPDATED":
                    geozoneManager.rebuild();
                    break;

                case "Oblerex.Core.GEOZONE_DELETED":
                case "Oblerex.Core.GEOZONE_EDITED":
                case "Oblerex.Core.CIRCLE_GEOZONE_CREATED":
                    // A geozone change closes the editor when it is editing an unsaved zone (id 0)
                    // or the very zone reported.
                    GeozoneEditor geozoneEditor = getGeozoneEditor();
                    if (geozoneEditor != null) {
                        long geoId = intent.getLongExtra("geozoneId", 0);
                        long nowEditingId = geozoneEditor.getData().getId();

                        if (0L == nowEditingId || nowEditingId == geoId) {
                            closeGeozoneEdit();
                        }
                    }

                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Handles object updates on the main looper. Every message is dropped while the static map is
     * null, such as between onPause and the next map callback.
     */
    public class ObjectEventHandler extends Handler {
        public static final int REFRESH_OBJECTS = 1;
        public static final int REFRESH_OBJECT = 2;
        private final Context context;

        public ObjectEventHandler(Looper looper, Context context) {
            super(looper);
            this.context = context;
        }

        @Override
        public void handleMessage(Message msg) {
            if (MapsActivity.googleMap == null) {
                System.out.println("obj list handler SKIPPED: " + msg.what);
                return;
            } else {
                Log.i("MapsActivity", "obj list handler: " + msg.what);
            }

            final CodedItem codedMsg;

            switch (msg.what) {
                case REFRESH_OBJECTS:
                    refreshObjects();
                    break;

                case REFRESH_OBJECT:
                    codedMsg = (CodedItem) msg.obj;
                    Device obj = Core.getInstance().getObject(codedMsg.code);
                    boolean selected = (obj.id == selectedObjectId);

                    switch (codedMsg.label) {
                        case "Oblerex.Core.NEW_OBJECT_POSITION":
                        case "Oblerex.Core.NEW_OBJECT_ONLINE_STATE":
                            // Position and online changes redraw the device and then update the
                            // open list and track fragments.
                            refreshDevice(obj, "Oblerex.Core.NEW_OBJECT_POSITION" == codedMsg.label);

                            notifyObjectFragments();

                            if (selected) {
                                GeoPoint objectPos = obj.getPosition();
                                GeoPoint prevPos = obj.getPreviousPosition();

                                // Following continues if the camera center is within 0.0005
                                // degrees of either the previous or the new position on both axes,
                                // so a camera still sitting at the last position keeps following;
                                // then the camera recenters on the new one.
                                CameraPosition cam = googleMap.getCameraPosition();

                                // avoid autofollow on manual drag
                                autoFollow = (nearlyEqual(prevPos.lat, cam.target.latitude)
                                        && nearlyEqual(prevPos.lon, cam.target.longitude))
                                        || (nearlyEqual(objectPos.lat, cam.target.latitude)
                                        && nearlyEqual(objectPos.lon, cam.target.longitude));

                                if (autoFollow) {
                                    moveCameraToObject(obj.id);
                                }
                            }

                            break;

                        // A card update redraws only the title, plus the header name for the
                        // selected object.
                        case "Oblerex.Core.OBJECT_CARD_UPDATED":
                            if (selected) {
                                updateActiveObjectName();
                            }

                            updateTitle(obj, selected);
                            notifyObjectFragments();
                            break;

                        // A color change redraws title, icon and track in full so the new hue
                        // applies.
                        case "Oblerex.Core.NEW_OBJECT_COLOR":
                            refreshDevice(obj, false);
                            break;

                        default:
                            break;
                    }

                    // The details grid refreshes for the selected object after any object event,
                    // including voltage, battery and ignition changes that need no map redraw.
                    if (selected) {
                        updateObjectDetails();
                    }

                    break;

                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Returns the static map, which is null while paused or before the map callback.
     */
    public static GoogleMap getMap() {
        return googleMap;
    }

    /**
     * Pushes the current selection into the open object list and track history panels, if present.
     */
    private void notifyObjectFragments() {
        ObjectListFragment listFragment = (ObjectListFragment) getSupportFragmentManager().findFragmentByTag("OBJ_LIST_FRAGMENT_TAG");
        if (listFragment != null) {
            listFragment.setSelectedObjectId(selectedObjectId);
        }

        TrackHistoryFragment trackFragment = (TrackHistoryFragment) getSupportFragmentManager().findFragmentByTag("TRACK_HISTORY_FRAGMENT_TAG");
        if (trackFragment != null) {
            trackFragment.setObjectId(selectedObjectId);
        }
    }

    /**
     * Returns the holder for an id, creating and storing an empty one on first use, so callers
     * never get null although its fields may be null.
     */
    private MapMarkers getMapMarkers(long objectId) {
        MapMarkers items = markersByObject.get(objectId);
        if (items == null) {
            items = new MapMarkers();
            markersByObject.put(objectId, items);
        }

        return items;
    }

    /**
     * The static banner is released when this activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        destroyAds();
        DrawerMenu.clearDrawer(this, drawer);
        super.onDestroy();
    }

    /**
     * Tears down the static banner: clears its children and listener, detaches it from its parent,
     * destroys it and drops both static fields, so a later setupAds builds a new one. Does nothing
     * when no banner exists.
     */
    public void destroyAds() {
        if (adView != null) {
            adView.removeAllViews();
            adView.setAdListener(null);

            ViewGroup parent = (ViewGroup) adView.getParent();
            if (parent != null) {
                parent.removeView(adView);
            }

            adView.destroy();
            adView = null;
            adRequest = null;

            System.gc();
        }
    }

    /**
     * Forwards pause and resume to the banner when one exists.
     */
    public void pauseAds() {
        if (adView != null) {
            adView.pause();
        }
    }

    public void resumeAds() {
        if (adView != null) {
            adView.resume();
        }
    }

    /**
     * Spins the toggle and flips the info pane: a pane currently GONE is shown, and any other
     * state hides it.
     */
    public void objectInfoPanelToggle(View view) {
        view.startAnimation(rotateAnimation);
        boolean isInvisible = ((TableLayout) findViewById(R.id.objectInfoLayout)).getVisibility() == View.GONE;
        setObjectInfoVisible(isInvisible);
    }

    Animation rotateAnimation = null;
    Animation objPropsAnimation = null;

    /**
     * Cycles the selected object's location mode in Core and updates the button icon. For an
     * existing object it then moves its marker to the position for the new mode, follows it and
     * refreshes the details, whose last-alive row depends on the mode.
     */
    public void onLbsSwitchClick(View v) {
        Core.getInstance().toggleLocationMode(selectedObjectId);
        updateLbsButton();

        Device obj = Core.getInstance().getObject(selectedObjectId);

        if (obj != null) {
            refreshDevice(obj, true);
            moveCameraToObject(selectedObjectId);
            updateObjectDetails();
        }
    }

    /**
     * Lets CoreUtils trim memory before the platform's own low-memory handling.
     */
    @Override
    public void onLowMemory() {
        CoreUtils.trimMemory(this);
        super.onLowMemory();
    }

    /**
     * Zoom buttons animate one step and do nothing while the map is null.
     */
    public void onMapZoomInClick(View view) {
        if (googleMap != null) {
            googleMap.animateCamera(CameraUpdateFactory.zoomIn());
        }
    }

    public void onMapZoomOutClick(View view) {
        if (googleMap != null) {
            googleMap.animateCamera(CameraUpdateFactory.zoomOut());
        }
    }

    /**
     * Derives title offsets from the offline car icon. Integer division truncates toward zero: a
     * minimum width of 41 gives -41/2 = -20, plus 2 is -18, and a height of 41 gives 20. If
     * loading fails, -13 and 10 are used.
     */
    private void loadIconSize() {
        try {
            Drawable d = getResources().getDrawable(R.mipmap.ic_car_offline);
            iconOffsetX = -d.getMinimumWidth() / 2 + 2;
            iconOffsetY = d.getMinimumHeight() / 2;
        } catch (Exception ex) {
            iconOffsetX = -13f;
            iconOffsetY = 10f;
        }
    }

    /**
     * Rebuilds the detail rows, fills each row's lamp and value from the selected device and
     * refreshes the grid; nothing happens without a selected device. Lamp numbers go to
     * PropertyAdapter as they are.
     */
    public void updateObjectDetails() {
        Device obj = Core.getInstance().getObject(selectedObjectId);

        if (obj != null) {
            updatePropertyItems(obj);

            for (PropertyItem item : propertyItems) {
                switch (item.tag) {
                    // For the board voltage row, voltageState sets the lamp and voltage is shown
                    // as the voltage text.
                    case 2:
                        switch (obj.voltageState) {
                            case 0:
                                item.lamp = 2;
                                break;
                            case 1:
                                item.lamp = 1;
                                break;
                            case 2:
                                item.lamp = 3;
                                break;
                            default:
                                break;
                        }

                        // Two decimals in the default locale, so a voltage of 12.3 shows as 12.30
                        // followed by the short volts suffix.
                        item.value = String.format("%.2f", obj.voltage) + " " + getString(R.string.abc_volts_short);
                        break;

                    case 0:
                        // The speed lamp is 0 when the label is enabled and 1 otherwise.
                        ObjectSpeedLabel speed = CoreUtils.getSpeedLabel(this, obj);
                        item.lamp = speed.enabled ? 0 : 1;
                        item.value = speed.text;
                        break;

                    // Ignition on gives lamp 1 and the enabled text; off gives lamp 0.
                    case 1:
                        item.lamp = obj.ignitionOn ? 1 : 0;
                        item.value = obj.ignitionOn ? getString(R.string.abc_enabled) : getString(R.string.abc_disabled);
                        break;

                    case 3:
                        boolean posOk = obj.isPositionFresh();
                        item.lamp = posOk ? 2 : 3;
                        item.value = posOk ? getString(R.string.abc_gps_signal_present) : getString(R.string.abc_gps_signal_absent);
                        break;

                    // For the battery charge row, batteryState sets the lamp and batteryCharge is shown
                    // as a percentage.
                    case 6:
                        switch (obj.batteryState) {
                            case 0:
                                item.lamp = 2;
                                break;
                            case 1:
                                item.lamp = 1;
                                break;
                            case 2:
                                item.lamp = 3;
                                break;
                            default:
                                break;
                        }

                        // Any fractional part of the charge is dropped by the int cast before the
                        // percent suffix is added.
                        item.value = (int) obj.batteryCharge + " " + getString(R.string.abx_percent_short);
                        break;

                    case 5:
                        // The created time is shown with a GSM suffix.
                        item.value = DATE_FORMAT.format(obj.createdAt) + " (GSM)";
                        break;

                    case 4:
                        // Reserve power gives lamp 3 and the reserve text; main power gives lamp
                        // 2.
                        item.lamp = obj.reservePower ? 3 : 2;
                        item.value = obj.reservePower ? getString(R.string.abc_power_supply_reserve) : getString(R.string.abc_power_supply_main);
                        break;

                    case 7:
                        // A set removedAlarm flag gives lamp 3 and the not-on-hand text; an unset
                        // one gives lamp 2.
                        boolean state = obj.extraSettings.getBoolean("removedAlarm");
                        item.lamp = state ? 3 : 2;
                        item.value = state ? getString(R.string.abc_on_hand_no) : getString(R.string.abc_on_hand_yes);
                        break;

                    case 8:
                        // A missing level counts as 0. Above 75 gives lamp 2, above 50 gives lamp
                        // 1, anything else lamp 3: 80 gives 2, 75 gives 1 and 50 gives 3.
                        int level = obj.extraSettings.containsKey("gsmSignalLevel") ? obj.extraSettings.getInt("gsmSignalLevel") : 0;
                        item.lamp = level > 75 ? 2 : (level > 50 ? 1 : 3);
                        item.value = level + " " + getString(R.string.abx_percent_short);
                        break;

                    // The last-alive time source follows the location mode. Mode 2 uses
                    // lastPosTime with LBS, mode 1 uses wifiTime with WiFi, and any other
                    // value uses gpsTime with GPS.
                    case 9:
                        String suffix = "(GPS)";
                        Date aliveDate;
                        long locationMode = Core.getInstance().getLocationMode(obj.id);

                        if (2L == locationMode) {
                            aliveDate = obj.lastPosTime;
                            suffix = "(LBS)";
                        } else if (1L == locationMode) {
                            aliveDate = obj.wifiTime;
                            suffix = "(WiFi)";
                        } else {
                            aliveDate = obj.gpsTime;
                        }

                        // A mode without a recorded time shows the undefined text instead of a
                        // date.
                        if (aliveDate == null) {
                            item.value = getString(R.string.abc_time_undefined);
                        } else {
                            item.value = DATE_FORMAT.format(aliveDate) + " " + suffix;
                        }

                        break;

                    default:
                        break;
                }
            }

            // The adapter was just replaced in updatePropertyItems, so this redraws the grid with
            // the filled rows.
            propertyAdapter.notifyDataSetChanged();

        }
    }

    /**
     * Hides the hint and records it as shown, so setupMap never shows it again.
     */
    public void onHintOk(View view) {
        findViewById(R.id.hintLayout).setVisibility(View.GONE);
        Prefs.getInstance().setHintShown(true);
    }

    public void onAddDevice(View view) {
        CoreUtils.openAddDevice(this, true);
    }

    public void onClickDemoLogout(View view) {
        CoreUtils.logout(getApplicationContext(), true);
        finish();
    }

    /**
     * Starts soft tracker registration through the drawer's permission check only when no soft
     * tracker id is stored; otherwise it tells the user the device is already registered.
     */
    public void onAddAndroid(View view) {
        if (Prefs.getInstance().getSoftTrackerId() == null) {
            DrawerMenu.checkPermissions(this);
        } else {
            Utils.showMessage(this, getString(R.string.abc_tracker_title),
                    getString(R.string.abc_toast_device_id_already_registered));
        }
    }

    public void onAddG36(View view) {
        CoreUtils.openAddDevice(this, true);
    }

    /**
     * Hides the share pane before sharing; an APP_SHARE_FAILED broadcast shows it again.
     */
    public void onAppShareClick(View view) {
        findViewById(R.id.friendTellBonus).setVisibility(View.GONE);
        CoreUtils.shareApp(this);
    }

    /**
     * Shows or hides the info pane, saves the choice and swaps the toggle icon. When a map exists,
     * showing pads its bottom by the pane height so the map's center and controls stay above the
     * pane, and hiding removes the padding.
     */
    public void setObjectInfoVisible(boolean show) {
        ((TableLayout) findViewById(R.id.objectInfoLayout)).setVisibility(show ? View.VISIBLE : View.GONE);
        Prefs.getInstance().setObjectInfoVisible(show);
        ((ImageView) findViewById(R.id.objectInfoViewTogglerImage)).setImageResource(show ? R.drawable.ic_collapse : R.drawable.ic_expand);
        if (googleMap != null) {
            if (show) {
                googleMap.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.abc_object_info_pane_height));
            } else {
                googleMap.setPadding(0, 0, 0, 0);
            }
        }
    }

    public void registerSoftTracker(View view) {
        DrawerMenu.checkPermissions(this);
    }

    /**
     * Frames a circle of the given radius around a point, stopping follow mode first. The border
     * is 30% of the shorter screen side: on a 1080 by 1920 screen, 0.3 × 1080 = 324 pixels.
     */
    public void moveToBounds(double lat, double lon, double radius) {
        autoFollow = false;

        LatLngBounds bounds = MapBounds.boundsAround(new LatLng(lat, lon), radius);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int border = (int) (Math.min(metrics.heightPixels, metrics.widthPixels) * 0.3);
        googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, border));
    }

    public void setAllGeozonesVisible(boolean isVisible) {
        geozoneManager.setAllVisible(isVisible);
    }

    /**
     * Tapping the header title recenters on the selected object and resumes following.
     */
    public void activeObjectTitleClick(View view) {
        Log.i("MapsActivity", "active title click: " + selectedObjectId);
        moveCameraToObject(selectedObjectId);
    }

    /**
     * Reselects the current object at zoom 16 through the same-object path of selectObject.
     */
    public void zoomObjectClick(View view) {
        selectObject(selectedObjectId, 16f);
    }

    /**
     * Back closes one layer at a time in a fixed order: geozone object list, geozone editor,
     * drawer, object list, control panel, track history, geozone list. With nothing open it sends
     * the user to the home screen without finishing this activity.
     */
    @Override
    public void onBackPressed() {
        Fragment objectFragment = getSupportFragmentManager().findFragmentByTag("OBJ_LIST_FRAGMENT_TAG");

        GeozoneEditor geozoneEditor = getGeozoneEditor();
        Fragment deviceControl = getSupportFragmentManager().findFragmentByTag("OBJ_CONTROL_FRAGMENT_TAG");

        Fragment geozoneObjectFragment = getSupportFragmentManager().findFragmentByTag("GEOZONE_OBJ_LIST_FRAGMENT_TAG");
        Fragment trackHistoryFragment = getSupportFragmentManager().findFragmentByTag("TRACK_HISTORY_FRAGMENT_TAG");
        Fragment geozoneListFragment = getSupportFragmentManager().findFragmentByTag("GEOZONE_LIST_FRAGMENT_TAG");

        if (geozoneObjectFragment != null) {
            hideGeozoneObjectList();
        } else if (geozoneEditor != null) {
            closeGeozoneEdit();
        } else if (drawer.isDrawerOpen()) {
            drawer.closeDrawer();
        } else if (objectFragment != null) {
            hideObjectList();
        } else if (deviceControl != null) {
            hideObjectControl();
        } else if (trackHistoryFragment != null) {
            hideTrackHistory();
        } else if (geozoneListFragment != null) {
            hideGeozoneList();
        } else {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_maps, menu);
        return true;
    }

    /**
     * Closes the geozone object list and then slides the editor down; it does nothing for either
     * one that is not open.
     */
    public void closeGeozoneEdit() {
        hideGeozoneObjectList();

        Fragment ef = getSupportFragmentManager().findFragmentByTag("GEOZONE_EDIT_FRAGMENT_TAG");

        if (ef != null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.anim_slide_from_bottom, R.anim.anim_slide_from_bottom_back);
            ft.remove(ef);
            ft.commit();
        }
    }

    /**
     * Exactly one traffic item is visible, the one that flips the current traffic setting.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean showTraffic = Prefs.getInstance().isTrafficEnabled();

        menu.findItem(R.id.action_traffic_hide).setVisible(showTraffic);
        menu.findItem(R.id.action_traffic_show).setVisible(!showTraffic);

        FeatureVisibility.updateMenuItem(menu.findItem(R.id.action_geozone_list));

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Object list and card items are consumed here. Traffic items flip the traffic layer and
     * preference, then fall to the switch, whose default takes the consumed result from the
     * superclass. Track history and geozone list toggle their panels, and the map mode items pass
     * modes 0 through 4 to the mode controller.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isConsumed = true;

        int id = item.getItemId();

        if (id == R.id.action_object_list) {
            showObjectList();
        } else if (id == R.id.action_object_card) {
            showObjectControl(false);
        } else {
            if (id == R.id.action_traffic_show) {
                googleMap.setTrafficEnabled(true);
                Prefs.getInstance().setTrafficEnabled(true);
            }

            if (id == R.id.action_traffic_hide) {
                googleMap.setTrafficEnabled(false);
                Prefs.getInstance().setTrafficEnabled(false);
            }

            if (id == R.id.action_track_history) {
                toggleTrackHistory();
            } else if (id == R.id.action_geozone_list) {
                toggleGeozoneList();
            } else {
                switch (id) {
                    case R.id.action_google_maps:
                        mapModeController.setMapMode(0);
                        break;

                    case R.id.action_google_sat:
                        mapModeController.setMapMode(1);
                        break;

                    case R.id.action_osm:
                        mapModeController.setMapMode(2);
                        break;

                    case R.id.action_mapquest:
                        mapModeController.setMapMode(3);
                        break;

                    case R.id.action_2gis:
                        mapModeController.setMapMode(4);
                        break;

                    default:
                        isConsumed = super.onOptionsItemSelected(item);
                }
            }
        }

        return isConsumed;
    }

    /**
     * Tears down everything tied to this map visit: receivers, banner activity, route overlays,
     * the accuracy circle, the mode controller and every map overlay. Setting the static map to
     * null makes the next onResume fetch it again and makes queued handler messages no-ops.
     */
    @Override
    protected void onPause() {
        MyApp.unregisterLocalReceiver(receiver);
        DrawerMenu.detachReceiver(this, drawer);
        pauseAds();
        resetRoute();

        if (objectCircle != null) {
            objectCircle.remove();
            objectCircle = null;
        }

        if (mapModeController != null) {
            mapModeController.release();
            mapModeController = null;
        }

        if (googleMap != null) {
            googleMap.clear();
            googleMap = null;
            System.gc();
        }
        super.onPause();
    }

    /**
     * On API levels 13 to 20 the zoom buttons get a 30 pixel minimum width. Stale entries are
     * cleared from RouteRegistry before the map is prepared.
     */
    @Override
    protected void onResume() {
        int sdk = Build.VERSION.SDK_INT;

        if (sdk >= Build.VERSION_CODES.HONEYCOMB_MR2 && sdk < Build.VERSION_CODES.LOLLIPOP) {
            findViewById(R.id.btnZoomIn).setMinimumWidth(30);
            findViewById(R.id.btnZoomOut).setMinimumWidth(30);
        }

        RouteRegistry.clear();
        prepareMap();

        // With no objects at all, the header shows the no-markers text and every side panel is
        // closed.
        if (Core.getInstance().getObjects().size() == 0) {
            ((TextView) findViewById(R.id.lbActiveObjectName)).setText(getString(R.string.abc_no_markers_to_show));
            findViewById(R.id.objectInfoContent).setVisibility(View.GONE);
            findViewById(R.id.lbNoObject).setVisibility(View.VISIBLE);
            hideObjectControl();
            hideObjectList();
            hideTrackHistory();
            hideGeozoneList();
            hideGeozoneObjectList();
        }

        super.onResume();
    }

    /**
     * Selects at the current zoom; on wide layouts the list closes afterwards.
     */
    @Override
    public void onObjectSelected(long objectId) {
        selectObjectAtCurrentZoom(objectId);

        if (isWideLayout()) {
            hideObjectList();
        }
    }

    /**
     * Passes an object's check state in the geozone object list on to the open editor.
     */
    @Override
    public void onObjectToggled(long objectId, boolean selected) {
        getGeozoneEditor().setObjectSelected(objectId, selected);
    }

    @Override
    public void onAddGeozone() {
        openGeozoneEditor(null);
    }

    /**
     * With null, builds an unsaved zone (id 0) with the default name, centered on the camera and
     * preassigned to the selected object if any. With an id, loads the zone from Core and returns
     * if it is gone. The camera frames the zone first, and only DefaultGeozone instances open the
     * editor.
     */
    public void openGeozoneEditor(Long geozoneId) {
        if (isWideLayout()) {
            hideGeozoneList();
        }

        Geozone src;

        if (geozoneId == null) {
            DefaultGeozone dgeo = new DefaultGeozone(0L, getString(R.string.abc_new_geozone_name));
            src = dgeo;

            CameraPosition cpos = googleMap.getCameraPosition();
            dgeo.setCenter(new GeoPoint(cpos.target.latitude, cpos.target.longitude));

            if (selectedObjectId > 0) {
                dgeo.objectIds.add(selectedObjectId);
            }
        } else {
            src = Core.getInstance().getGeozone(geozoneId);
            if (src == null) {
                return;
            }
        }

        moveToGeozone(src);

        if (src instanceof DefaultGeozone) {
            showGeozoneEdit((DefaultGeozone) src);
        }
    }

    /**
     * Closes any open editor first, so only one edit fragment holds the tag, then slides the new
     * one up from the bottom.
     */
    public void showGeozoneEdit(DefaultGeozone geo) {
        closeGeozoneEdit();

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        GeozoneEditFragment fragment = GeozoneEditFragment.newInstance(geo);

        ft.setCustomAnimations(R.anim.anim_slide_from_bottom, R.anim.anim_slide_from_bottom_back);
        ft.add(R.id.mapsContainer, fragment, "GEOZONE_EDIT_FRAGMENT_TAG");
        ft.commit();
    }

    public void moveToGeozoneById(long geozoneId) {
        Geozone src = Core.getInstance().getGeozone(geozoneId);
        if (src != null) {
            moveToGeozone(src);
        }
    }

    /**
     * Frames the zone's center and radius through moveToBounds, which also stops following.
     */
    public void moveToGeozone(Geozone geozone) {
        GeoPoint center = geozone.getCenter();

        moveToBounds(center.lat, center.lon, geozone.getRadius());
    }

    @Override
    public void onGeozoneEdit(long geozoneId) {
        openGeozoneEditor(geozoneId);
    }

    /**
     * Frames the chosen zone and marks it active in the geozone manager; on wide layouts the list
     * closes.
     */
    @Override
    public void onGeozoneSelected(long geozoneId) {
        moveToGeozoneById(geozoneId);
        geozoneManager.setActive(geozoneId);

        if (isWideLayout()) {
            hideGeozoneList();
        }
    }

    @Override
    public void onAlwaysShowChanged(boolean checked) {
        setAllGeozonesVisible(checked);
    }

    /**
     * Only GeozoneSnapshot data is saved. The editor is finished first; then id 0 creates a zone
     * in Core and any other id updates it, and the resulting geozone broadcast closes the editor.
     */
    @Override
    public void onSave(GeozoneData geozone) {
        if (geozone instanceof GeozoneSnapshot) {
            GeozoneEditor editor = getGeozoneEditor();

            if (editor != null) {
                editor.finish();
            }

            if (0 == geozone.getId()) {
                Core.getInstance().createGeozone((GeozoneSnapshot) geozone);
            } else {
                Core.getInstance().updateGeozone((GeozoneSnapshot) geozone);
            }
        }
    }

    /**
     * Reframes the map whenever the edited radius changes, so the whole zone stays in view.
     */
    @Override
    public void onRadiusChanged(GeozoneData geozone) {
        moveToBounds(geozone.getCenter().lat, geozone.getCenter().lon, geozone.getRadius());
    }

    @Override
    public void onSetObjects(GeozoneData geozone) {
        showGeozoneObjects(geozone.getObjectIds());
    }

    @Override
    public void onSelectAll() {
        getGeozoneEditor().selectAll();
    }

    @Override
    public void onClearSelection() {
        getGeozoneEditor().clearSelection();
    }

    /**
     * Asks for confirmation; on accept it finishes the editor and deletes the zone by id in Core,
     * whose GEOZONE_DELETED broadcast then closes the editor.
     */
    @Override
    public void onDelete(final GeozoneData geozone) {
        Utils.showConfirmation(
                MapsActivity.this,
                getString(R.string.abc_dialog_title_confirmation),
                getString(R.string.abc_are_you_sure_to_delete_geozone, geozone.getName()),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        GeozoneEditor editor = getGeozoneEditor();

                        if (editor != null) {
                            editor.finish();
                        }

                        Core.getInstance().deleteGeozone(geozone.getId());
                    }
                });
    }

    @Override
    public void onCancel(GeozoneData geozone) {
        closeGeozoneEdit();
    }

    /**
     * Zooms to 17 on the start of the idle period with following off, makes every route visible
     * again and places the idle marker there with the item's JSON. On wide layouts the history
     * panel closes when propagateToUI is set. Always returns true.
     */
    @Override
    public boolean onPeriodSelected(IdleItem item, boolean propagateToUI) {
        autoFollow = false;
        CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(
                new LatLng(item.startCoords.lat, item.startCoords.lon), 17f);

        if (googleMap != null) {
            googleMap.animateCamera(cu);
        }

        showAllRoutes();
        routeVisible = true;
        showIdleMarker(item.startCoords.lat, item.startCoords.lon, item.toJson());

        if (isWideLayout() && propagateToUI) {
            hideTrackHistory();
        }

        return true;
    }

    /**
     * Frames the drive's bounding box from the route's min and max corners, shows only this route
     * and marks its endpoints; routeVisible false keeps routes drawn later hidden. Returns false
     * and does nothing while the item has no route.
     */
    @Override
    public boolean onPointSelected(DriveItem item, boolean propagateToUI) {
        boolean result = false;
        if (item.route != null) {
            autoFollow = false;

            LatLngBounds.Builder bbBuilder = new LatLngBounds.Builder();
            bbBuilder.include(new LatLng(item.route.minCorner.lat, item.route.minCorner.lon));
            bbBuilder.include(new LatLng(item.route.maxCorner.lat, item.route.maxCorner.lon));
            LatLngBounds bb = bbBuilder.build();

            DisplayMetrics metrics = getResources().getDisplayMetrics();
            int border = (int) (Math.min(metrics.heightPixels, metrics.widthPixels) * 0.25);
            // The border is 25% of the shorter side, 270 pixels on a 1080 wide screen; this
            // overload gets the screen size explicitly, so it can be used before the map has been
            // laid out.
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bb, metrics.widthPixels, metrics.heightPixels, border);

            if (googleMap != null) {
                googleMap.animateCamera(cu);
            }

            highlightRoute(item.route.polyline);
            routeVisible = false;
            showRouteEndpoints(item);

            if (isWideLayout() && propagateToUI) {
                hideTrackHistory();
            }

            result = true;
        }

        return result;
    }

    /**
     * Drops the track periods from Core so the next setupMap draws no routes, clears the route
     * overlays and closes the history panel.
     */
    @Override
    public void onClearClick() {
        Core.getInstance().setTrackPeriods(null);
        resetRoute();
        hideTrackHistory();
    }

    /**
     * Restores all routes, makes later routes visible and removes route markers; on wide layouts
     * the history panel also closes.
     */
    @Override
    public void onCancelClick(TrackItem item) {
        showAllRoutes();
        routeVisible = true;
        removeRouteMarkers();

        if (isWideLayout()) {
            hideTrackHistory();
        }
    }
}
