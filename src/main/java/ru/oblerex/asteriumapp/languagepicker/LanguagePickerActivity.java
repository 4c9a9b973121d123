/*
 * Shows the language codes passed in the langList extra as a list of names and preselects the one
 * matching the language extra. On a tap it returns that code in a language result extra with
 * RESULT_OK and closes.
 */
package ru.oblerex.asteriumapp.languagepicker;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.oblerex.core.Utils;
import ru.umka.umkaapp.R;

public class LanguagePickerActivity extends AppCompatActivity {
    private List<LanguageItem> languages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language_picker);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        String[] langList = getIntent().getStringArrayExtra("langList");
        String language = getIntent().getStringExtra("language");

        languages = new ArrayList<LanguageItem>();
        Integer initIndex = null;
        for (String l : langList) {
            // A plain Locale built from "zh_CN" would take the whole string as the language, so
            // that code is mapped to the simplified Chinese locale instead. The name shown comes
            // from the device's default locale, so "de" shows as German on an English device.
            Locale locale = "zh_CN".equals(l) ? Locale.SIMPLIFIED_CHINESE : new Locale(l);
            String displayName = locale.getDisplayLanguage();
            languages.add(new LanguageItem(Utils.capitalize(displayName), l));
            // If a code appears more than once, the last match wins. With no match or no language
            // extra, initIndex stays null and nothing is preselected.
            if (null != language && language.equals(l))
                initIndex = languages.size() - 1;
        }
        ListView listView = (ListView) findViewById(R.id.listView);

        listView.setAdapter(new LanguageAdapter(this, languages, initIndex));

        if (null != initIndex)
            listView.setSelection(initIndex);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LanguageItem item = languages.get(position);
                Intent resultIntent = new Intent();
                resultIntent.putExtra("language", item.code);

                setResult(RESULT_OK, resultIntent);
                finish();
            }
        });
    }
}
