/*
 * Checks an incoming mail message against the alerts of the active profile and, for each alert
 * that fires, stores an encrypted record of the message and asks AlertHandler to show it. reload
 * reads the active profile id from the default shared preferences, opens a cursor over that
 * profile's alerts of one message type, and caches each alert's triggers and schedules by alert
 * id. checkAlerts reloads first when the profile id changed or when an observer on the alert
 * cursor set pendingUpdate. It then walks the alerts in order and filters each by enabled state,
 * schedule, triggers and contact preferences. Until reload runs there is no cursor and no alert
 * fires.
 */
package com.pelvofen.mailapplib.service;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.ewhiz.crypto.CredentialCipher;
import com.pelvofen.mailapplib.AppConstants;
import com.pelvofen.mailapplib.NotificationUtils;
import com.pelvofen.mailapplib.ews.EwsDriver;
import com.pelvofen.mailapplib.log.AppLog;
import com.pelvofen.mailapplib.provider.AlertProfile;

import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.internet.MimeMessage;

public class AlertManager {
    private static final String TAG = AlertManager.class.getName();

    private final Context context;
    private final Handler handler;
    private final SharedPreferences prefs;
    private final ContentResolver resolver;

    /**
     * One cursor over the profile's alerts. cacheTriggers, cacheSchedules, checkAlerts and
     * dumpAlerts each rewind it with moveToPosition(-1) and walk it, so they share its position
     * and must not run interleaved.
     */
    private Cursor alertCursor;
	/**
	 * Maps an alert _id to its trigger rows in fireOrder DESC order. An alert with no triggers
	 * gets no key, so get returns null, which matchesTriggers counts as a match.
	 */
	private Hashtable<Integer,Vector<ContentValues>> triggerCache;
	/**
	 * Same shape as triggerCache, but for schedule rows. A missing key means the alert has no
	 * schedule and is always within schedule.
	 */
	private Hashtable<Integer,Vector<ContentValues>> scheduleCache;
	/**
	 * Set by checkAlerts before any matching, because matchTrigger reads it rather than taking the
	 * message as an argument.
	 */
	private AlertMessage currentMessage;
	
	/**
	 * Written by the cursor observers and read and cleared by checkAlerts, which may run on a
	 * different thread; volatile makes the observer's write visible there.
	 */
	private volatile boolean pendingUpdate;
	/**
	 * Stays 0 until reload runs. isActiveProfile compares it with the stored id (default 1), so
	 * the first checkAlerts normally reloads.
	 */
	private int activeProfileId;
	private String profileName;
	/**
	 * 1 selects alerts with messageType=1 and any other value selects messageType=0. It is also
	 * saved as the type of each inserted message record.
	 */
	private final int alertType;
	/**
	 * Overwritten from the "cacheAlerts" preference (default true) on every schedule and trigger
	 * check, so the setting takes effect without a reload.
	 */
	private boolean useCache = false;
    private final AlertHandler notifier;

	/**
	 * A null projection returns every column, so cursorRowToContentValues copies whole rows and
	 * later code can read any alert column by name.
	 */
	private final static String[] PROJECTION	= null;

	/**
	 * Loads nothing; reload must run before alerts can be matched. The log line here shows
	 * activeProfileId as 0.
	 */
	public AlertManager(Context context, Handler handler, String profileName, int type) {
		this.context = context;
		this.handler = handler;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    resolver = this.context.getContentResolver();

		this.profileName = profileName;
		this.alertType = type;

		notifier = AlertHandler.getInstance(context);
		
		Log.d(TAG, "Active Profile name: " + this.profileName + ":" + activeProfileId);
	}
    /**
     * Default 1 must match the default used in reload, or a missing preference would make every
     * checkAlerts call reload.
     */
    private boolean isActiveProfile() {
        int current = prefs.getInt("active_profile_id", 1);
        return activeProfileId == current;
    }

