/*
 * Panel for editing one circular geozone over the shared map: a name field, a radius slider, a
 * label of assigned objects, and save, cancel, delete and set-objects buttons. newInstance puts a
 * GeozoneSnapshot in the arguments; onCreate turns it into a CircleGeozoneOverlay that draws on
 * MapsActivity's map and holds the edited data. Each button hands presenter.getData() to the host
 * through GeozoneListener, and the editor calls back through onObjectsChanged and onFinished.
 * While resumed, a local broadcast receiver handles delete, edit and create results, shows a toast
 * and clears the progress state that onFinished set.
 */
package ru.oblerex.asteriumapp.geozone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import ru.oblerex.asteriumapp.MapsActivity;
import ru.oblerex.asteriumapp.MyApp;
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.core.CoreUtils;
import ru.oblerex.asteriumapp.core.Device;
import ru.umka.umkaapp.R;

public class GeozoneEditFragment extends Fragment implements GeozonePresenterProvider, GeozoneEditor.Listener {
  /**
   * The host activity when it implements GeozoneListener, else null; each button checks it first,
   * so without it the buttons do nothing.
   */
  private GeozoneListener listener;
  /**
   * Created in onCreate and reset in onDestroy, which takes the circle off the map.
   */
  private GeozoneEditor presenter;
  /**
   * Made anew in each onResume and unregistered in onPause.
   */
  private BroadcastReceiver geozoneReceiver;

  public GeozoneEditFragment() {
  }

  /**
   * Delete results name the zone from the geozoneName extra, falling back to a string resource
   * when the extra is missing.
   */
  private String getGeozoneName(Intent intent) {
    String result;
    result = intent.getStringExtra("geozoneName");

    if (result == null) result = getContext().getString(R.string.abc_place);

    return result;
  }

