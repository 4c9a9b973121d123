/*
 * Shows and edits one device's phone and regional settings: three SOS numbers, a ten-slot
 * phonebook, a ten-slot call whitelist, a SIM number, primary and slave phones, timezone and
 * language. The load and show methods read field values from the device's settings held by Core.
 * They run once the view exists and again whenever SettingsReceiver reports that the matching
 * property changed. Each save button locks its form and hands the form's values to a Core call,
 * and the form stays locked until a matching success or failure broadcast reaches the receiver,
 * which unlocks it and shows a toast. Timezone and language picks wait in fields until the
 * regional save sends them.
 */
package ru.oblerex.asteriumapp.device_control;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;

import ru.oblerex.asteriumapp.MyApp;
import ru.oblerex.asteriumapp.api.DeviceSettings;
import ru.oblerex.asteriumapp.core.ContactInfo;
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.core.CoreUtils;
import ru.oblerex.asteriumapp.core.Device;
import ru.oblerex.asteriumapp.timezonepicker.TimezoneEntry;
import ru.oblerex.asteriumapp.timezonepicker.TimezoneLoader;
import ru.oblerex.core.Utils;
import ru.umka.umkaapp.R;

public class SetupFragment extends Fragment {
    /**
     * Codes offered by the language picker. The chosen code is stored as is, sent unchanged by the
     * regional save, and turned into a Locale only to build the language label.
     */
    private static final String[] LANGUAGE_CODES = new String[]{
            "en", "zh_CN", "pt", "es", "de", "th", "tr", "vi", "ru",
            "fr", "in", "ms", "nl", "da", "pl", "el"
    };
    private static final SimpleDateFormat HOUR_MINUTE_FORMAT = new SimpleDateFormat("HH:mm");

    /**
     * Id of the device being edited, read from the arguments in onCreate. Every Core call uses it,
     * and so does the oid filter on property broadcasts.
     */
    private long objectId;
    /**
     * Timezone entries keyed by id. The map is empty until the asynchronous loader started in
     * onCreate finishes and replaces it whole, so until then the timezone label shows the bare id.
     */
    private Map<String, TimezoneEntry> timezones = new HashMap<>();

    /**
     * Current timezone selection, shared by the picker, the label and the regional save.
     * loadSettings fills it from the device or falls back to a default, and onActivityResult
     * overwrites it with a picked value.
     */
    private String timezoneId;
    /**
     * Current language selection, with the same life as timezoneId: filled by loadSettings,
     * replaced by the language picker, read by the label and the regional save.
     */
    private String languageCode;

    /**
     * Replaced by a new instance on each resume and unregistered on pause, so it only receives
     * broadcasts while the fragment is resumed.
     */
    private SettingsReceiver receiver;

    /**
     * Routes local broadcasts from Core to this fragment. Property updates refresh the matching
     * fields, and each SET/FAILED pair (OK/FAILED for card changes) ends a pending save by
     * unlocking its form and showing a toast.
     */
    private class SettingsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every branch below touches view widgets, and a broadcast can arrive when the view
            // has not been created yet or is already destroyed, so it returns early in that case.
            if (getView() == null)
                return;

