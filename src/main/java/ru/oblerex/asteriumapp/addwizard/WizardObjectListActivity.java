/*
 * Shows a grid of models that can be picked and returns the chosen one to the caller. Each resume
 * asks `Core` for the price list and waits for a local broadcast that says it arrived or failed.
 * On arrival, it fills the grid and downloads missing pictures on a background thread. A tap
 * returns the model in the result intent and the picture through the static `selectedImage`.
 */
package ru.oblerex.asteriumapp.addwizard;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import ru.oblerex.asteriumapp.MyApp;
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.core.Utils;
import ru.umka.umkaapp.R;

public class WizardObjectListActivity extends android.support.v7.app.AppCompatActivity implements ItemClickListener {

    private class PriceListReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "Oblerex.Core.OBJECT_PRICE_LIST_ARRIVED":
                    // Each arrival replaces the list and the adapter, and then starts a new image
                    // loader over the new items.
                    priceItems = ((PriceList) intent.getSerializableExtra("priceList")).getItems();
                    adapter = new PriceListAdapter(WizardObjectListActivity.this, priceItems, WizardObjectListActivity.this);
                    ((RecyclerView)findViewById(R.id.listView)).setAdapter(adapter);
                    loadImages();
                    showLoader(false);
                    break;
                case "Oblerex.Core.OBJECT_PRICE_LIST_FAILED":
                    showLoader(false);
                    break;
            }
        }
    }

    private Thread loaderThread = null;
    private PriceListAdapter adapter;
    private List<PriceItem> priceItems = new ArrayList<>();
    private PriceListReceiver receiver;
    /**
     * Static so that `AddTrackerActivity` can read the picked image after this activity finishes,
     * since only the model goes into the result intent.
     */
    public static Bitmap selectedImage;

    private void showLoader(boolean show) {
        findViewById(R.id.loaderFrag).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Items that already have an image or have no URL are skipped. After each download, the grid
     * is refreshed on the UI thread. An interrupt from `onPause` is checked between items, so a
     * download in progress is not cut short.
     */
    private void loadImages() {
        // downloads the missing item images in the background
        loaderThread = new Thread(new Runnable() {
            @Override
            public void run() {
                for (PriceItem priceItem : priceItems) {
                    if (Thread.currentThread().isInterrupted()) {
                        break;
                    }
                    if (null == priceItem.image && null != priceItem.imageUrl) {
                        priceItem.image = Utils.downloadBitmap(priceItem.imageUrl);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
            }
        });
        loaderThread.start();
    }

    @Override
    public void onItemClick(int pos) {
        Intent intent = new Intent();
        // Sets the selected image before finishing, so it is in place when the caller's
        // `onActivityResult` reads it.
        intent.putExtra("model", priceItems.get(pos).getModel());
        selectedImage = priceItems.get(pos).image;
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wizard_object_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        RecyclerView view = (RecyclerView) findViewById(R.id.listView);
        view.setHasFixedSize(true);

        int columnCount = getResources().getInteger(R.integer.abc_price_list_columns);
        view.setLayoutManager(new GridLayoutManager(this, columnCount));
        adapter = new PriceListAdapter(this, priceItems, this);
        view.setAdapter(adapter);
    }

    @Override
    protected void onPause() {
        // Mirrors the registration in `onResume`, so no broadcast is handled while paused, and it
        // stops the image loader.
        MyApp.unregisterLocalReceiver(receiver);
        if (loaderThread != null) {
            loaderThread.interrupt();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Every resume shows the loader and requests the price list again. The receiver is
        // registered before the request, so a reply is not missed.
        showLoader(true);
        receiver = new PriceListReceiver();
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction("Oblerex.Core.OBJECT_PRICE_LIST_ARRIVED");
        iFilter.addAction("Oblerex.Core.OBJECT_PRICE_LIST_FAILED");
        MyApp.registerLocalReceiver(receiver, iFilter);
        Core.getInstance().requestObjectPriceList();
        super.onResume();
    }
}
