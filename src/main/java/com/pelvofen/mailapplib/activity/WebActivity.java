/*
 * Displays the page whose address arrives in the "url" extra in a WebView, with an optional action
 * bar subtitle from the "subtitle" extra. The up arrow closes the activity rather than opening a
 * parent screen.
 */
package com.pelvofen.mailapplib.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.webkit.WebView;

import com.pelvofen.mailapplib.AppResources;
import com.pelvofen.mailapplib.base.BaseActivity;

public class WebActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(AppResources.layout.activity_web);
        ActionBar actionBar = getSupportActionBar();
        assert actionBar != null;
        actionBar.setDisplayHomeAsUpEnabled(true);

        WebView webView = (WebView) findViewById(AppResources.id.wbv);

        Intent intent = getIntent();
        if (intent.hasExtra("subtitle"))
            actionBar.setSubtitle(intent.getStringExtra("subtitle"));
        webView.loadUrl(intent.getStringExtra("url"));
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow arrives as android.R.id.home; returning true ends handling, while other
            // items go to the default handler.
            case android.R.id.home: {
                navigateUp();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }


    private void navigateUp() {
        finish();
    }

}
