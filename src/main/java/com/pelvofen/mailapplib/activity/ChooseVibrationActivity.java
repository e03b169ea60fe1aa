package com.pelvofen.mailapplib.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;

import com.pelvofen.mailapplib.AppResources;
import com.pelvofen.mailapplib.base.BaseActivity;
import com.pelvofen.mailapplib.fragment.SoundPickerFragment;

/**
 * Hosts SoundPickerFragment with the intent extras as its arguments ("id", "vibrate_id",
 * "vibrate_on_sound", "vibration_type", "alert_type"). Up and back both return the choice, as
 * "vibrate_id" and "vibrate_on_sound".
 */
public class ChooseVibrationActivity extends BaseActivity {

    private static final String FRAGMENT_TAG = "soundPickerFragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(AppResources.layout.activity_frame);
        ActionBar actionBar = getSupportActionBar();
        assert actionBar != null;
        actionBar.setDisplayHomeAsUpEnabled(true);

        if (savedInstanceState == null) {
            SoundPickerFragment frg = new SoundPickerFragment();
            // The extras pass straight through as arguments, and with no extras the fragment gets
            // null.
            frg.setArguments(getIntent().getExtras());
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(AppResources.id.frg_container, frg, FRAGMENT_TAG);
            transaction.commit();
        }
    }

    @Override
    public void onBackPressed() {
        // The result must be set before super.onBackPressed finishes the activity, or the caller
        // would not receive it.
        SoundPickerFragment frg = (SoundPickerFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        // If no fragment is found, back returns without a choice.
        if (frg != null) {
            frg.finishWithResult();
        }
        super.onBackPressed();
    }
}
