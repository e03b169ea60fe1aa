package com.pelvofen.mailapplib.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;

import com.pelvofen.mailapplib.AppResources;
import com.pelvofen.mailapplib.base.BaseActivity;
import com.pelvofen.mailapplib.fragment.AccessoryConfigFragment;

/**
 * Hosts the smartwatch settings (AccessoryConfigFragment) in the shared frame layout. The intent
 * extras are its arguments; without "show_current_accessory" it shows the accessory row, where the
 * watch is chosen.
 */
public class AccessoryConfigActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(AppResources.layout.activity_frame);
        ActionBar actionBar = getSupportActionBar();
        assert actionBar != null;
        actionBar.setDisplayHomeAsUpEnabled(true);

        // On recreation the fragment manager restores the fragment, and adding it again would
        // stack a second one.
        if (savedInstanceState == null) {
            // Without extras an empty bundle is used, so the fragment always has arguments.
            Bundle args = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
            // An explicit false in the extras is kept, and only a missing key defaults to true.
            if (!args.containsKey("show_current_accessory")) {
                args.putBoolean("show_current_accessory", true);
            }
            AccessoryConfigFragment frg = new AccessoryConfigFragment();
            frg.setArguments(args);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(AppResources.id.frg_container, frg, "accessoryConfigFragment");
            transaction.commit();
        }
    }
}
