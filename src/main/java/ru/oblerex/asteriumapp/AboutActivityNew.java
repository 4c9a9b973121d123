/*
 * Shows this app's versionName in the about screen's version label, formatted through the
 * abc_about_version string resource, once the layout is set in onCreate.
 */
package ru.oblerex.asteriumapp;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import ru.umka.umkaapp.R;

/**
 * Shows the app name and version.
 */
public class AboutActivityNew extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        try {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.lbVersion)).setText(getString(R.string.abc_about_version, version));
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup of the app's own package ends in a crash rather than an empty label.
            throw new RuntimeException(e);
        }
    }
}
