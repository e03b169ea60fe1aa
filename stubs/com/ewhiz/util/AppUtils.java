// Stand-in for com.ewhiz.util.AppUtils (ewhiz helper library, not served): toasts and the intents
// that start the app's own screens, web pages and the SMS app.
package com.ewhiz.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AndroidRuntimeException;
import android.widget.Toast;

public final class AppUtils {

    private AppUtils() {
    }

    /** Shows a toast; called off the main thread, it is posted to the main thread. */
    public static void showToast(final Context context, final CharSequence text, final int duration) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, text, duration).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, text, duration).show();
                }
            });
        }
    }

    public static void startActivity(Context context, Class<?> activityClass) {
        startActivity(context, activityClass, null);
    }

    public static void startActivity(Context context, Class<?> activityClass, Bundle extras) {
        Intent intent = new Intent(context, activityClass);
        if (extras != null) {
            intent.putExtras(extras);
        }
        start(context, intent);
    }

    /** Starts the screen as a new task, from any context. */
    public static void launchActivity(Context context, Class<?> activityClass) {
        Intent intent = new Intent(context, activityClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        start(context, intent);
    }

    public static void openUrl(Context context, String url) {
        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** Opens the SMS app on a new message to number with body filled in. */
    public static void composeSms(Context context, String number, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(number)));
        intent.putExtra("sms_body", body);
        start(context, intent);
    }

    /** Opens the SMS app on the conversation with number. */
    public static void openSmsConversation(Context context, String number) {
        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + Uri.encode(number))));
    }

    /** Throws AndroidRuntimeException when no app takes the intent. */
    private static void start(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            throw new AndroidRuntimeException(e);
        }
    }
}
