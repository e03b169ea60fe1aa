package com.pelvofen.mailapplib.activity;

import com.pelvofen.mailapplib.base.BaseActivity;

// CORE SKELETON (issue 9 fills it): chooses and launches the mail app for an account.
public class ClientActivity extends BaseActivity {
    public static boolean isActive;
}
