/*
 * Lists the hubs held by the Core singleton as rows, each showing name, description, member count
 * over capacity and object count. The constructor and every notifyDataSetChanged call copy the
 * current hubs into a private list, so rows reflect the data as of the last refresh rather than
 * live. Each row's overflow button carries its hub as a view tag and routes taps to the adapter's
 * own click handler, which hands the hub and the button to the HubMenuListener given at
 * construction.
 */
package ru.oblerex.asteriumapp.hubs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.core.Group;
import ru.umka.umkaapp.R;

public class HubListAdapter
    extends BaseAdapter
    implements View.OnClickListener {

    /**
     * Snapshot of the Core hubs in the map's value order; it starts empty, so the count is zero
     * before the first load.
     */
    private List<Group> hubs = new ArrayList<>();

    private HubMenuListener menuListener;
    private final Context context;

    public HubListAdapter(
        Context context,
        HubMenuListener menuListener)
    {
        this.context = context;
        this.menuListener = menuListener;
        loadHubs();

    }

    /**
     * With a null context nothing is copied, so an adapter built with null stays empty even after
     * notifyDataSetChanged.
     */
    private void loadHubs() {
        if (context != null) {

            List<Group> r = new ArrayList<Group>();

            for (Group hub : Core.getInstance().getHubs().values())
            {
                r.add(hub);
            }
            // The list is replaced in one assignment rather than the old one being mutated.
            this.hubs = r;
        }
    }

    @Override
    public int getCount() {
        return hubs.size();
    }

    @Override
    public Object getItem(int position) {
        return position < hubs.size() ? hubs.get(position) : null ;
    }

    @Override
    public long getItemId(int position) {
        // The row id is the hub's own id; positions past the end yield 0.
        return position < hubs.size() ? hubs.get(position).id : 0  ;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            v = inflater.inflate(R.layout.hub_list_item, null);
        }
        else {
            v = convertView;
        }

        Group hub = (Group) getItem(position);

        TextView name = (TextView) v.findViewById(R.id.lbHubName);
        name.setText(hub.name);
        TextView desc = (TextView) v.findViewById(R.id.lbHubDesc);
        desc.setText(hub.description);

        ((TextView) v.findViewById(R.id.lbUserCount)).setText(hub.getMemberCount() + " / " + hub.capacity);
        ((TextView) v.findViewById(R.id.lbObjectCount)).setText("" + hub.getObjectCount());

        View hubMenuButton = v.findViewById(R.id.btnHubItemMenu);
        // The tag is reset on every bind, so a recycled row's button always carries the hub it now
        // shows, not the one it held before.
        hubMenuButton.setTag(hub);
        hubMenuButton.setOnClickListener(this);

        return v;
    }


    @Override
    public void notifyDataSetChanged() {
        loadHubs();
        // The reload must come before super so observers redraw from the fresh snapshot.
        super.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnHubItemMenu:
                Group hub = (Group) v.getTag();
                menuListener.onHubMenuRequested(hub, v);
                break;
            default:
                break;
        }
    }

    public interface HubMenuListener {
        void onHubMenuRequested(Group hub, View button);
    }
}
