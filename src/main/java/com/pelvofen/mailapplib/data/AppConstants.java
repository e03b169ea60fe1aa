package com.pelvofen.mailapplib.data;

import android.net.Uri;

import com.pelvofen.mailapplib.provider.ProviderUris;

public class AppConstants {
    public static final Uri VIBRATIONS_URI = ProviderUris.sounds;
    // The accessory settings are those of the email alert, row _id 1
    public static final Uri ACCESSORIES_URI = ProviderUris.ALERTS_URI;
}