    /**
     * Load or reload alerts: open the alert cursor
     */
	public void reload() {
		activeProfileId = prefs.getInt("active_profile_id", 1);
        try {
            // If the name lookup throws, the previous profileName is kept and the new id is still
            // used.
            this.profileName = AlertProfile.ProfileStore.getProfileName(context, Integer.toString(activeProfileId));
        } catch (Exception e) {
            e.printStackTrace();
        }
        AppLog.debug(TAG, "Active Profile name: " + this.profileName + " , profile ID: " + activeProfileId);
		Log.d(TAG, "alert manager open: Profile ID:" + activeProfileId);
		// The old cursor is closed before a new one is opened, so each reload holds at most one
		// alert cursor.
		if (alertCursor != null && alertCursor.isClosed() == false) {
			alertCursor.close();
			alertCursor = null;
		}

        String selection;
        if (alertType == 1) {
            selection = "profile_id=? AND messageType=1";
        } else {
            selection = "profile_id=? AND messageType=0";
        }
        String args[] = {Integer.toString(activeProfileId) };

		AppLog.debug(TAG, "Caching alerts");			
        // Sorting by fireOrder DESC means the alert with the highest fireOrder is checked first.
        // Because a match usually ends the scan, this order decides which alert wins.
        alertCursor = resolver.query(AlertProfile.ALERTS_CONTENT_URI, PROJECTION, selection, args, "fireOrder DESC");
		// An empty cursor is still watched below, so alerts added to the profile later are loaded.
		if (alertCursor == null) {
			Log.e(TAG, "No alarms");
			return;
		}
		Log.i(TAG, "Alarms: " + alertCursor.getCount());
		// The caches are built from the new cursor, so they must follow the query. Both walk
		// alertCursor and leave it past its last row.
		cacheTriggers();
		cacheSchedules();

		// The observer only sets a flag. The actual reload is deferred to the next checkAlerts
		// call, so a burst of changes causes one reload.
		alertCursor.registerContentObserver(new ContentObserver(handler) {
			@Override
			public void onChange(boolean selfChange) {
		        AppLog.debug(TAG, "AlertManager: pending update");
		        pendingUpdate = true;
	        }
			@Override
			public boolean deliverSelfNotifications() {
				return true;
			}
		  });
		
		// Covers dataset changes reported on the cursor itself, such as a requery, which a
		// ContentObserver would not see.
		alertCursor.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void	onChanged()
			{
		        AppLog.debug(TAG, "AlertManager: pending update");
		        pendingUpdate = true;
				super.onChanged();
			}
		});
	}
	
	/**
	 * May be called when there is no cursor or it is already closed. On a close, it leaves the
	 * field null, so checkAlerts treats the profile as having no alerts.
	 */
	public void closeCursor() {
		if (alertCursor == null) return;
		if (alertCursor.isClosed()) {
			Log.w(TAG, "cursor already closed");
			return;
		}
		alertCursor.close();
		alertCursor = null;
	}
	
	private void cacheTriggers() {
        AppLog.debug(TAG, "Caching triggers");
		// The whole table is rebuilt each time, so triggers of deleted alerts do not linger.
		if (triggerCache != null) {
			triggerCache.clear();	//release old references
			triggerCache = null;
		}
		
		triggerCache = new Hashtable<Integer,Vector<ContentValues>>();
		// With no cursor the table stays empty. Every lookup then returns null, and every alert
		// would count as matching.
		if (alertCursor == null) {
			AppLog.warn(TAG, "main alert cursor null");
			return;
		}
		alertCursor.moveToPosition(-1);
		while (alertCursor.moveToNext()) {
			int alertId = alertCursor.getInt(alertCursor.getColumnIndex("_id"));
			
			String selection = "alert_id=?";
			String[] args = {Integer.toString(alertId)};
			// Try-with-resources closes each per-alert cursor and skips the close when the query
			// returned null.
			try (Cursor triggerCursor = this.resolver.query(AlertProfile.TRIGGERS_CONTENT_URI, PROJECTION, selection, args, "fireOrder DESC")) {
				if (triggerCursor == null || triggerCursor.getCount() == 0) {
					Log.i(TAG, "No triggers");
				} else {
					Log.i(TAG, "Triggers: " + triggerCursor.getCount());	
					Vector<ContentValues> triggers = new Vector<ContentValues>(triggerCursor.getCount());

					while (triggerCursor.moveToNext()) {
						ContentValues v = new ContentValues();
						DatabaseUtils.cursorRowToContentValues(triggerCursor, v);
						triggers.add(v);
					}
					// Only alerts with at least one trigger row get an entry.
					triggerCache.put(alertId, triggers);
				}
			}
		}
	}
	
	private void cacheSchedules() {
        AppLog.debug(TAG, "Caching schedules");
		if (scheduleCache != null) {
			scheduleCache.clear();	//release old references
			scheduleCache = null;
		}
		
		scheduleCache = new Hashtable<Integer,Vector<ContentValues>>();
	    
		// Unlike cacheTriggers, this returns silently when there is no cursor. The table is still
		// replaced with an empty one first.
		if (alertCursor == null) return;
		alertCursor.moveToPosition(-1);
		while (alertCursor.moveToNext()) {
			int alertId = alertCursor.getInt(alertCursor.getColumnIndex("_id"));
			
			String selection = "alert_id=?";
			String[] args = {Integer.toString(alertId)};
			try (Cursor scheduleCursor = this.resolver.query(AlertProfile.SCHEDULES_CONTENT_URI, null, selection, args, "fireOrder DESC")) {
				if (scheduleCursor == null || scheduleCursor.getCount() == 0) {
					Log.i(TAG, "No schedules");
				} else {
					Log.i(TAG, "Schedules: " + scheduleCursor.getCount());
					Vector<ContentValues> schedules = new Vector<ContentValues>(scheduleCursor.getCount());
					while (scheduleCursor.moveToNext())
					{
						ContentValues v = new ContentValues();
						DatabaseUtils.cursorRowToContentValues(scheduleCursor, v);
						schedules.add(v);
					}
					scheduleCache.put(alertId, schedules);
				}
			}
		}
	}
	
	/**
	 * Scans the alerts for one message. For each alert, a disabled state, a schedule miss or a
	 * trigger miss moves on to the next alert. A fired alert stores a record and notifies, then
	 * stops the scan unless enabled is 3.
	 */
	public void checkAlerts(AlertMessage msg) {
        if (!isActiveProfile()) {
            AppLog.warn(TAG, "Alert profile not current: switching");
            closeCursor();
            reload();
        }
		// isSuppressed always returns false, so the scan never stops at this check.
		if (isSuppressed()) {
            return;
        }

		// dumpAlerts moves the shared cursor, which is safe here only because the scan below
		// rewinds it before reading.
		if (prefs.getBoolean("logAlerts", false) && alertCursor != null) {
			dumpAlerts();
		}

        AppLog.debug(TAG, "Alert scan: start: Profile = " + this.profileName + ":" + activeProfileId);

		// The flag is cleared before reloading, so a change that arrives during the reload sets it
		// again for the next call.
		if (pendingUpdate) {
			pendingUpdate = false;
			closeCursor();
			reload();
		}
		
		currentMessage = msg;
		
		if (alertCursor == null || alertCursor.getCount() == 0) {
			AppLog.warn(TAG, "AlertManager: no alerts");
			return;
		}
		
		alertCursor.moveToPosition(-1);
		while (alertCursor.moveToNext()) {
			int alertId = alertCursor.getInt(alertCursor.getColumnIndex("_id"));
			String alertName = "";
			try {
				alertName = alertCursor.getString(alertCursor.getColumnIndex("name"));
			} catch (Exception e) { e.printStackTrace(); }
			AppLog.verbose(TAG, "Checking alert [" + alertName + "]");
			
			// 0 = disabled, 2 = ignore when matched, 3 = keep applying further alerts
			int enabled = alertCursor.getInt(alertCursor.getColumnIndex("enabled"));
			// Any enabled value other than 0, 2 or 3, such as 1, acts as a final alert: if it
			// fires, the scan stops after it.
			if (enabled == 0) {
				AppLog.debug(TAG, "Alert disabled by user");
				continue;
			}
			
			//get all the contraint schedules, if any, for this alert 
			boolean withinSchedule = isWithinSchedule(alertId, alertName);
			if (!withinSchedule) {
                AppLog.verbose(TAG, "alert not scheduled: " + alertName + ":" + alertId);
				continue;	
			}
			
			AppLog.verbose(TAG, "Applying alert: " + alertName);
			// Read from the alert row and passed on to matchesTriggers as the all-or-any mode.
			int triggerMode = alertCursor.getInt(alertCursor.getColumnIndex("trigger_mode"));
			boolean triggersMatched = matchesTriggers(alertId, alertName, triggerMode);
			
			if (!triggersMatched) {
				AppLog.verbose(TAG, "alert [" + alertName + "] does not match");
				continue;	
			} else {
				AppLog.verbose(TAG, "Alert [" + alertName + "] matches");
			}
			// A matching alert with enabled 2 ends the whole scan. Lower fireOrder alerts are not
			// checked, so this alert works as a blocking rule.
			if (enabled == 2) {
				AppLog.debug(TAG, "Alert triggered, but set to ignore");
			    break;
			}

			boolean sendTray;
			// The starred-contacts setting is checked first and overrides contacts_only. A sender
			// that fails the check ends the scan instead of moving on to the next alert.
			boolean contactsOnly = prefs.getBoolean("contacts_only", false);
			boolean starredContactsOnly = prefs.getBoolean("starred_contacts_only", false);
			if (starredContactsOnly) {
				sendTray = NotificationUtils.isContactMatch(context, currentMessage.getReplyTo(), true);
				if (!sendTray) {
					AppLog.debug(TAG, "Not sending notification: Sender not starred contact");
                    break;
				}
    		} else if (contactsOnly) {
				sendTray = NotificationUtils.isContactMatch(context, currentMessage.getReplyTo(), false);
				if (!sendTray) {
					AppLog.debug(TAG, "Not sending notification: Sender not contact");
                    break;
				}
    		}

	       	String senderName = currentMessage.getSenderName();
	       	String msgId = currentMessage.getMessageId();
	       	
	        if (TextUtils.isEmpty(msgId)) {
	        	msgId = currentMessage.getSenderAddress();
	        }
	        
	        int accountId = currentMessage.getAccountId();
	        
	        String accountName = currentMessage.getAccountName();

	        int messageType = currentMessage.getMessageType();
	        String replyTo = currentMessage.getReplyTo();

	    	Address recipients[] = null;
	    	Address ccs[] = null;
	    			
	    	String mimeMessageId = "";
	    	String changeKey = "";
	    	String folder;
	    	
	        // A failure anywhere in this block leaves the later fields empty, and folder becomes
	        // "". Recipients, ccs, changeKey and mimeMessageId may already have been filled before the
	        // failure.
	        try {
        	    AppLog.debug(TAG, "calling mMatchCallback.getMessage()");
	        	MimeMessage mime = (MimeMessage) currentMessage.getMessage();
    			recipients = mime.getRecipients(Message.RecipientType.TO);
    			ccs = mime.getRecipients(Message.RecipientType.CC);

    			// ChangeKey is taken only when the header occurs exactly once. With zero or
    			// several values it stays "".
    			String[] headers = mime.getHeader("ChangeKey");
    			if (headers != null && headers.length == 1) {
    				changeKey = headers[0];
    			}

        	    AppLog.debug(TAG, "calling mime.getMessageId");
        	    mimeMessageId = mime.getMessageID();
        	    // When the Message-ID header is empty, the MIME Content-ID is used instead.
        	    if (TextUtils.isEmpty(mimeMessageId)) mimeMessageId = mime.getContentID();
                AppLog.debug(TAG, "calling getName() on folder");
        	    folder = currentMessage.getMessage().getFolder().getName();
			} catch (Exception e) {
	    		AppLog.error(TAG, e.getMessage());
	    		e.getStackTrace();
	    		folder = "";
	        }

	      	// Copies the full alert row, including its notification flags. shouldFetchBody and
	      	// showAlert read those flags from this copy.
	      	ContentValues messageMapping	= new ContentValues();
	      	DatabaseUtils.cursorRowToContentValues(alertCursor, messageMapping);		      	

	      	String folderName;
	      	String body;
	      	String subject;
			// When the body is not needed, subject and body are stored and shown as empty strings,
			// and the body is not fetched.
			if (shouldFetchBody(messageMapping)) {
		    	folderName = currentMessage.getFolderName();
		    	body = currentMessage.getBody(true);
		    	subject = currentMessage.getSubject();
		    } else {
				AppLog.debug(TAG, "Email body retrieval disabled");
		    	folderName = "";
		    	body = "";
		    	subject = "";
			}

			// Returns -1 when the insert fails. That -1 is still passed to the recipient store and
			// to showAlert.
			int alertRowId = insertAlertRecord(context, alertType, senderName, replyTo, accountId, senderName, subject, body, body, body, folder, mimeMessageId, changeKey);
			
			AlertProfile.RecipientStore.insertRecords(context, alertRowId, recipients, ccs);
			
	        // The message is set before showAlert so the handler can read it while showing this
	        // alert.
	        notifier.setMessage(currentMessage.getMessage());
	        String title = messageMapping.getAsString("name");
	        notifier.showAlert(profileName, title, messageMapping, alertRowId, messageType, senderName, replyTo, subject, body, body, accountId, folder, mimeMessageId, accountName, currentMessage.getAccount(), false, currentMessage.getChangeKey());

		    // Only enabled 3 lets the scan go on after a fired alert. For example, with alerts A
		    // (3) and B (1) that both match, both notify; with A set to 1, only A does.
		    if (enabled == 3) {
                AppLog.debug(TAG, "Non final alert triggered, applying more alerts");
		    } else {
		    	break;
		    }
		}
        AppLog.verbose(TAG, "Alert scan: complete");
	}

    /**
     * Schedules are alternatives: the alert passes if it has no schedules or if any one schedule
     * contains the current time. It fails only when every schedule misses.
     */
    private boolean isWithinSchedule(int alertId, String alertName) {
		useCache = prefs.getBoolean("cacheAlerts", true);

		List<ContentValues> schedules = null;
	    if (useCache) {
	    	// With caching on, a null table also counts as within schedule. That happens only
	    	// before the first reload.
	    	if (scheduleCache != null) {
	    		schedules = scheduleCache.get(alertId);
	    	} else {
	    		AppLog.verbose(TAG, "No alert schedules cached [" + alertName + "]");
	    		return true;
	    	}
	    } else {
	    	AppLog.debug(TAG, "Not using cached schedule");
	    	schedules = loadSchedules(Integer.toString(alertId));
	    }
		if (schedules == null) {
            AppLog.verbose(TAG, "Alert [" + alertName + "] has no schedules");
            return true; //no schedules
        }
	    
		AppLog.verbose(TAG, "Alert [" + alertName + "] num schedules: " + schedules.size());

	    for (ContentValues schedule : schedules) {
	    	// getAsInteger results are unboxed, so each schedule row needs non-null start, end and
	    	// days values here.
	    	final int startHour = schedule.getAsInteger("startHour");
	    	final int startMin = schedule.getAsInteger("startMin");
	    	final int endHour = schedule.getAsInteger("endHour");
	    	final int endMin = schedule.getAsInteger("endMin");
	    	final int days = schedule.getAsInteger("days");
			boolean within = NotificationUtils.isWithinSchedule(startHour, startMin, endHour, endMin, days);
			if (within) return true;
		}
	    AppLog.verbose(TAG, "Not alerting -- outside schedule: " + alertId);
	    return false;
	}
	
	/**
	 * Returns null when there are no rows, the same result a cache miss gives, so matchesTriggers
	 * handles both sources in one way.
	 */
	private List<ContentValues> loadTriggers(String id) {
		String selection = "alert_id=?";
		String[] args = {id};
		try (Cursor triggerCursor = this.resolver.query(AlertProfile.TRIGGERS_CONTENT_URI, null, selection, args, "fireOrder DESC")) {
			if (triggerCursor == null || triggerCursor.getCount() == 0) {
				Log.i(TAG, "No triggers");
				return null;
			}
			
			List<ContentValues> triggers = new Vector<ContentValues>(triggerCursor.getCount());	
			Log.i(TAG, "Triggers: " + triggerCursor.getCount());
			while (triggerCursor.moveToNext()) {
				ContentValues trigger = new ContentValues();
				DatabaseUtils.cursorRowToContentValues(triggerCursor, trigger);
				triggers.add(trigger);
			}
			return (triggers);
		}
	}

	/**
	 * On SQLiteCantOpenDatabaseException it returns the rows collected so far, or null if the
	 * failure came before the first row. A null result counts as having no schedules.
	 */
	private List<ContentValues> loadSchedules(String id) {
		List<ContentValues> schedules = null;
        try {
            String selection = "alert_id=?";
            String[] args = {id};
            try (Cursor cursor = this.resolver.query(AlertProfile.SCHEDULES_CONTENT_URI, null, selection, args, "fireOrder DESC")) {
				if (cursor == null || cursor.getCount() == 0) {
					Log.i(TAG, "No schedules");
					return null;
				} else {       
					schedules = new Vector<ContentValues>(cursor.getCount());
					Log.i(TAG, "Schedules: " + cursor.getCount());
					while (cursor.moveToNext())
					{
						ContentValues v = new ContentValues();
						DatabaseUtils.cursorRowToContentValues(cursor, v);
						schedules.add(v);
					}
					return (schedules);
				}
			}
		} catch (SQLiteCantOpenDatabaseException sqle) {
            AppLog.error(TAG, "Cannot open DB, app moved to external storage? No permission? " + sqle.getMessage());
			sqle.printStackTrace();
			return schedules;
		}
	}
	
	// triggerMode: 0 = all triggers must match, 1 = any trigger may match
	private boolean matchesTriggers(int alertId, String alertName, int triggerMode)
	{
	    // Re-read on each call, so turning off "cacheAlerts" queries the provider per alert
	    // without needing a reload.
	    useCache = prefs.getBoolean("cacheAlerts", true);
	    List<ContentValues> triggers = null;

	    if (useCache) {
	    	if (triggerCache != null) {
	    		triggers = triggerCache.get(alertId);
	    	} else {
	    		AppLog.verbose(TAG, "There are no triggers");
	    		return true;    //no triggers
	    	}
	    } else {
           	AppLog.debug(TAG, "Not using cached triggers");
	    	triggers = loadTriggers(Integer.toString(alertId));
	    }
		if (triggers == null) {
            AppLog.verbose(TAG, "Alert [" + alertName + "] has no triggers");
            return true;
        }

	    // For mode 0 with triggers [match, miss], this returns false at the miss. For mode 1 with
	    // [miss, match], it returns true at the match. A triggerMode other than 0 or 1 never
	    // returns inside the loop and ends as false.
	    for (ContentValues trigger : triggers) {
	    	int type = trigger.getAsInteger("triggerType");
	    	String value = trigger.getAsString("triggerValue");
			boolean matched = matchTrigger(type, value);
			if (!matched && triggerMode == 0) {
	        	return false;
	        }
	        
	        if (matched && triggerMode == 1) {
	            return true;
	        }
            AppLog.verbose(TAG, "[OK] Alert matched with trigger: " + value);
	    }
	    
	    // Reached only when no trigger decided early. In mode 0 that means all triggers matched,
	    // and in mode 1 that none did.
	    if (triggerMode == 0) {
	    	return true;
	    } else {
	    	return false;
	    }
	}
	
	/**
	 * Types 6, 9 and 11 ignore triggerValue and test a message state. Types 8 and 10 both match
	 * keywords. Type 5 and any unknown type never match.
	 */
	private boolean matchTrigger(int triggerType, String triggerValue) {
		switch (triggerType) {
			case 0:
		        return currentMessage.matchesSubject(triggerValue);
			case 1:
		        return currentMessage.matchesSender(triggerValue);
			case 2:
		        return currentMessage.matchesRecipient(triggerValue);
			case 3:
		        return currentMessage.matchesFolder(triggerValue);
			case 4:
		        return currentMessage.matchesBody(triggerValue);
			case 7:
		        return currentMessage.matchesAttachment(triggerValue);
			case 6:
		        return currentMessage.isFlagged();
			case 8:
			case 10:
		        return currentMessage.matchesKeyword(triggerValue);
			case 9:
		        return currentMessage.isRead();
			case 11:
		        return currentMessage.isImportant();
			default:
		}
		return false;
	}
	
	/**
	 * Returns at the first reason to fetch the body, in this order: package name, accessory, tray
	 * with the body preference, popup with the body preference, then registered clients.
	 */
	private boolean shouldFetchBody(ContentValues messageMapping) {
        if (AppConstants.PACKAGE_NAME.contains("emailtosmsgateway")) {
        	AppLog.warn(TAG, "shouldGetBody: Added fix");
        	return true;
        }

        // The flag columns must be non-null, since getAsInteger results are unboxed for these
        // comparisons.
        boolean overrideSilent = (messageMapping.getAsInteger("overrideNotifications") == 1);
        
        boolean showAccessory = (messageMapping.getAsInteger("showAccessory") == 1);
        if (NotificationUtils.shouldShowAccessory(context, overrideSilent, showAccessory)) {
        	AppLog.warn(TAG, "Accessory ON: Retrieving email body info: Issuing server request and waiting for response");
        	return true;
        }
        
        boolean showTray = (messageMapping.getAsInteger("showSystemTray") == 1);
        // A visible tray notification is not enough by itself; the "notification_message_body"
        // preference must also be on.
        if (NotificationUtils.shouldShowSystemTray(context, overrideSilent, showTray)) {
        	if (prefs.getBoolean("notification_message_body", false)) {
            	AppLog.debug(TAG, "System Status Bar ON: User requested email body info: Issuing server request and waiting for response");
            	return true;
           	}
        }
        
        boolean showPopup = (messageMapping.getAsInteger("showPopup") == 1);
        if (NotificationUtils.shouldShowPopup(context, overrideSilent, showPopup)) {
        	if (prefs.getBoolean("popup_show_email_body", false)) {
        		AppLog.debug(TAG, "Popup ON: User requested email body info: Issuing server request and waiting for response");
            	return true;
           	}
        }
        
        // check the registered clients
        try (Cursor cursor = this.context.getContentResolver().query(AlertProfile.REGISTERED_CLIENT_CONTENT_URI, null, null, null, null)) {
        	if (cursor != null) {
            	while (cursor.moveToNext()) {
                    String registeredClientPackageName = cursor.getString(cursor.getColumnIndex("clientPackageName"));
                    if (TextUtils.isEmpty(registeredClientPackageName) || registeredClientPackageName.equals("None") || registeredClientPackageName.equals("generic") || registeredClientPackageName.equals("Email Viewer")) {
                		return true;
                	}
        		  }
        	  }
        }


        return false;
	}
	
    /**
     * Parameters are stored by position, not by name: data2 holds the sender, data4 the subject
     * and data3 the body, as the readers of the row expect. The AlertMessage's getAccountId value
     * is stored as the accountId. Keep the call and this signature in step.
     */
    private int insertAlertRecord(Context context, int type, String senderName, String replyTo, int accountId, String data2Var, String data4Var, String data3Var, String body, String accessoryBody, String folder, String msgId, String changeKey) {
    	// This local resolver shadows the field of the same name; both come from a Context.
    	ContentResolver resolver = context.getContentResolver();
    	
		ContentValues alertMapping = new ContentValues();
		alertMapping.put("profileName", profileName);
		alertMapping.put("accountId", accountId);
		// Stamped with the insert time, not the message's own date.
		alertMapping.put("date", System.currentTimeMillis());

        // Empty values are left out of the row. If encryption throws, the column is also left out
        // rather than stored unencrypted.
        if (!TextUtils.isEmpty(data2Var)) {
        	try {
        		alertMapping.put("data2", CredentialCipher.encrypt(this.context, "ALERT_LOG_KEY_PLACEHOLDER", data2Var));
        	} catch (Exception e) { e.printStackTrace(); }
        }
        if (!TextUtils.isEmpty(data4Var)) {
        	try {
        		alertMapping.put("data4", CredentialCipher.encrypt(this.context, "ALERT_LOG_KEY_PLACEHOLDER", data4Var));
        	} catch (Exception e) { e.printStackTrace(); }
        }
        if (!TextUtils.isEmpty(data3Var)) {
        	try {
        		alertMapping.put("data3", CredentialCipher.encrypt(this.context, "ALERT_LOG_KEY_PLACEHOLDER", data3Var));
        	} catch (Exception e) { e.printStackTrace(); }
        }
        if (!TextUtils.isEmpty(body)) {
        	try {
        		alertMapping.put("body", CredentialCipher.encrypt(this.context, "ALERT_LOG_KEY_PLACEHOLDER", body));
        	} catch (Exception e) { e.printStackTrace(); }
        }
        if (!TextUtils.isEmpty(accessoryBody)) {
        	try {
        		alertMapping.put("accessoryBody", CredentialCipher.encrypt(this.context, "ALERT_LOG_KEY_PLACEHOLDER", accessoryBody));
        	} catch (Exception e) { e.printStackTrace(); }
        }
        alertMapping.put("folder", folder);
        alertMapping.put("msgId", msgId);
        alertMapping.put("remoteId", 0);
        alertMapping.put("senderName", senderName);
        alertMapping.put("replyTo", replyTo);
        alertMapping.put("type", type);
    	alertMapping.put("changeKey", changeKey);

        Uri insertUri = resolver.insert(AlertProfile.MESSAGES_CONTENT_URI, alertMapping);		
		int row;
		if (insertUri != null) {
	        // The provider must return a URI whose last segment is the numeric row id; otherwise
	        // parseInt throws.
	        row = Integer.parseInt(insertUri.getLastPathSegment());
		} else {
			Log.e(TAG, "failed: " + alertMapping.toString());
			row = -1;
		}

    	return (row);
    }
	private boolean isSuppressed() {
		return false;
	}

	/**
	 * Reads triggers and schedules from the provider rather than the caches, so the log shows
	 * stored rows even when the caches are stale.
	 */
	private void dumpAlerts() {
        AppLog.debug(TAG, ">>> Start alert dump");
		alertCursor.moveToPosition(-1);
		while (alertCursor.moveToNext()) {
			String alertId = alertCursor.getString(alertCursor.getColumnIndex("_id"));
			String name = alertCursor.getString(alertCursor.getColumnIndex("name"));
            AppLog.debug(TAG, "AlertId: " + alertId + ", Alert Name: " + name);
			
			List<ContentValues> triggers = loadTriggers(alertId);
            if (triggers != null) {
                for (ContentValues trigger : triggers) {
                    int type = trigger.getAsInteger("triggerType");
                    String value = trigger.getAsString("triggerValue");
                    AppLog.debug(TAG, AlertProfile.Triggers.TriggerFormatter.format(this.context, type, value));
                }
            }

			String logMsg = "AlertId: " + alertId + ", Alert Name: " + name;
			Log.i(TAG, logMsg);			

			List<ContentValues> schedules = loadSchedules(alertId);
			if (schedules != null) {
				for (ContentValues schedule : schedules) {
			    	// Times are read as strings only for logging, so no unboxing of nulls happens
			    	// here.
			    	String startHour = schedule.getAsString("startHour");
			    	String startMin = schedule.getAsString("startMin");
			    	String endHour = schedule.getAsString("endHour");
			    	String endMin = schedule.getAsString("endMin");
			    	int days = schedule.getAsInteger("days");
			        String daysText = AlertProfile.Schedules.ScheduleFormatter.formatDays(this.context, days);
					logMsg = "start: " + startHour + ":" + startMin + ", end: " + endHour + ":" + endMin + ", " + daysText;
					AppLog.debug(TAG, logMsg);
				}
			}
		}
        AppLog.debug(TAG, ">>> End alert dump");
	}
	
    /**
     * The message under test. checkAlerts reads its headers and content, and matchTrigger calls
     * its match and state methods.
     */
    public interface AlertMessage {
        public String getFolderName();
        public void setFolderName(String name);
        public String getSenderName();
        public String getSenderAddress();
        public void setSenderName(String name);
        public void setSenderAddress(String address);
        public int getMessageType();
        public String getMessageId();
        public String getReplyTo();
        public void setReplyTo(String replyTo);
        
        public void setState(int state);
        /** Stored as the message's accountId and handed to AlertHandler as the account id. */
        public int getAccountId();
        public String getAccountName();
        public String getChangeKey();
        public EwsDriver getAccount();
        
        public String getBody(boolean b);
        public String getSubject();
        public Message getMessage();
        public void clear();
       
        //Matching utility methods
        public boolean matchesSender(String pattern);
        public boolean matchesSubject(String pattern);
        public boolean matchesRecipient(String pattern);
        public boolean matchesFolder(String pattern);
        public boolean matchesBody(String pattern);
        public boolean isFlagged();
        public boolean matchesAttachment(String pattern);
        public boolean matchesKeyword(String keyword);
        public boolean isRead();
        public boolean isImportant();

        public void setRecipients(Message recipients);
    }
}
