/*
 * Lets the user raise a hub's member limit by a chosen amount and pay for it. The hub id comes
 * from the launching intent, and the hub itself is read from Core's hub map; if it is absent, the
 * screen closes. A seek bar picks the amount and the price is recomputed on every move. Apply
 * checks the first balance, then confirms or offers a top-up. Broadcasts received while resumed
 * report the new capacity, a failure or a fresh price list.
 */
package ru.oblerex.asteriumapp.create_hub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import ru.oblerex.asteriumapp.MyApp;
import ru.oblerex.asteriumapp.a.ActionCallback;
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.core.CoreUtils;
import ru.oblerex.asteriumapp.core.Group;
import ru.umka.umkaapp.R;

public class HubExtensionActivity extends AppCompatActivity {
    /**
     * Blocks the seek bar and apply button while a request is pending.
     */
    public void setLoading(boolean loading) {
        findViewById(R.id.progress).setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.capaityBar).setEnabled(!loading);
        findViewById(R.id.btnApply).setEnabled(!loading);
    }

    public void onApplyClick(View view) {
        Long price = Core.getInstance().getPrice("EXTEND_HUB");
        // With no known price, the click has no effect.
        if(price != null) {
            // SeekBar progress is zero-based, so the amount is one more: progress 0 raises the
            // limit by 1, and progress 4 raises it by 5.
            final int amount = (((SeekBar) findViewById(R.id.capaityBar)).getProgress() + 1) ;
            // An int times an unboxed Long gives a long total; for example, amount 5 at price 100
            // totals 500.
            long totalPrice = amount * price;
            long balance = Core.getInstance().getFirstBalanceAmount();
            // The check is strict, so a balance exactly equal to the total goes on to
            // confirmation.
            if(balance < totalPrice) {
                CoreUtils.showTopUpDialog(this, Core.getInstance().getFirstBalance(), totalPrice);
            } else {
                CoreUtils.confirmPurchase(this, Core.getInstance().getFirstBalance(), totalPrice, "EXTEND_HUB", new ActionCallback() {
                    @Override
                    public void onAction() {
                        // Loading starts only once the user confirms the purchase.
                        setLoading(true);
                        Core.getInstance().setHubCapacity(hubId, (long) amount);
                    }
                });
            }
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hub_extension);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Defaults to 0 when the extra is missing, and refreshHubInfo then looks up id 0; a
        // missing hub closes the screen.
        hubId = getIntent().getLongExtra("hubId", 0);

        ((SeekBar) findViewById(R.id.capaityBar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Keeps the label and price in step with the bar, using the same progress-plus-one
                // rule as Apply.
                updatePriceForAmount(progress + 1);
            }
            public void onStartTrackingTouch(SeekBar seekBar) {}
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MyApp.unregisterLocalReceiver(extendReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setLoading(Core.getInstance().isHubCreating());

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("Oblerex.Core.HUB_CAPACITY_EXTENDED");
        intentFilter.addAction("Oblerex.Core.HUB_CAPACITY_FAILED");
        intentFilter.addAction("Oblerex.Core.PRICE_LIST_RECEIVED");

        extendReceiver = new HubExtensionReceiver();
        // Registered on every resume and removed in onPause, so events that arrive while paused
        // are not seen here.
        MyApp.registerLocalReceiver(extendReceiver, intentFilter);

        // The answer arrives as PRICE_LIST_RECEIVED, which redraws through refreshHubInfo.
        Core.getInstance().getPrices();
        refreshHubInfo();
    }

    private void refreshHubInfo() {
        Group hub = Core.getInstance().getHubs().get(hubId);
        if(hub == null) {
            finish();
        } else {
            ((TextView)findViewById(R.id.lbHubName)).setText(hub.name);
            ((TextView)findViewById(R.id.lbHubMembers)).setText(getString(R.string.abc_total_members, hub.getMemberCount()));
            ((TextView)findViewById(R.id.lbHubMembersLimit)).setText(getString(R.string.abc_members_limit, hub.capacity));
            ProgressBar pb = (ProgressBar) findViewById(R.id.capaityFill);
            // The maximum is the capacity narrowed to int, and the fill is the current member
            // count, so the bar shows how full the hub is.
            pb.setMax((int) hub.capacity);
            pb.setProgress(hub.getMemberCount());
            final int amount = (((SeekBar) findViewById(R.id.capaityBar)).getProgress() + 1) ;
            updatePriceForAmount(amount);
        }
    }

    private void updatePriceForAmount(final int amount) {
        ((TextView) findViewById(R.id.lbAmountView)).setText(getString(R.string.abc_increase_members_limit_by, amount));
        Long price = Core.getInstance().getPrice("EXTEND_HUB");
        if(price == null) {
            // Without a price, the label shows a zero total instead of failing.
            price = 0L;
        }
        ((TextView) findViewById(R.id.lbPrice)).setText(CoreUtils.formatPrice(this, Core.getInstance().getFirstBalance(), amount * price));
    }

    private class HubExtensionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            switch (intent.getAction()) {
                case "Oblerex.Core.HUB_CAPACITY_FAILED":
                    setLoading(false);
                    int error = intent.getIntExtra("error", 0);
                    switch (error) {
                        case 6100:
                            Toast.makeText(HubExtensionActivity.this, R.string.abc_toast_not_enough_money, Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            Toast.makeText(HubExtensionActivity.this, getString(R.string.abc_toast_hub_extension_failed, error), Toast.LENGTH_SHORT).show();
                    }
                    break;

                case "Oblerex.Core.HUB_CAPACITY_EXTENDED":
                    setLoading(false);
                    // Events for other hub ids are ignored, though loading has already been turned
                    // off above.
                    if(intent.getLongExtra("hubId", 0) == hubId) {
                        long newCapacity = intent.getLongExtra("newCapacity", 0);
                        Group hub = Core.getInstance().getHubs().get(hubId);
                        if(hub != null) {
                            // Updates the cached Group in place, so refreshHubInfo shows the new
                            // limit at once. A missing newCapacity extra would write 0.
                            hub.capacity = newCapacity;
                            refreshHubInfo();
                            Toast.makeText(getApplicationContext(), getString(R.string.abc_toast_hub_extened), Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;

                case "Oblerex.Core.PRICE_LIST_RECEIVED":
                    // The hub refresh also recomputes the price for the current amount.
                    refreshHubInfo();
                    break;
            }
        }
    }

    private HubExtensionReceiver extendReceiver;
    private long hubId;
}
