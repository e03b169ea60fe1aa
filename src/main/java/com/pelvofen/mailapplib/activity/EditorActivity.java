package com.pelvofen.mailapplib.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;

import com.commonsware.cwac.richedit.RichEditText;
import com.pelvofen.mailapplib.AppResources;
import com.pelvofen.mailapplib.NotificationUtils;
import com.pelvofen.mailapplib.base.BaseActivity;

/**
 * Edits a text kept as HTML (a canned reply): the "text" extra comes in as HTML and Save returns
 * the edited text as HTML under "text". Cancel and up return nothing.
 */
public class EditorActivity extends BaseActivity {

    private RichEditText editor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(AppResources.layout.activity_editor);
        ActionBar actionBar = getSupportActionBar();
        assert actionBar != null;
        actionBar.setDisplayHomeAsUpEnabled(true);

        editor = (RichEditText) findViewById(AppResources.id.edt);
        String html = getIntent().getStringExtra("text");
        // This runs only on first creation. After recreation the editor keeps its restored text,
        // which the extra would otherwise overwrite.
        if (savedInstanceState == null && html != null) {
            editor.setText(NotificationUtils.fromHtmlText(html));
        }
        findViewById(AppResources.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent result = new Intent();
                // The text is converted back to HTML so the caller gets the same form it sent.
                result.putExtra("text", NotificationUtils.toHtmlText(editor.getText()));
                setResult(RESULT_OK, result);
                finish();
            }
        });
        findViewById(AppResources.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No setResult is called, so the caller gets RESULT_CANCELED with no data.
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes the screen like Cancel and returns nothing.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
