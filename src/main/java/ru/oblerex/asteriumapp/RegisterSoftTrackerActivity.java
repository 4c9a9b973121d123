package ru.oblerex.asteriumapp;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import ru.umka.umkaapp.R;

/**
 * Registers this phone as a software tracker of the user.
 */
public class RegisterSoftTrackerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_soft_tracker);
    }

    public void onRegisterClick(View view) {
        throw new UnsupportedOperationException("pending: Add-tracker wizard");
    }
}
