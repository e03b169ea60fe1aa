package com.pelvofen.mailapplib.service.scan;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.pelvofen.mailapplib.provider.ProviderUris;

/**
 * Messages the app appended to a folder itself (a copy with a new header), which the scanner
 * must not alert on again.
 */
public class IgnoreList {
    private static final Uri IGNORE_URI = Uri.parse("content://" + ProviderUris.AUTHORITY + "/ignored");

    /** Returns the new row's id, or null when the insert failed */
    public static String insert(Context context, String folderName, String msgId, String fromAddress, String subject) {
        ContentValues values = new ContentValues();
        values.put("folder", folderName);
        values.put("msgId", msgId);
        values.put("fromAddress", fromAddress);
        values.put("subject", subject);
        Uri uri = context.getContentResolver().insert(IGNORE_URI, values);
        return uri != null ? uri.getLastPathSegment() : null;
    }

    /** Writes values, with the account and message id, to row id */
    public static void update(Context context, ContentValues values, String id, String accountId, String msgId) {
        values.put("account_id", accountId);
        values.put("msgId", msgId);
        context.getContentResolver().update(IGNORE_URI, values, "_id=?", new String[]{id});
    }
}
