package com.pelvofen.mailapplib.activity;

import com.pelvofen.mailapplib.base.BaseActivity;

// CORE SKELETON (issue 9 fills it): the popup window of an alert, hosting PopupFragment.
public class PopupActivity extends BaseActivity {
}
