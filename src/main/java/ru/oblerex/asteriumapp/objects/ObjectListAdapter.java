/*
 * Lists Devices taken from Core in a ListView. refresh copies Core's objects that pass the accepts
 * hook, sorts them with createComparator (by name) and swaps in the new list; it runs in the
 * constructor and on every notifyDataSetChanged, so notifying always re-reads Core. getView binds
 * each row in one of two modes: sharing mode shows a per-hub share toggle or a spinner, and normal
 * mode shows the creation time and the owner text. Toggle taps come back through onClick and reach
 * the OnShareToggleListener only when canShare is true.
 */
package ru.oblerex.asteriumapp.objects;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.oblerex.asteriumapp.MapsActivity;
import ru.oblerex.asteriumapp.core.CoreUtils;
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.core.Device;
import ru.oblerex.asteriumapp.core.ObjectSpeedLabel;
import ru.umka.umkaapp.R;

public class ObjectListAdapter extends BaseAdapter implements View.OnClickListener {

    private final Context      context;
    /**
     * Replaced wholesale by refresh, never changed in place; positions refer to this sorted
     * snapshot.
     */
    private       List<Device> objects;
    /**
     * The row whose id equals this value gets the highlight background.
     */
    private       long         highlightedId      = 0;

    private boolean sharingMode;
    private long    hubId;
    private boolean canShare;


    public interface OnShareToggleListener {
        public void onShareToggle(long objId, View view);
    }


    private OnShareToggleListener shareListener;


    public ObjectListAdapter(Context context, boolean sharingMode, long hubId, OnShareToggleListener shareListener) {
        this.objects = new ArrayList<>();
        this.context = context;
        this.sharingMode = sharingMode;
        this.hubId = hubId;
        this.shareListener = shareListener;
        // Read once at construction; a change in Core is seen only by a newly built adapter.
        this.canShare = Core.getInstance().isBlocked("HUB_SHARE_OBJECTS");
        refresh();
    }

    private void refresh() {
        // An adapter built with a null context keeps its empty list and never reads Core.
        if (context != null) {
            List<Device> sorted = new ArrayList<>();
            for (Device o : Core.getInstance().getObjects().values()) {
                if (accepts(o)) {
                    sorted.add(o);
                }
            }
            // Sorts a new list, so Core's collection is left as it is.
            Collections.sort(sorted, createComparator());
            this.objects = sorted;
        }
    }

    /**
     * Subclasses can override this to change the order; it returns a raw Comparator that casts its
     * arguments to Device.
     */
    public Comparator createComparator() {
        return new ObjectNameComparator();
    }

    /**
     * Returns this so the caller can chain notifyDataSetChanged, as ObjectListFragment does.
     */
    public ObjectListAdapter setHighlightedId(long highlightedId) {
        this.highlightedId = highlightedId;
        return this;
    }

    /**
     * The filtering hook called for each Core object in refresh; the base class keeps all of them.
     */
    protected boolean accepts(Device obj) {
        return true;
    }

    @Override
    public int getCount() {
        return objects.size();
    }

    @Override
    public Object getItem(int i) {
        // Only the upper bound is checked; an index past the end yields null rather than an
        // exception.
        return i < objects.size() ? objects.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        // Out-of-range positions give id 0, and this id is what list item clicks pass on.
        return i < objects.size() ? objects.get(i).id : 0l;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Inflates only when the list offers no recycled row; because rows are reused, every
        // branch below sets each child's visibility again.
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.object_list_item, null);
        }

        Device obj = (Device) getItem(i);
        TextView lbName = (TextView) view.findViewById(R.id.lbObjName);
        lbName.setText(obj.getName());

        // lightColor picks between the light list color and the highlight color for the status
        // text.
        ObjectSpeedLabel speedLabel = CoreUtils.buildDeviceStatusFull(view.getContext(), obj);
        TextView lbSpeed = (TextView) view.findViewById(R.id.lbObjSpeed);
        lbSpeed.setText(speedLabel.text);
        lbSpeed.setTextColor(view.getResources().getColor(
                speedLabel.lightColor ? R.color.abc_list_text_light_color : R.color.abc_text_highlight));

        view.findViewById(R.id.objStatusLamp)
                .setBackgroundResource(obj.online ? R.color.color_obj_online : R.color.color_obj_offline_list);

        view.setBackgroundResource(obj.id == highlightedId
                ? R.color.abc_list_highlight_back
                : android.R.color.transparent);

        TextView lbTimestamp = (TextView) view.findViewById(R.id.lbObjTs);
        ImageView btnToggleShare = (ImageView) view.findViewById(R.id.btnToggleSharing);
        View progressbar = view.findViewById(R.id.progressbar);
        TextView lbOwnerSkytag = (TextView) view.findViewById(R.id.lbOwnerSkytag);
        if (sharingMode) {
            lbTimestamp.setVisibility(View.GONE);
            // The object id is stored on the button as a boxed long and read back in onClick.
            btnToggleShare.setTag(obj.id);
            btnToggleShare.setOnClickListener(this);
            // While hubId is in pendingHubIds, the row shows the spinner instead of the toggle
            // button.
            if (obj.pendingHubIds.contains(hubId)) {
                btnToggleShare.setVisibility(View.GONE);
                progressbar.setVisibility(View.VISIBLE);
            } else {
                // Shared rows show the accented icon at full alpha (255); unshared rows show the
                // plain icon dimmed to 75.
                boolean shared = obj.sharedHubIds.contains(hubId);
                btnToggleShare.setImageResource(shared ? R.mipmap.ic_share_acc : R.mipmap.ic_share);
                btnToggleShare.setAlpha(shared ? 255 : 75);
                btnToggleShare.setVisibility(View.VISIBLE);
                progressbar.setVisibility(View.GONE);
            }
            lbOwnerSkytag.setVisibility(View.GONE);
        } else {
            btnToggleShare.setVisibility(View.GONE);
            progressbar.setVisibility(View.GONE);
            lbTimestamp.setVisibility(View.VISIBLE);
            // Normal mode: the owner text is shown only for objects that are not the user's own.
            lbTimestamp.setText(MapsActivity.DATE_FORMAT.format(obj.createdAt));
            lbOwnerSkytag.setVisibility(obj.own ? View.GONE : View.VISIBLE);
            lbOwnerSkytag.setText(obj.getStatusText());
        }

        return view;
    }

    @Override
    public void notifyDataSetChanged() {
        // Refreshing before notifying means the ListView redraws from the new snapshot.
        refresh();
        super.notifyDataSetChanged();
    }

    @Override
    public void onClick(View btn) {
        switch (btn.getId()) {
            case R.id.btnToggleSharing:
                if (canShare) {
                    // The tag always holds a long here, since getView sets it from obj.id in
                    // sharing mode, the only mode in which this button takes clicks.
                    long objId = (long) btn.getTag();
                    shareListener.onShareToggle(objId, btn);
                } else {
                    Toast.makeText(context, R.string.abc_toast_no_permission, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
}