            switch (intent.getAction()) {
                case "Oblerex.Core.OBJECT_PROPERTY_VALUE_UPDATED":
                    // Updates for other devices are ignored. A missing oid extra reads as 0, so it
                    // matches only when objectId itself is 0.
                    if (intent.getLongExtra("oid", 0) != objectId)
                        break;
                    // Each property name maps to one refresh method, and a name not listed falls
                    // through with nothing done.
                    switch (intent.getStringExtra("property")) {
                        case "phonebook":
                            loadPhonebook();
                            break;
                        case "phoneWhitelist":
                            loadWhitelist();
                            break;
                        case "sosPhones":
                            loadSosPhones();
                            break;
                        case "primaryPhoneNumber":
                            showPrimaryPhone();
                            break;
                        case "simNumber1":
                            showSimNumber();
                            break;
                        case "slavePhoneNumber":
                            showSlavePhone();
                            break;
                        case "timezone":
                        case "language":
                            // loadSettings has to run first because showTimezoneAndLanguage reads
                            // timezoneId and languageCode. It also replaces any picker choice that
                            // has not been saved yet.
                            loadSettings();
                            showTimezoneAndLanguage();
                            break;
                    }
                    break;
                case "Oblerex.Core.OBJECT_STATE_VALUE_UPDATED":
                    if (intent.getLongExtra("oid", 0) != objectId)
                        break;
                    String state = intent.getStringExtra("state");
                    break;
                case "Oblerex.Core.OBJECT_SOS_PHONES_SET":
                    // The false argument undoes the lock set when the SOS save button was tapped.
                    setSosFormEnabled(false);
                    Toast.makeText(getContext(), R.string.abc_sos_numbers_saved, Toast.LENGTH_SHORT).show();
                    break;
                case "Oblerex.Core.OBJECT_SOS_PHONES_FAILED":
                    // A missing error extra reads as 0, which lands in the default branch and
                    // shows the failure text with 0 formatted in.
                    int error = intent.getIntExtra("error", 0);
                    // Error codes 4000-4002 are reported to the user as saved
                    switch (error) {
                        case 4000:
                        case 4001:
                        case 4002:
                            Toast.makeText(getContext(), R.string.abc_sos_numbers_saved, Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            // The numeric error code is formatted into the failure string. In both
                            // branches the form is unlocked after the toast.
                            Toast.makeText(getContext(), context.getString(R.string.abc_sos_numbers_failed, error), Toast.LENGTH_SHORT).show();
                            break;
                    }
                    setSosFormEnabled(false);
                    break;
                case "Oblerex.Core.OBJECT_PHONEBOOK_SET":
                    setPhonebookFormEnabled(false);
                    Toast.makeText(getContext(), R.string.abc_phonebook_saved, Toast.LENGTH_SHORT).show();
                    break;
                case "Oblerex.Core.OBJECT_PHONEBOOK_FAILED":
                    // This reuses the error variable declared in the SOS failure case. All cases
                    // of a Java switch share one scope, so the declaration must stay in the first
                    // case that uses it.
                    error = intent.getIntExtra("error", 0);
                    switch (error) {
                        case 4000:
                        case 4001:
                        case 4002:
                            Toast.makeText(getContext(), R.string.abc_phonebook_saved, Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            Toast.makeText(getContext(), context.getString(R.string.abc_phonebook_failed, error), Toast.LENGTH_SHORT).show();
                            break;
                    }
                    setPhonebookFormEnabled(false);
                    break;
                case "Oblerex.Core.OBJECT_PHONE_WHITELIST_SET":
                    // The whitelist result pair follows the same pattern as the SOS and phonebook
                    // pairs: unlock, then a saved or failed toast.
                    setWhitelistFormEnabled(false);
                    Toast.makeText(getContext(), R.string.abc_g36_while_list_saved, Toast.LENGTH_SHORT).show();
                    break;
                case "Oblerex.Core.OBJECT_PHONE_WHITELIST_FAILED":
                    error = intent.getIntExtra("error", 0);
                    switch (error) {
                        case 4000:
                        case 4001:
                        case 4002:
                            Toast.makeText(getContext(), R.string.abc_g36_while_list_saved, Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            Toast.makeText(getContext(), context.getString(R.string.abc_g36_white_list_failed, error), Toast.LENGTH_SHORT).show();
                            break;
                    }
                    setWhitelistFormEnabled(false);
                    break;
                case "Oblerex.Core.OBJECT_PRIMARY_PHONE_SET":
                    // The primary phone result only toggles the button and progress indicator,
                    // since that is all setPrimaryPhoneEnabled locks.
                    setPrimaryPhoneEnabled(false);
                    Toast.makeText(getContext(), R.string.abc_primary_phone_applied, Toast.LENGTH_SHORT).show();
                    break;
                case "Oblerex.Core.OBJECT_PRIMARY_PHONE_FAILED":
                    error = intent.getIntExtra("error", 0);
                    switch (error) {
                        case 4000:
                        case 4001:
                        case 4002:
                            Toast.makeText(getContext(), R.string.abc_primary_phone_applied, Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            Toast.makeText(getContext(), context.getString(R.string.abc_primary_phone_failed, error), Toast.LENGTH_SHORT).show();
                            break;
                    }
                    setPrimaryPhoneEnabled(false);
                    break;
                case "Oblerex.Core.OBJECT_SLAVE_PHONE_SET":
                    // The slave phone result is handled the same way as the primary phone result,
                    // with its own strings and its own lock.
                    setSlavePhoneEnabled(false);
                    Toast.makeText(getContext(), R.string.abc_slave_phone_applied, Toast.LENGTH_SHORT).show();
                    break;
                case "Oblerex.Core.OBJECT_SLAVE_PHONE_FAILED":
                    error = intent.getIntExtra("error", 0);
                    switch (error) {
                        case 4000:
                        case 4001:
                        case 4002:
                            Toast.makeText(getContext(), R.string.abc_slave_phone_applied, Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            Toast.makeText(getContext(), context.getString(R.string.abc_slave_phone_failed, error), Toast.LENGTH_SHORT).show();
                            break;
                    }
                    setSlavePhoneEnabled(false);
                    break;
                case "Oblerex.Core.OBJECT_REGIONAL_SETTINGS_SET":
                    // The regional result also unlocks the timezone and language picker buttons,
                    // because setRegionalEnabled locks them along with the save button.
                    setRegionalEnabled(false);
                    Toast.makeText(getContext(), R.string.abc_regional_settings_saved, Toast.LENGTH_SHORT).show();
                    break;
                case "Oblerex.Core.OBJECT_REGIONAL_SETTINGS_FAILED":
                    error = intent.getIntExtra("error", 0);
                    switch (error) {
                        case 4000:
                        case 4001:
                        case 4002:
                            Toast.makeText(getContext(), R.string.abc_regional_settings_saved, Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            Toast.makeText(getContext(), context.getString(R.string.abc_regional_settings_failed, error), Toast.LENGTH_SHORT).show();
                            break;
                    }
                    setRegionalEnabled(false);
                    break;
                case "Oblerex.Core.OBJECT_CHANGE_CARD_OK":
                    // Card-change results can carry other targets too. The SIM form is unlocked
                    // for any target, but the toast appears only for SIM_NUMBER_1, the target the
                    // SIM save button puts into DeviceSettings.
                    setSimNumberEnabled(false);
                    if ("SIM_NUMBER_1".equals(intent.getStringExtra("target"))) {
                        Toast.makeText(getContext(), R.string.abc_sim_number_saved, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case "Oblerex.Core.OBJECT_CHANGE_CARD_FAILED":
                    setSimNumberEnabled(false);
                    // On failure the error code is read only for the SIM target, and a missing
                    // extra reads as 0.
                    if ("SIM_NUMBER_1".equals(intent.getStringExtra("target"))) {
                        error = intent.getIntExtra("error", 0);
                        Toast.makeText(getContext(), context.getString(R.string.abc_sim_number_save_failed, error), Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    }

    /**
     * Stores the device id in the arguments bundle, which the framework keeps, so onCreate can
     * read it back even after the system recreates the fragment.
     */
    public static SetupFragment newInstance(long oid) {
        SetupFragment fragment = new SetupFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("oid", oid);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires construction through newInstance. Otherwise getArguments returns null here.
        objectId = getArguments().getLong("oid");
        // Fills timezoneId and languageCode before any view exists, so the label and pickers have
        // a value from the start.
        loadSettings();

        // The timezone list arrives later through the listener. It is rebuilt into an id-to-entry
        // map, and if two entries share an id, the later one wins.
        TimezoneLoader.loadTimezonesAsync(getActivity(), new TimezoneLoader.OnFinishListener() {
            @Override
            public void onFinish(List<TimezoneEntry> list) {
                Map<String, TimezoneEntry> tzMap = new HashMap<>();
                for (TimezoneEntry tz : list) {
                    tzMap.put(tz.id, tz);
                }
                // Swapping in the finished map in one assignment means showTimezoneAndLanguage
                // sees either the empty map or the full one.
                timezones = tzMap;

                // The listener can fire before onCreateView or after the view is destroyed. In the
                // first case onViewCreated draws the label later using the loaded map.
                if (getView() != null)
                    showTimezoneAndLanguage();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 900 is the timezone picker and 901 the language picker, matching the codes
        // passed in onCreateView. The choice is only shown here and is sent to the device when the
        // regional save button is pressed.
        if (900 == requestCode && Activity.RESULT_OK == resultCode) {
            // The picker returns a serialized TimezoneEntry under "tz". Only its id is kept, and
            // the label text is looked up again from the map.
            TimezoneEntry newTz = (TimezoneEntry) data.getSerializableExtra("tz");
            timezoneId = newTz.id;
            showTimezoneAndLanguage();
        }
        if (901 == requestCode && Activity.RESULT_OK == resultCode) {
            // The language picker returns the chosen code under "language". It is only displayed
            // until the regional save sends it.
            languageCode = data.getStringExtra("language");
            showTimezoneAndLanguage();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reads timezone and language from the device settings. When the device is unknown, the
     * current field values stay. A setting missing on a known device becomes GMT or en.
     */
    private void loadSettings() {
        Device object = Core.getInstance().getObject(objectId);
        if (object != null) {
            timezoneId = object.settings.getValue("timezone");
            languageCode = object.settings.getValue("language");
        }

        // Example: a first call with no device known leaves both fields null, so they become GMT
        // and en.
        if (timezoneId == null)
            timezoneId = "GMT";

        if (languageCode == null)
            languageCode = "en";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setup_g36, container, false);

        Device object = Core.getInstance().getObject(objectId);
        // Click handlers are attached only when Core knows the device. Otherwise the inflated
        // buttons do nothing when tapped.
        if (object != null) {
            ((Button) view.findViewById(R.id.btnSaveSosPhones)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Always three entries in slot order, blank fields included. The one-argument
                    // readEntry leaves the name null because SOS slots have only a number.
                    List<ContactInfo> contacts = new ArrayList<>();
                    contacts.add(readEntry(R.id.teSosPhone1));
                    contacts.add(readEntry(R.id.teSosPhone2));
                    contacts.add(readEntry(R.id.teSosPhone3));

                    // Locks the form before sending, so a second tap cannot send again until the
                    // receiver unlocks it with a result.
                    setSosFormEnabled(true);
                    Core.getInstance().setSosPhones(objectId, contacts);
                }
            });

            ((Button) view.findViewById(R.id.btnSavePhoneBook)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ten entries in slot order with empty strings kept, so each contact's
                    // position in the list matches its slot on screen.
                    List<ContactInfo> contacts = new ArrayList<>();
                    contacts.add(readEntry(R.id.teContactPhone1, R.id.teContactName1));
                    contacts.add(readEntry(R.id.teContactPhone2, R.id.teContactName2));
                    contacts.add(readEntry(R.id.teContactPhone3, R.id.teContactName3));
                    contacts.add(readEntry(R.id.teContactPhone4, R.id.teContactName4));
                    contacts.add(readEntry(R.id.teContactPhone5, R.id.teContactName5));
                    contacts.add(readEntry(R.id.teContactPhone6, R.id.teContactName6));
                    contacts.add(readEntry(R.id.teContactPhone7, R.id.teContactName7));
                    contacts.add(readEntry(R.id.teContactPhone8, R.id.teContactName8));
                    contacts.add(readEntry(R.id.teContactPhone9, R.id.teContactName9));
                    contacts.add(readEntry(R.id.teContactPhone10, R.id.teContactName10));

                    setPhonebookFormEnabled(true);
                    Core.getInstance().setPhonebook(objectId, contacts);
                }
            });

            ((Button) view.findViewById(R.id.btnSaveWhitelist)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The whitelist has the same shape as the phonebook (ten name/phone pairs) and
                    // is sent with setPhoneWhitelist.
                    List<ContactInfo> contacts = new ArrayList<>();
                    contacts.add(readEntry(R.id.teWhitelistPhone1, R.id.teWhitelistName1));
                    contacts.add(readEntry(R.id.teWhitelistPhone2, R.id.teWhitelistName2));
                    contacts.add(readEntry(R.id.teWhitelistPhone3, R.id.teWhitelistName3));
                    contacts.add(readEntry(R.id.teWhitelistPhone4, R.id.teWhitelistName4));
                    contacts.add(readEntry(R.id.teWhitelistPhone5, R.id.teWhitelistName5));
                    contacts.add(readEntry(R.id.teWhitelistPhone6, R.id.teWhitelistName6));
                    contacts.add(readEntry(R.id.teWhitelistPhone7, R.id.teWhitelistName7));
                    contacts.add(readEntry(R.id.teWhitelistPhone8, R.id.teWhitelistName8));
                    contacts.add(readEntry(R.id.teWhitelistPhone9, R.id.teWhitelistName9));
                    contacts.add(readEntry(R.id.teWhitelistPhone10, R.id.teWhitelistName10));

                    setWhitelistFormEnabled(true);
                    Core.getInstance().setPhoneWhitelist(objectId, contacts);
                }
            });

            view.findViewById(R.id.btnSaveSimNumber).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The text is read and trimmed at tap time from the current view, not when the
                    // handler was attached.
                    String simNumber = ((EditText) getView().findViewById(R.id.teSimNumber)).getText().toString().trim();
                    setSimNumberEnabled(true);

                    // SIM_NUMBER_1 is the target the receiver compares to decide whether
                    // card-change results belong to this form.
                    DeviceSettings settings = new DeviceSettings("SIM_NUMBER_1");
                    settings.setSimNumber(simNumber.trim());
                    Core.getInstance().changeObjectCard(objectId, settings);
                }
            });

            view.findViewById(R.id.btnSavePrimaryPhone).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The phone is trimmed before sending, and the button stays locked until a
                    // primary phone result arrives.
                    String primaryPhone = ((EditText) getView().findViewById(R.id.tePrimaryPhone)).getText().toString().trim();
                    setPrimaryPhoneEnabled(true);

                    Core.getInstance().setPrimaryPhone(objectId, primaryPhone);
                }
            });

            view.findViewById(R.id.btnSaveSlavePhone).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The slave phone is read, trimmed and sent the same way as the primary phone,
                    // but through setSlavePhone.
                    String slavePhone = ((EditText) getView().findViewById(R.id.teSlavePhone)).getText().toString().trim();
                    setSlavePhoneEnabled(true);

                    Core.getInstance().setSlavePhone(objectId, slavePhone);
                }
            });

            view.findViewById(R.id.btnSaveRegional).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sends timezoneId and languageCode as they stand, whether they came from the
                    // device or from a picker. The lock also covers both picker buttons.
                    setRegionalEnabled(true);
                    Core.getInstance().setRegionalSettings(objectId, timezoneId, languageCode);
                }
            });

            view.findViewById(R.id.btnTimezone).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 900 is the request code that onActivityResult matches. The current id is
                    // passed as the picker's starting selection.
                    CoreUtils.pickTimezone(SetupFragment.this, 900, timezoneId);
                }
            });

            view.findViewById(R.id.btnLanguage).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 901 is the language request code matched in onActivityResult. The full code
                    // list and the current code go to the picker.
                    CoreUtils.pickLanguage(SetupFragment.this, 901, LANGUAGE_CODES, languageCode);
                }
            });
        }

        return view;
    }

    @Override
    public void onPause() {
        // Removes the receiver registered in onResume. Broadcasts sent while the fragment is
        // paused do not reach it.
        MyApp.unregisterLocalReceiver(receiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        // A new receiver is made on each resume to pair with the unregister in onPause.
        receiver = new SettingsReceiver();
        // The filter must list every action the receiver's switch handles. An action added to the
        // switch but not here is never delivered.
        IntentFilter filter = new IntentFilter();
        filter.addAction("Oblerex.Core.OBJECT_PROPERTY_VALUE_UPDATED");
        filter.addAction("Oblerex.Core.OBJECT_STATE_VALUE_UPDATED");
        filter.addAction("Oblerex.Core.OBJECT_SOS_PHONES_SET");
        filter.addAction("Oblerex.Core.OBJECT_SOS_PHONES_FAILED");
        filter.addAction("Oblerex.Core.OBJECT_PHONEBOOK_SET");
        filter.addAction("Oblerex.Core.OBJECT_PHONEBOOK_FAILED");
        filter.addAction("Oblerex.Core.OBJECT_PHONE_WHITELIST_SET");
        filter.addAction("Oblerex.Core.OBJECT_PHONE_WHITELIST_FAILED");
        filter.addAction("Oblerex.Core.OBJECT_PRIMARY_PHONE_SET");
        filter.addAction("Oblerex.Core.OBJECT_PRIMARY_PHONE_FAILED");
        filter.addAction("Oblerex.Core.OBJECT_SLAVE_PHONE_SET");
        filter.addAction("Oblerex.Core.OBJECT_SLAVE_PHONE_FAILED");
        filter.addAction("Oblerex.Core.OBJECT_REGIONAL_SETTINGS_SET");
        filter.addAction("Oblerex.Core.OBJECT_REGIONAL_SETTINGS_FAILED");
        filter.addAction("Oblerex.Core.OBJECT_CHANGE_CARD_OK");
        filter.addAction("Oblerex.Core.OBJECT_CHANGE_CARD_FAILED");
        MyApp.registerLocalReceiver(receiver, filter);
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private ContactInfo readEntry(int phoneId) {
        // A SOS slot has no name field, so the name given to ContactInfo is null while the phone
        // is the field text.
        return new ContactInfo(null, ((TextView) getView().findViewById(phoneId)).getText().toString());
    }

    private ContactInfo readEntry(int phoneId, int nameId) {
        // Reads both fields at call time. Empty fields give empty strings, not null.
        return new ContactInfo(((TextView) getView().findViewById(nameId)).getText().toString(),
                ((TextView) getView().findViewById(phoneId)).getText().toString());
    }

    /**
     * A null entry clears the field. The load methods use this to blank every slot before filling
     * from stored data.
     */
    private void writeEntry(ContactInfo entry, int phoneId) {
        ((TextView) getView().findViewById(phoneId)).setText(entry == null ? null : entry.phone);
    }

    /**
     * A null entry clears both the phone and name fields of one slot. Otherwise each field is set
     * from the entry's phone and name.
     */
    private void writeEntry(ContactInfo entry, int phoneId, int nameId) {
        ((TextView) getView().findViewById(phoneId)).setText(entry == null ? null : entry.phone);
        ((TextView) getView().findViewById(nameId)).setText(entry == null ? null : entry.name);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Fills every form from the device data once the view exists. These methods all call
        // getView, so they cannot run in onCreate.
        showSimNumber();
        loadSosPhones();
        loadPhonebook();
        loadWhitelist();
        showPrimaryPhone();
        showSlavePhone();
        showTimezoneAndLanguage();
    }

    // Passing true locks the form and shows its progress indicator
    private void setSosFormEnabled(boolean disabled) {
        getView().findViewById(R.id.btnSaveSosPhones).setEnabled(!disabled);
        getView().findViewById(R.id.progressSos).setVisibility(disabled ? View.VISIBLE : View.GONE);
        getView().findViewById(R.id.teSosPhone1).setEnabled(!disabled);
        getView().findViewById(R.id.teSosPhone2).setEnabled(!disabled);
        getView().findViewById(R.id.teSosPhone3).setEnabled(!disabled);
    }

    /**
     * Called with true just before the phonebook is sent and with false from the receiver when the
     * result arrives. It toggles the button, the progress indicator and all twenty fields.
     */
    private void setPhonebookFormEnabled(boolean disabled) {
        getView().findViewById(R.id.btnSavePhoneBook).setEnabled(!disabled);
        getView().findViewById(R.id.progressPhonebook).setVisibility(disabled ? View.VISIBLE : View.GONE);

        getView().findViewById(R.id.teContactName1).setEnabled(!disabled);
        getView().findViewById(R.id.teContactName2).setEnabled(!disabled);
        getView().findViewById(R.id.teContactName3).setEnabled(!disabled);
        getView().findViewById(R.id.teContactName4).setEnabled(!disabled);
        getView().findViewById(R.id.teContactName5).setEnabled(!disabled);
        getView().findViewById(R.id.teContactName6).setEnabled(!disabled);
        getView().findViewById(R.id.teContactName7).setEnabled(!disabled);
        getView().findViewById(R.id.teContactName8).setEnabled(!disabled);
        getView().findViewById(R.id.teContactName9).setEnabled(!disabled);
        getView().findViewById(R.id.teContactName10).setEnabled(!disabled);

        getView().findViewById(R.id.teContactPhone1).setEnabled(!disabled);
        getView().findViewById(R.id.teContactPhone2).setEnabled(!disabled);
        getView().findViewById(R.id.teContactPhone3).setEnabled(!disabled);
        getView().findViewById(R.id.teContactPhone4).setEnabled(!disabled);
        getView().findViewById(R.id.teContactPhone5).setEnabled(!disabled);
        getView().findViewById(R.id.teContactPhone6).setEnabled(!disabled);
        getView().findViewById(R.id.teContactPhone7).setEnabled(!disabled);
        getView().findViewById(R.id.teContactPhone8).setEnabled(!disabled);
        getView().findViewById(R.id.teContactPhone9).setEnabled(!disabled);
        getView().findViewById(R.id.teContactPhone10).setEnabled(!disabled);
    }

    /**
     * Same locking as the phonebook form, applied to the ten whitelist name/phone pairs.
     */
    private void setWhitelistFormEnabled(boolean disabled) {
        getView().findViewById(R.id.btnSaveWhitelist).setEnabled(!disabled);
        getView().findViewById(R.id.progressWhitelist).setVisibility(disabled ? View.VISIBLE : View.GONE);

        getView().findViewById(R.id.teWhitelistName1).setEnabled(!disabled);
        getView().findViewById(R.id.teWhitelistName2).setEnabled(!disabled);
        getView().findViewById(R.id.teWhitelistName3).setEnabled(!disabled);
        getView().findViewById(R.id.teWhitelistName4).setEnabled(!disabled);
        getView().findViewById(R.id.teWhitelistName5).setEnabled(!disabled);
        getView().findViewById(R.id.teWhitelistName6).setEnabled(!disabled);
        getView().findViewById(R.id.teWhitelistName7).setEnabled(!disabled);
        getView().findViewById(R.id.teWhitelistName8).setEnabled(!disabled);
        getView().findViewById(R.id.teWhitelistName9).setEnabled(!disabled);
        getView().findViewById(R.id.teWhitelistName10).setEnabled(!disabled);

        getView().findViewById(R.id.teWhitelistPhone1).setEnabled(!disabled);
        getView().findViewById(R.id.teWhitelistPhone2).setEnabled(!disabled);
        getView().findViewById(R.id.teWhitelistPhone3).setEnabled(!disabled);
        getView().findViewById(R.id.teWhitelistPhone4).setEnabled(!disabled);
        getView().findViewById(R.id.teWhitelistPhone5).setEnabled(!disabled);
        getView().findViewById(R.id.teWhitelistPhone6).setEnabled(!disabled);
        getView().findViewById(R.id.teWhitelistPhone7).setEnabled(!disabled);
        getView().findViewById(R.id.teWhitelistPhone8).setEnabled(!disabled);
        getView().findViewById(R.id.teWhitelistPhone9).setEnabled(!disabled);
        getView().findViewById(R.id.teWhitelistPhone10).setEnabled(!disabled);
    }

    /**
     * Only the save button and progress indicator are toggled. The SIM number field stays editable
     * while a save is pending.
     */
    private void setSimNumberEnabled(boolean disabled) {
        getView().findViewById(R.id.btnSaveSimNumber).setEnabled(!disabled);
        getView().findViewById(R.id.progressSimNumber).setVisibility(disabled ? View.VISIBLE : View.GONE);
    }

    /**
     * Locks just the primary phone button and shows its progress while a primary phone save is
     * pending.
     */
    private void setPrimaryPhoneEnabled(boolean disabled) {
        getView().findViewById(R.id.btnSavePrimaryPhone).setEnabled(!disabled);
        getView().findViewById(R.id.progressPrimaryPhone).setVisibility(disabled ? View.VISIBLE : View.GONE);
    }

    /**
     * Locks just the slave phone button and shows its progress while a slave phone save is
     * pending.
     */
    private void setSlavePhoneEnabled(boolean disabled) {
        getView().findViewById(R.id.btnSaveSlavePhone).setEnabled(!disabled);
        getView().findViewById(R.id.progressSlavePhone).setVisibility(disabled ? View.VISIBLE : View.GONE);
    }

    /**
     * Also locks both picker buttons, so timezoneId and languageCode cannot change while a
     * regional save is pending.
     */
    private void setRegionalEnabled(boolean disabled) {
        getView().findViewById(R.id.btnSaveRegional).setEnabled(!disabled);
        getView().findViewById(R.id.btnTimezone).setEnabled(!disabled);
        getView().findViewById(R.id.btnLanguage).setEnabled(!disabled);
        getView().findViewById(R.id.progressRegional).setVisibility(disabled ? View.VISIBLE : View.GONE);
    }

    /**
     * Clears the three fields first, so a missing or unparseable setting leaves blanks rather than
     * old numbers. The stored value is a JSON array of contact objects.
     */
    private void loadSosPhones() {
        final Device object = Core.getInstance().getObject(objectId);
        if (object != null) {
            writeEntry(null, R.id.teSosPhone1);
            writeEntry(null, R.id.teSosPhone2);
            writeEntry(null, R.id.teSosPhone3);

            try {
                String sosPhonesJson = object.settings.getValue("sosPhones");
                // A null setting means nothing is stored, and the fields stay blank.
                if (sosPhonesJson != null) {
                    JSONArray jsonArray = new JSONArray(sosPhonesJson);
                    List<ContactInfo> contacts = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        contacts.add(new ContactInfo(jsonArray.getJSONObject(i)));
                    }

                    // An array shorter than three makes get throw. The catch logs it, so the slots
                    // written before it stay filled and the rest stay blank. For example, two
                    // elements fill slots 1 and 2 and leave slot 3 empty. Elements past the third
                    // are ignored.
                    writeEntry(contacts.get(0), R.id.teSosPhone1);
                    writeEntry(contacts.get(1), R.id.teSosPhone2);
                    writeEntry(contacts.get(2), R.id.teSosPhone3);
                }
            } catch (Exception exc) {
                exc.printStackTrace();
            }

        }
    }

    /**
     * Fills the ten phonebook slots from the "phonebook" setting, clearing them first the same way
     * as loadSosPhones.
     */
    private void loadPhonebook() {
        final Device object = Core.getInstance().getObject(objectId);
        if (object != null) {
            writeEntry(null, R.id.teContactPhone1, R.id.teContactName1);
            writeEntry(null, R.id.teContactPhone2, R.id.teContactName2);
            writeEntry(null, R.id.teContactPhone3, R.id.teContactName3);
            writeEntry(null, R.id.teContactPhone4, R.id.teContactName4);
            writeEntry(null, R.id.teContactPhone5, R.id.teContactName5);
            writeEntry(null, R.id.teContactPhone6, R.id.teContactName6);
            writeEntry(null, R.id.teContactPhone7, R.id.teContactName7);
            writeEntry(null, R.id.teContactPhone8, R.id.teContactName8);
            writeEntry(null, R.id.teContactPhone9, R.id.teContactName9);
            writeEntry(null, R.id.teContactPhone10, R.id.teContactName10);

            try {
                String phonebookJson = object.settings.getValue("phonebook");
                if (phonebookJson != null) {
                    JSONArray jsonArray = new JSONArray(phonebookJson);
                    List<ContactInfo> contacts = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        contacts.add(new ContactInfo(jsonArray.getJSONObject(i)));
                    }

                    // For example, seven stored contacts fill slots 1 to 7. Then get(7) throws,
                    // the catch logs it, and slots 8 to 10 stay blank.
                    writeEntry(contacts.get(0), R.id.teContactPhone1, R.id.teContactName1);
                    writeEntry(contacts.get(1), R.id.teContactPhone2, R.id.teContactName2);
                    writeEntry(contacts.get(2), R.id.teContactPhone3, R.id.teContactName3);
                    writeEntry(contacts.get(3), R.id.teContactPhone4, R.id.teContactName4);
                    writeEntry(contacts.get(4), R.id.teContactPhone5, R.id.teContactName5);
                    writeEntry(contacts.get(5), R.id.teContactPhone6, R.id.teContactName6);
                    writeEntry(contacts.get(6), R.id.teContactPhone7, R.id.teContactName7);
                    writeEntry(contacts.get(7), R.id.teContactPhone8, R.id.teContactName8);
                    writeEntry(contacts.get(8), R.id.teContactPhone9, R.id.teContactName9);
                    writeEntry(contacts.get(9), R.id.teContactPhone10, R.id.teContactName10);
                }
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }
    }

    /**
     * Fills the ten whitelist slots from the "phoneWhitelist" setting, using the same
     * clear-then-fill order and the same short-array behaviour as the phonebook.
     */
    private void loadWhitelist() {
        Device object = Core.getInstance().getObject(objectId);
        if (object != null) {
            writeEntry(null, R.id.teWhitelistPhone1, R.id.teWhitelistName1);
            writeEntry(null, R.id.teWhitelistPhone2, R.id.teWhitelistName2);
            writeEntry(null, R.id.teWhitelistPhone3, R.id.teWhitelistName3);
            writeEntry(null, R.id.teWhitelistPhone4, R.id.teWhitelistName4);
            writeEntry(null, R.id.teWhitelistPhone5, R.id.teWhitelistName5);
            writeEntry(null, R.id.teWhitelistPhone6, R.id.teWhitelistName6);
            writeEntry(null, R.id.teWhitelistPhone7, R.id.teWhitelistName7);
            writeEntry(null, R.id.teWhitelistPhone8, R.id.teWhitelistName8);
            writeEntry(null, R.id.teWhitelistPhone9, R.id.teWhitelistName9);
            writeEntry(null, R.id.teWhitelistPhone10, R.id.teWhitelistName10);

            try {
                String phonebookJson = object.settings.getValue("phoneWhitelist");
                if (phonebookJson != null) {
                    JSONArray jsonArray = new JSONArray(phonebookJson);
                    List<ContactInfo> contacts = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        contacts.add(new ContactInfo(jsonArray.getJSONObject(i)));
                    }

                    writeEntry(contacts.get(0), R.id.teWhitelistPhone1, R.id.teWhitelistName1);
                    writeEntry(contacts.get(1), R.id.teWhitelistPhone2, R.id.teWhitelistName2);
                    writeEntry(contacts.get(2), R.id.teWhitelistPhone3, R.id.teWhitelistName3);
                    writeEntry(contacts.get(3), R.id.teWhitelistPhone4, R.id.teWhitelistName4);
                    writeEntry(contacts.get(4), R.id.teWhitelistPhone5, R.id.teWhitelistName5);
                    writeEntry(contacts.get(5), R.id.teWhitelistPhone6, R.id.teWhitelistName6);
                    writeEntry(contacts.get(6), R.id.teWhitelistPhone7, R.id.teWhitelistName7);
                    writeEntry(contacts.get(7), R.id.teWhitelistPhone8, R.id.teWhitelistName8);
                    writeEntry(contacts.get(8), R.id.teWhitelistPhone9, R.id.teWhitelistName9);
                    writeEntry(contacts.get(9), R.id.teWhitelistPhone10, R.id.teWhitelistName10);
                }
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }
    }

    /**
     * Shows the stored primaryPhoneNumber, and a null value leaves the field empty. It runs from
     * onViewCreated and from the receiver, both of which have a view.
     */
    public void showPrimaryPhone() {
        Device object = Core.getInstance().getObject(objectId);
        if (object != null) {
            ((EditText) getView().findViewById(R.id.tePrimaryPhone)).setText(object.settings.getValue("primaryPhoneNumber"));
        }
    }

    /**
     * Shows the stored simNumber1 in the SIM field. It is refreshed when the receiver sees that
     * property change.
     */
    public void showSimNumber() {
        Device object = Core.getInstance().getObject(objectId);
        if (object != null) {
            ((EditText) getView().findViewById(R.id.teSimNumber)).setText(object.settings.getValue("simNumber1"));
        }
    }

    /**
     * Shows the stored slavePhoneNumber. It is refreshed when the receiver sees that property
     * change.
     */
    public void showSlavePhone() {
        Device object = Core.getInstance().getObject(objectId);
        if (object != null) {
            ((EditText) getView().findViewById(R.id.teSlavePhone)).setText(object.settings.getValue("slavePhoneNumber"));
        }
    }

    /**
     * The label is the entry's description and name when the loaded map has the id, and the bare
     * id otherwise. For example, before the loader finishes a default selection shows as GMT.
     */
    public void showTimezoneAndLanguage() {
        String label = timezoneId;
        TimeZone tz = TimeZone.getTimeZone(timezoneId);
        if (tz != null) {
            TimezoneEntry entry = timezones.get(timezoneId);
            if (entry != null) {
                label = entry.description + " " + entry.name;
            }
        }

        ((TextView) getView().findViewById(R.id.lbTimezone)).setText(label);

        // new Locale treats its whole argument as the language, so zh_CN is mapped to
        // SIMPLIFIED_CHINESE explicitly. The display name comes out in the default locale's
        // language and is capitalized for the label.
        Locale locale = "zh_CN".equals(languageCode) ? Locale.SIMPLIFIED_CHINESE : new Locale(languageCode);
        ((TextView) getView().findViewById(R.id.lbLanguage)).setText(Utils.capitalize(locale.getDisplayLanguage()));
    }
}
