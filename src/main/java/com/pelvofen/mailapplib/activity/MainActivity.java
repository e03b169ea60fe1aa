package com.pelvofen.mailapplib.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;

import com.pelvofen.mailapplib.AppResources;
import com.pelvofen.mailapplib.base.BaseActivity;
import com.pelvofen.mailapplib.fragment.AccountFragment;

/**
 * The launcher: shows the accounts (AccountFragment) in the shared frame layout; its options menu
 * opens the screens that nothing else opens.
 */
public class MainActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(AppResources.layout.activity_frame);

        // On recreation the fragment manager restores the fragment itself
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // The launcher has no Up arrow, unlike the screens it opens.
            transaction.add(AppResources.id.frg_container, new AccountFragment(), "accountFragment");
            transaction.commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(AppResources.menu.activity_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Each menu item maps to one screen. An id not listed gives null and goes to super, so a
        // new menu item needs an entry here.
        Class<?> screen = id == AppResources.id.menu_history ? HistoryActivity.class
                : id == AppResources.id.menu_watch ? AccessoryConfigActivity.class
                : id == AppResources.id.menu_transfer ? TransferActivity.class
                : id == AppResources.id.menu_tts ? TtsActivity.class
                : id == AppResources.id.menu_videos ? VideoActivity.class
                : id == AppResources.id.menu_legal ? LegalActivity.class : null;
        if (screen == null) {
            return super.onOptionsItemSelected(item);
        }
        startActivity(new Intent(this, screen));
        return true;
    }
}