  /**
   * The model is wrapped in a GeozoneSnapshot so it can travel in the serializable fragment
   * arguments.
   */
  public static GeozoneEditFragment newInstance(Geozone model) {
    GeozoneEditFragment result = new GeozoneEditFragment();

    Bundle args = new Bundle();
    args.putSerializable("model", new GeozoneSnapshot(model));
    result.setArguments(args);

    return result;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    if (context instanceof GeozoneListener) {
      listener = (GeozoneListener) context;
    } else {
      listener = null;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Read from the arguments, so the presenter starts from the model given to newInstance.
    GeozoneSnapshot model = (GeozoneSnapshot) getArguments().getSerializable("model");
    // Passing this as the editor listener routes onObjectsChanged and onFinished back here.
    presenter = new CircleGeozoneOverlay(model, MapsActivity.getMap(), this);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final View result = inflater.inflate(R.layout.fragment_circle_geozone_edit, container, false);

    // A tap on the panel background raises it above sibling views.
    result.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        getView().bringToFront();
      }
    });

    result.findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener != null) listener.onSave(presenter.getData());
      }
    });

    result.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener != null) listener.onCancel(presenter.getData());
      }
    });

    EditText geozoneName = (EditText) result.findViewById(R.id.teGeozoneName);
    // Text is set before the watcher is added, so filling the field doesn't call setName.
    geozoneName.setText(presenter.getName());
    geozoneName.addTextChangedListener(new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
          // Each edit goes to the presenter at once, so getData() holds the typed name.
          presenter.setName(s.toString());
        }
      }
    );

    TextView lbGeozoneRadius = ((TextView) result.findViewById(R.id.lbGeozoneRadius));
    lbGeozoneRadius.setText(getString(R.string.abc_label_radius_meter, (int) presenter.getRadius()));

    SeekBar sbGeozoneRadius = ((SeekBar) result.findViewById(R.id.sbGeozoneRadius));
    // Slider positions are indexes into the radius steps, so the maximum is the step count minus
    // one.
    sbGeozoneRadius.setMax(Geozone.getRadiusStepCount() - 1);
    // Set before the listener is attached, so the initial position fires no change; a radius
    // outside the table shows at the nearest step, e.g. 300 at 250's position.
    sbGeozoneRadius.setProgress(Geozone.indexOfRadius((int) presenter.getRadius()));
    sbGeozoneRadius.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Maps the position to a radius, e.g. progress 5 gives 500; the circle, label and host are
        // then updated in that order.
        double value = Geozone.getRadiusStep(progress);

        presenter.setRadius(value);

        ((TextView) result.findViewById(R.id.lbGeozoneRadius)).setText(getString(R.string.abc_label_radius_meter, (int) value));
        if (listener != null) listener.onRadiusChanged(presenter.getData());
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
      }
    });

    View deleteButton = result.findViewById(R.id.btnDeleteGeozone);
    // INVISIBLE rather than GONE keeps the layout unchanged when the id is 0.
    deleteButton.setVisibility(0 == presenter.getData().getId() ? View.INVISIBLE : View.VISIBLE);

    deleteButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener != null) listener.onDelete(presenter.getData());
      }
    });

    result.findViewById(R.id.btnSetObjects).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener != null) listener.onSetObjects(presenter.getData());
      }
    });

    return result;
  }

  @Override
  public void onDestroy() {
    presenter.reset();
    super.onDestroy();
  }

  @Override
  public void onDetach() {
    listener = null;
    super.onDetach();
  }

  private String getModelName(Intent intent) {
    GeozoneData model = (GeozoneData) intent.getSerializableExtra("model");

    return model.getName();
  }

  @Override
  public GeozoneEditor getPresenter() {
    return presenter;
  }

  @Override
  public void onPause() {
    super.onPause();

    // Results broadcast while paused are not received.
    MyApp.unregisterLocalReceiver(geozoneReceiver);
  }

  @Override
  public void onResume() {
    super.onResume();

    // Listens for six actions: delete, edit and circle create, each with its failure.
    geozoneReceiver = new GeozoneReceiver();
    IntentFilter filter = new IntentFilter();
    filter.addAction("Oblerex.Core.GEOZONE_DELETE_FAILED");
    filter.addAction("Oblerex.Core.GEOZONE_DELETED");
    filter.addAction("Oblerex.Core.GEOZONE_EDIT_FAILED");
    filter.addAction("Oblerex.Core.GEOZONE_EDITED");
    filter.addAction("Oblerex.Core.CIRCLE_GEOZONE_CREATE_FAILED");
    filter.addAction("Oblerex.Core.CIRCLE_GEOZONE_CREATED");
    MyApp.registerLocalReceiver(geozoneReceiver, filter);

    // Refreshes the object names each time the fragment resumes.
    updateObjectsLabel();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Saves the edited data, not the original arguments.
    outState.putSerializable("model", presenter.getData());

    super.onSaveInstanceState(outState);
  }

  /**
   * While visible, the spinner shows and all six inputs are disabled; hiding it enables them
   * again.
   */
  private void setProgressVisible(boolean visible) {
    getView().findViewById(R.id.progress).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);

    getView().findViewById(R.id.btnDeleteGeozone).setEnabled(!visible);
    getView().findViewById(R.id.btnSave).setEnabled(!visible);
    getView().findViewById(R.id.btnCancel).setEnabled(!visible);
    getView().findViewById(R.id.btnSetObjects).setEnabled(!visible);
    getView().findViewById(R.id.sbGeozoneRadius).setEnabled(!visible);
    getView().findViewById(R.id.teGeozoneName).setEnabled(!visible);
  }

  @Override
  public void onObjectsChanged() {
    updateObjectsLabel();
  }

  /**
   * Joins the names of objects Core knows, in the set's iteration order, separated by commas;
   * unknown ids are skipped, so ids 1, 2, 3 with no device for 2 and names A and C for the others
   * give "A, C".
   */
  private void updateObjectsLabel() {
    StringBuilder value = new StringBuilder();
    for (long objectId : presenter.getData().getObjectIds()) {
      Device object = Core.getInstance().getObject(objectId);
      if (object != null) {
        if (value.length() > 0) value.append(", ");
        value.append(object.name);
      }
    }

    ((TextView) getView().findViewById(R.id.lbObjects)).setText(value.toString());
  }

  @Override
  public void onFinished() {
    setProgressVisible(true);
  }

  /**
   * Implemented by the host activity; each callback gets the presenter's current data.
   */
  public interface GeozoneListener {
    void onSave(GeozoneData model);

    void onCancel(GeozoneData model);

    void onRadiusChanged(GeozoneData model);

    void onDelete(GeozoneData model);

    void onSetObjects(GeozoneData model);
  }

  private class GeozoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Broadcasts that arrive without a view are dropped, since setProgressVisible needs the
      // view.
      if (getView() != null) {
        Context fragmentContext;

        fragmentContext = GeozoneEditFragment.this.getContext();
        switch (intent.getAction()) {
          case "Oblerex.Core.GEOZONE_DELETE_FAILED": {
            // A missing error extra reads as 0.
            int errorCode = intent.getIntExtra("error", 0);
            String geozoneName = getGeozoneName(intent);

            Toast.makeText(getContext(), fragmentContext.getString(R.string.abc_unable_to_delete_geozone, geozoneName, errorCode), Toast.LENGTH_SHORT).show();

            setProgressVisible(false);
          }
          break;

          case "Oblerex.Core.GEOZONE_DELETED": {
            String geozoneName = getGeozoneName(intent);
            Toast.makeText(getContext(), fragmentContext.getString(R.string.abc_geozone_deleted, geozoneName), Toast.LENGTH_SHORT).show();

            setProgressVisible(false);
          }
          break;

          case "Oblerex.Core.GEOZONE_EDIT_FAILED": {
            int errorCode = intent.getIntExtra("error", 0);
            // Edit and create results name the zone from the GeozoneData in the model extra.
            String modelName = getModelName(intent);

            Toast.makeText(getContext(), fragmentContext.getString(R.string.abc_unable_to_store_geozone, modelName, errorCode), Toast.LENGTH_SHORT).show();

            setProgressVisible(false);
          }
          break;

          case "Oblerex.Core.GEOZONE_EDITED": {
            String modelName = getModelName(intent);

            Toast.makeText(getContext(), fragmentContext.getString(R.string.abc_geozone_stored, modelName), Toast.LENGTH_SHORT).show();

            setProgressVisible(false);
          }
          break;

          case "Oblerex.Core.CIRCLE_GEOZONE_CREATE_FAILED": {
            int errorCode = intent.getIntExtra("error", 0);
            // Error code 5000 opens the premium-required prompt instead of the error toast; the
            // progress state is cleared either way.
            if (5000 == errorCode)
              CoreUtils.showPremiumRequired(getContext());
            else {
              String modelName = getModelName(intent);
              Toast.makeText(getContext(), fragmentContext.getString(R.string.abc_unable_to_store_geozone, modelName, errorCode), Toast.LENGTH_SHORT).show();
            }

            setProgressVisible(false);
          }
          break;

          case "Oblerex.Core.CIRCLE_GEOZONE_CREATED": {
            String modelName = getModelName(intent);
            Toast.makeText(getContext(), fragmentContext.getString(R.string.abc_geozone_stored, modelName), Toast.LENGTH_SHORT).show();

            setProgressVisible(false);
          }
          break;
        }
      }
    }
  }
}
