package com.pelvofen.mailapplib.activity;

import com.pelvofen.mailapplib.base.BaseActivity;

// CORE SKELETON (issue 9 fills it): shows one stored message.
public class EmailViewerActivity extends BaseActivity {
}
