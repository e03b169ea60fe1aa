/*
 * Hosts a TransferFragment in the shared frame layout, with an up arrow in the action bar. The
 * launching intent's extras become the fragment's arguments as they are. The fragment is added
 * only on first creation, since after recreation the fragment manager restores it and adding again
 * would stack a duplicate.
 */
package com.pelvofen.mailapplib.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;

import com.pelvofen.mailapplib.AppResources;
import com.pelvofen.mailapplib.base.BaseActivity;
import com.pelvofen.mailapplib.fragment.TransferFragment;

public class TransferActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(AppResources.layout.activity_frame);
        Bundle bundle = getIntent().getExtras();
        ActionBar actionBar = getSupportActionBar();
        assert actionBar != null;
        actionBar.setDisplayHomeAsUpEnabled(true);

        if (savedInstanceState == null) {
            TransferFragment frg = new TransferFragment();
            frg.setArguments(bundle);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(AppResources.id.frg_container, frg, "transferFragment");
            transaction.commit();
        }
    }
}
