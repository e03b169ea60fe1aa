/*
 * Turns a reply given through a notification's remote input into a command broadcast, then
 * finishes without showing anything. onCreate reads the notification id and event id from the
 * extras and extracts the entered text. It swaps that text for canned reply data when
 * NotificationUtils returns some for it. sendCommand then delivers it to CommandReceiver as a
 * REPLY_TEXT command.
 */
package com.pelvofen.mailapplib.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.RemoteInput;
import android.util.Log;

import com.pelvofen.mailapplib.NotificationUtils;
import com.pelvofen.mailapplib.base.BaseActivity;
import com.pelvofen.mailapplib.command.Configurator;
import com.pelvofen.mailapplib.command.broadcast.BroadcastActions;
import com.pelvofen.mailapplib.broadcast.action.CommandActions;
import com.pelvofen.mailapplib.log.AppLog;
import com.pelvofen.mailapplib.receiver.CommandReceiver;

public class WearReplyActivity extends BaseActivity {

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        Intent intent = getIntent();
        // A missing intent or missing extras end here without sending anything.
        if( intent == null ) {
            AppLog.debug(logTag, "WearReplyActivity: no intent" );
            return;
        }

        Bundle bundle = intent.getExtras();
        if( bundle == null ) {
            AppLog.debug(logTag, "WearReplyActivity: no extras" );
            return;
        }

        int id = bundle.getInt( "notification_id", -1 );
        AppLog.debug(logTag, "WearReplyActivity: info id: " + id );
        int notificationInfoId = bundle.getInt( "notification_info_id", -1 );
        AppLog.debug(logTag, "WearReplyActivity: info id: " + notificationInfoId );
        String reply = extractReplyText( intent );
        if( reply != null ) {
            // Non-null canned data replaces the text; otherwise the reply is sent exactly as
            // entered.
            String cannedData = NotificationUtils.getCannedReplyData( getApplicationContext(), reply );
            if( cannedData != null ) {
                reply = cannedData;
            }
        }

        // With no text in the remote-input results no command is sent, but the activity still
        // finishes.
        if( reply != null ) {
            sendCommand( id, notificationInfoId, reply );
        }

        finish();
    }

    /**
     * Returns null when the intent carries no remote-input results, lacks the "extra_reply" key or
     * holds a null value there.
     */
    private String extractReplyText( Intent intent ) {
        Bundle results = RemoteInput.getResultsFromIntent( intent );
        if( results != null ) {
            if( results.containsKey( "extra_reply" ) ) {
                CharSequence replyText = results.getCharSequence( "extra_reply" );
                if( replyText != null ) {
                    return replyText.toString();
                }
            }
        }
        return null;
    }

    private void sendCommand( int notificationId, int notificationInfoId, String reply ) {
        Log.i( logTag, "wear: cmd received on watch" );

        Intent cmdIntent = new Intent( ( CommandActions.getAction( getApplicationContext() ) ) );
        // The explicit component delivers the broadcast only to CommandReceiver; the action set on
        // the next line replaces the one given to the constructor.
        cmdIntent.setComponent( new ComponentName( getApplicationContext(), CommandReceiver.class ) );
        cmdIntent.setAction( BroadcastActions.getCommandAction( getApplicationContext() ) );
        cmdIntent
              .putExtra( "notification_id", notificationId );
        cmdIntent
              .putExtra( "notification_info_id", notificationInfoId );
        cmdIntent.putExtra( "string_data", reply );
        // Together with the two ids and string_data, this cmd_id forms the whole command the
        // receiver gets.
        cmdIntent.putExtra( "cmd_id", Configurator.REPLY_TEXT );
        sendBroadcast( cmdIntent );
    }
}
