package com.pelvofen.mailapplib.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app's own provider: content://AUTHORITY/table. Selections and sort orders are passed to
 * SQLite as the callers wrote them.
 */
public class MailAppProvider extends ContentProvider {
    /**
     * Only these path segments resolve to a table. The two views can be queried, but SQLite
     * refuses writes to them.
     */
    private static final List<String> TABLES = Arrays.asList(
            "profiles", "accounts", "folders", "alerts", "triggers", "schedules", "alert_senders",
            "alert_keywords", "messages", "recipients", "spam_results", "history", "responses",
            "vibrations", "network", "ignored");

    private MailAppDatabase database;

    @Override
    public boolean onCreate() {
        database = new MailAppDatabase(getContext());
        return true;
    }

    private static String table(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() != 1 || !TABLES.contains(segments.get(0))) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return segments.get(0);
    }

    /** A messageType query parameter (ProviderUris.alerts.uriFor) adds "messageType=?" to the selection. */
    private static String selection(Uri uri, String selection) {
        if (uri.getQueryParameter("messageType") == null) {
            return selection;
        }
        // For example, selection "enabled=1" on a URI with ?messageType=0 becomes "(enabled=1) AND
        // messageType=?" with "0" as the last argument. The parentheses keep an OR in the caller's
        // selection from escaping the filter. The extra ? is appended last, so selection and
        // selectionArgs must both pass through these helpers.
        return selection == null || selection.isEmpty() ? "messageType=?" : "(" + selection + ") AND messageType=?";
    }

    private static String[] selectionArgs(Uri uri, String[] selectionArgs) {
        String type = uri.getQueryParameter("messageType");
        if (type == null) {
            return selectionArgs;
        }
        List<String> args = new ArrayList<String>();
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        args.add(type);
        return args.toArray(new String[0]);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = database.getReadableDatabase().query(table(uri), projection, selection(uri, selection),
                selectionArgs(uri, selectionArgs),
                null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = database.getWritableDatabase().insert(table(uri), null, values);
        // -1 means SQLite refused the row. The caller gets null and no change is notified.
        if (id == -1) {
            return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        // The id URI is for the caller's use only, because table() rejects it if it is passed
        // back.
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = database.getWritableDatabase().update(table(uri), values, selection(uri, selection),
                selectionArgs(uri, selectionArgs));
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = database.getWritableDatabase().delete(table(uri), selection(uri, selection),
                selectionArgs(uri, selectionArgs));
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // Every table is reported as a directory type, since the provider has no single-row URIs.
        return "vnd.android.cursor.dir/vnd." + ProviderUris.AUTHORITY + "." + table(uri);
    }
}
