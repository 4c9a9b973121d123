/*
 * Shows the splash layout, starts LoginActivityNew at once and finishes itself, so Back from the
 * login screen does not return to the splash.
 */
package ru.oblerex.asteriumapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import ru.umka.umkaapp.R;

public class SplashActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        startActivity(new Intent(this, LoginActivityNew.class));
        finish();
    }
}
