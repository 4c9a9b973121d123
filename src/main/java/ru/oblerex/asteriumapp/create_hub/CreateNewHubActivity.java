/*
 * Lets the user name and describe a new hub and submit it, with a charge when no free hub slots
 * remain. While resumed, a local receiver tracks the free slot count and price list, which decide
 * whether the price bar shows. The same receiver ends the progress state when creation succeeds or
 * fails. A paid click checks the first balance and then asks for confirmation or offers a top-up.
 * Success opens the new hub and closes this screen.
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
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import ru.oblerex.asteriumapp.MyApp;
import ru.oblerex.asteriumapp.a.ActionCallback;
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.core.CoreUtils;
import ru.oblerex.asteriumapp.core.Group;
import ru.oblerex.asteriumapp.api.Pair;
import ru.umka.umkaapp.R;

public class CreateNewHubActivity extends AppCompatActivity {

    /**
     * onCreate calls this with 0 before the real count arrives by broadcast.
     */
    public void showFreeSlots(long freeCount) {
        ((TextView) findViewById(R.id.freeHubSlots)).setText(getString(R.string.abc_hub_slot_count, freeCount));
    }

    /**
     * Locks the form and the create button while a request is pending, so it cannot be edited or
     * resubmitted from here mid-request.
     */
    public void setCreateInProgress(boolean inProgress) {
        findViewById(R.id.progress).setVisibility(inProgress ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.teHubName).setEnabled(!inProgress);
        findViewById(R.id.teHubDesc).setEnabled(!inProgress);
        findViewById(R.id.btnCreateHub).setEnabled(!inProgress);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_new_hub);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        showFreeSlots(0);
    }

    public void onCreateHubClick(View view) {
        hubName = ((EditText) findViewById(R.id.teHubName)).getText().toString();
        // Names shorter than three characters are rejected with a toast: "ab" fails and "abc"
        // passes. The description is not checked.
        if(hubName.length() < 3) {
            Toast.makeText(this, R.string.abc_toast_too_short_hub_name, Toast.LENGTH_LONG).show();
        } else {
            hubDescription = ((EditText) findViewById(R.id.teHubDesc)).getText().toString();

            final Pair request = new Pair(hubName, hubDescription);

            // freeSlots starts at 0 and changes only by broadcast, so every create is treated as
            // paid until the count arrives.
            final boolean paid = 0 == freeSlots;
            if(paid) {
                Long price = Core.getInstance().getPrice("CREATE_HUB");
                // If no price is known yet, the paid path does nothing.
                if(price != null) {
                    // Uses the first balance only, with a strict check: balance 50 against price
                    // 100 opens the top-up dialog, while balance 100 goes on to confirmation.
                    if(Core.getInstance().getFirstBalanceAmount() < price) {
                        CoreUtils.showTopUpDialog(this, Core.getInstance().getFirstBalance(), price);
                    } else {
                        CoreUtils.confirmPurchase(this, Core.getInstance().getFirstBalance(), price, "CREATE_HUB", new ActionCallback() {
                            @Override
                            public void onAction() {
                                // Runs only after the user confirms, so progress starts then and
                                // not on the click.
                                setCreateInProgress(true);
                                Core.getInstance().createHub(true, request);
                            }
                        });
                    }
                }
            } else {
                setCreateInProgress(true);
                Core.getInstance().createHub(false, request);
            }
        }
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
        MyApp.unregisterLocalReceiver(hubReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restores the pending state from Core, so a creation started before a pause still shows
        // as in progress.
        setCreateInProgress(Core.getInstance().isHubCreating());

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("Oblerex.Core.NEW_HUB_CREATED");
        intentFilter.addAction("Oblerex.Core.NEW_HUB_CREATION_FAILED");
        intentFilter.addAction("Oblerex.Core.FREE_HUB_SLOTS_COUNT_ARRIVED");
        intentFilter.addAction("Oblerex.Core.PRICE_LIST_RECEIVED");

        intentFilter.addAction("Oblerex.Wire.CONNECTED");
        // A fresh receiver is made on each resume and removed in onPause, so these broadcasts are
        // handled only while resumed.
        hubReceiver = new CreateHubReceiver();
        MyApp.registerLocalReceiver(hubReceiver, intentFilter);
        // The answers come back as the slot-count and price-list broadcasts registered above.
        // Until then, refreshPrice draws with whatever price Core already holds.
        Core.getInstance().requestFreeHubSlots();
        Core.getInstance().getPrices();
        refreshPrice();
    }

    private class CreateHubReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            switch (intent.getAction()) {
                case "Oblerex.Core.FREE_HUB_SLOTS_COUNT_ARRIVED":
                    // A missing extra reads as 0, which makes the next create paid.
                    freeSlots = intent.getLongExtra("freeCount", 0L);
                    showFreeSlots(freeSlots);
                    // The price bar depends on the slot count, so it is redrawn here as well.
                    refreshPrice();
                    break;

                case "Oblerex.Core.NEW_HUB_CREATION_FAILED":
                    setCreateInProgress(false);
                    // Codes 6100, 6000 and 9003 get their own messages. Any other code, including
                    // a missing extra read as 0, appears inside the generic failure text.
                    int error = intent.getIntExtra("error", 0);
                    switch (error) {
                        case 6100:
                            Toast.makeText(CreateNewHubActivity.this, R.string.abc_toast_not_enough_money, Toast.LENGTH_SHORT).show();
                            break;
                        case 6000:
                            Toast.makeText(CreateNewHubActivity.this, R.string.abc_toast_no_free_slots_for_new_hub, Toast.LENGTH_SHORT).show();
                            break;
                        case 9003:
                            Toast.makeText(CreateNewHubActivity.this, R.string.abc_toast_no_permission, Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            Toast.makeText(CreateNewHubActivity.this, getString(R.string.abc_toast_new_hub_failed, error), Toast.LENGTH_SHORT).show();
                    }
                    break;

                case "Oblerex.Core.NEW_HUB_CREATED":
                    // Expects the created Group under "hub"; without it, hub.id throws.
                    Group hub = (Group) intent.getSerializableExtra("hub");
                    CoreUtils.openHub(CreateNewHubActivity.this, hub.id, 0);   // open newly created hub
                    // Uses the application context because this activity finishes right after.
                    Toast.makeText(getApplicationContext(), getString(R.string.abc_toast_new_hub_created, hub.name), Toast.LENGTH_SHORT).show();
                    finish();
                    break;

                case "Oblerex.Wire.CONNECTED":
                    // Asks again for the slot count once the connection is back.
                    Core.getInstance().requestFreeHubSlots();
                    break;

                case "Oblerex.Core.PRICE_LIST_RECEIVED":
                    refreshPrice();
                    break;
            }
        }
    }

    // The price is shown only when no free hub slots are left.
    private void refreshPrice() {
        Long price = Core.getInstance().getPrice("CREATE_HUB");
        boolean displayPrice = price != null && 0 == freeSlots;
        findViewById(R.id.priceBar).setVisibility(displayPrice ? View.VISIBLE : View.GONE);
        TextView lbPrice = (TextView) findViewById(R.id.lbPrice);
        if(displayPrice) {
            // Formatted against the first balance; when the bar is hidden, the label keeps its old
            // text.
            lbPrice.setText(CoreUtils.formatPrice(this, Core.getInstance().getFirstBalance(), price));
        }
    }

    private CreateHubReceiver hubReceiver;
    /**
     * Stays 0 until the first slot-count broadcast.
     */
    private long freeSlots = 0;

    private String hubName;
    private String hubDescription;
}
