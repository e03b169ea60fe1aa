package com.pelvofen.mailapplib.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;

import com.pelvofen.mailapplib.AppResources;
import com.pelvofen.mailapplib.base.BaseActivity;
import com.pelvofen.mailapplib.fragment.LegalFragment;

/**
 * Hosts LegalFragment in the shared frame layout.
 */
public class LegalActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(AppResources.layout.activity_frame);
        ActionBar actionBar = getSupportActionBar();
        // Assertions are off on devices by default, so a missing action bar fails at the next line
        // instead.
        assert actionBar != null;
        actionBar.setDisplayHomeAsUpEnabled(true);

        // On recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // The tag lets the restored fragment be found after recreation.
            transaction.add(AppResources.id.frg_container, new LegalFragment(), "legalFragment");
            transaction.commit();
        }
    }
}
