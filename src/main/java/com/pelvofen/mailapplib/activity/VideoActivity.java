/*
 * Shows the video layout and enables the action bar's up arrow; the activity itself adds no other
 * behaviour or state.
 */
package com.pelvofen.mailapplib.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;

import com.pelvofen.mailapplib.AppResources;
import com.pelvofen.mailapplib.base.BaseActivity;

public class VideoActivity extends BaseActivity {

    private static final String TAG = VideoActivity.class.getName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.layout.activity_video);
        ActionBar actionBar = getSupportActionBar();
        assert actionBar != null;
        actionBar.setDisplayHomeAsUpEnabled(true);
    }
}
