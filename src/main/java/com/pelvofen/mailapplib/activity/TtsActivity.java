/*
 * Hosts a TtsFragment under a text-to-speech title, giving it the intent extras on first creation
 * and finding the restored one by tag after recreation. Keeping that reference lets back presses
 * reach the fragment before the activity's default handling.
 */
package com.pelvofen.mailapplib.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;

import com.pelvofen.mailapplib.AppResources;
import com.pelvofen.mailapplib.base.BaseActivity;
import com.pelvofen.mailapplib.fragment.TtsFragment;

public class TtsActivity extends BaseActivity {

    private TtsFragment ttsFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.layout.activity_frame);

        ActionBar actionBar = getSupportActionBar();
        assert actionBar != null;
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(AppResources.string.text_to_speech);

        // After recreation the fragment manager has restored the fragment; it is found by its tag.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();

            ttsFragment = new TtsFragment();
            ttsFragment.setArguments(extras);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(AppResources.id.frg_container, ttsFragment, "ttsFragment");
            ft.commit();
        } else {
            ttsFragment = (TtsFragment) getSupportFragmentManager().findFragmentByTag("ttsFragment");
        }
    }

    /**
     * The fragment's own back handling runs first, then super finishes the activity; if the tag
     * lookup found nothing, only the default runs.
     */
    @Override
    public void onBackPressed() {
        if (ttsFragment != null) {
            ttsFragment.onBackPressed();
        }
        super.onBackPressed();
    }
}
