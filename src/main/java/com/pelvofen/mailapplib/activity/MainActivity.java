package com.pelvofen.mailapplib.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.pelvofen.mailapplib.AppResources;
import com.pelvofen.mailapplib.base.BaseActivity;
import com.pelvofen.mailapplib.fragment.AccountFragment;

/**
 * The launcher: shows the accounts (AccountFragment) in the shared frame layout.
 */
public class MainActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(AppResources.layout.activity_frame);

        // On recreation the fragment manager restores the fragment itself
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.a(AppResources.id.frg_container, new AccountFragment(), "accountFragment");
            transaction.c();
        }
    }
}
