/*
 * Receives Google Cloud Messaging pushes and turns them into status-bar notifications. The
 * GCMBaseIntentService base class calls the registration, message and error hooks; registration
 * hooks keep GCMRegistrar's registered-on-server flag in step. onMessage bumps a counter kept in
 * shared preferences and the static notificationId field, then picks one of three builders by the
 * notificationtype extra. Each builder hands that counter to DetailBroadcastReceiver through the
 * tap intent. General notifications post under id 0, while version and update notifications share
 * id 1, so each replaces the last one with its id.
 */
package com.dorvaza.signit.activity;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.dorvaza.signit.R;

public class GCMIntentService extends GCMBaseIntentService 
{

	private static final String TAG = "GCMIntentService";
	/**
	 * Shared with the static builders; holds the last count read from or written to preferences,
	 * and is 0 in a new process until onMessage reloads it.
	 */
	private static int notificationId=0;
	public GCMIntentService() 
	{
		// The base class receives the sender id whose messages this service handles.
		super("YOUR_GCM_SENDER_ID");
	}

	@Override
	protected void onRegistered(Context context, String registrationId) 
	{
		// Only the id's length is logged, not the id itself.
		Log.i(TAG, "Device registered: regId = " + registrationId.length());
		try
		{
			GCMUtilities.displayMessage(context, getString(R.string.gcm_registered));
			// Exceptions from showing the message or setting the flag are printed and swallowed.
			GCMRegistrar.setRegisteredOnServer(context, true);
		}
		catch (Exception e)
		{
		    e.printStackTrace();
		}
		
		
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) 
	{
		Log.i(TAG, "Device unregistered");
		// The flag is cleared only if it was set; otherwise the callback is logged and ignored.
		if (GCMRegistrar.isRegisteredOnServer(context)) 
		{
	    
	    	GCMRegistrar.setRegisteredOnServer(context, false);
		} 
		else 
		{
			Log.i(TAG, "Ignoring unregister callback");
		}
	}

	@Override
	protected void onMessage(Context context, Intent intent) 
	{
		Log.i(TAG, "Received message");
		Bundle extras = intent.getExtras();
		String msgText = extras.getString("message");
		// Messages without a notificationtype extra are dropped without any notification.
		String notificationtype = extras.getString("notificationtype");
		if(notificationtype!=null && notificationtype.length()>0)
		{
			// Reading from preferences before incrementing lets the count survive process
			// restarts: a stored 4 becomes 5, is saved, and stays in the static field for the
			// builder's intent. On a first message the default 0 yields 1.
			notificationId=getNotificationId();
			notificationId++;
			setNotificationId(notificationId);
			// The comparison ignores case, and unknown types fall back to the general
			// notification.
			if(notificationtype.equalsIgnoreCase("general"))
				generateNotification(context, msgText);
			else if(notificationtype.equalsIgnoreCase("version"))
				generateNotificationVersion(context, msgText);
			else if(notificationtype.equalsIgnoreCase("update"))
				generateNotificationUpdate(context, msgText);
			else 
				generateNotification(context, msgText);
		}
		
	}
	 

	@Override
	protected void onDeletedMessages(Context context, int total) 
	{
		Log.i(TAG, "Received deleted messages notification");
		// The total is formatted into the gcm_deleted string. The counter is not advanced here, so
		// the intent carries the last stored count, or 0 in a fresh process.
		String message = getString(R.string.gcm_deleted, total);
	    generateNotification(context, message);
	}

	@Override
	public void onError(Context context, String errorId) 
	{
		Log.i(TAG, "Received error: " + errorId);
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) 
	{
		Log.i(TAG, "Received recoverable error: " + errorId);
		return super.onRecoverableError(context, errorId);
	}

	/**
	 * Issues a notification to inform the user that server has sent a message.
	 */
	@SuppressWarnings("deprecation")
	private static void generateNotification(Context context, String message) 
	{
		NotificationManager notificationManager =(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent notificationIntent = new Intent(context, DetailBroadcastReceiver.class);		
		notificationIntent.putExtra("Message", message);
		notificationIntent.putExtra("notificationId", notificationId);
		// A request code taken from the current time, truncated to int, gives each notification
		// its own PendingIntent, so FLAG_UPDATE_CURRENT does not overwrite an earlier
		// notification's extras.
		PendingIntent contentIntent = PendingIntent.getBroadcast(context, (int) System.currentTimeMillis(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		int notification_Icon;
		// Lollipop and later draw small icons as white silhouettes, hence the white variant there;
		// the large icon stays the full-color one.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
			notification_Icon = R.drawable.icon;
		} else {
			notification_Icon = R.drawable.icon_white;
		}
		Bitmap notificationLargeIconBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon);
		NotificationCompat.Builder builder =new NotificationCompat.Builder(context)
        .setSmallIcon(notification_Icon)
        .setContentTitle(context.getResources().getString(R.string.app_name))
        .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
        .setContentText(message)
        .setContentIntent(contentIntent)
        .setAutoCancel(true)
        .setLargeIcon(notificationLargeIconBitmap);
        // The fixed id 0 makes each general notification replace the previous one still shown.
        notificationManager.notify(0, builder.build());
		
	}
	
	public static void generateNotificationVersion(Context context,String msgText)
	{
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Version and update notifications share this id, so either kind replaces the other.
		int NOTIFICATION_ID = 1;
		 
		//Call Action
		Intent Callclick = new Intent(context, NotificationActivity.class);
		Callclick.setAction("ShowButton");
		Callclick.putExtra("Text", msgText);
		Callclick.putExtra("notificationId", NOTIFICATION_ID);
		// Request code 0 with the same target and action means later version or update
		// notifications reuse this PendingIntent and refresh its Text extra with the newest
		// message.
		PendingIntent pendingIntentCall = PendingIntent.getActivity(context, 0, Callclick, PendingIntent.FLAG_UPDATE_CURRENT);
		
		//Click to Message
		Intent notificationIntent = new Intent(context, DetailBroadcastReceiver.class);		
		notificationIntent.putExtra("Message", msgText);
		notificationIntent.putExtra("notificationId",notificationId);
		PendingIntent contentIntent = PendingIntent.getBroadcast(context, (int) System.currentTimeMillis(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		int notification_Icon;
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
			notification_Icon = R.drawable.icon;
		} else {
			notification_Icon = R.drawable.icon_white;
		}

		Bitmap notificationLargeIconBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon);
		// The action button opens NotificationActivity, while tapping the body broadcasts to
		// DetailBroadcastReceiver.
		@SuppressWarnings("deprecation")
		 NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
			  .setSmallIcon(notification_Icon)
			  .setLargeIcon(notificationLargeIconBitmap)
			  .setContentTitle(context.getResources().getString(R.string.app_name))
			  .setStyle(new NotificationCompat.BigTextStyle().bigText(msgText))
			  .setContentText(msgText)
			  .setContentIntent(contentIntent)
			  .addAction(R.drawable.icon_white,"Rate Sign It!",pendingIntentCall)
			  .setAutoCancel(true);		 
		 notificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}
	
	public static void generateNotificationUpdate(Context context,String msgText)
	{
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		int NOTIFICATION_ID = 1;
		 
		//Call Action
		Intent Callclick = new Intent(context, NotificationActivity.class);
		Callclick.setAction("ShowButton");
		Callclick.putExtra("Text", msgText);
		Callclick.putExtra("notificationId", NOTIFICATION_ID);
		PendingIntent pendingIntentCall = PendingIntent.getActivity(context, 0, Callclick, PendingIntent.FLAG_UPDATE_CURRENT);
		
		//Click to Message
		Intent notificationIntent = new Intent(context, DetailBroadcastReceiver.class);		
		notificationIntent.putExtra("Message", msgText);
		notificationIntent.putExtra("notificationId", notificationId);
		PendingIntent contentIntent = PendingIntent.getBroadcast(context, (int) System.currentTimeMillis(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		int notification_Icon;
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
			notification_Icon = R.drawable.icon;
		} else {
			notification_Icon = R.drawable.icon_white;
		}
        Bitmap notificationLargeIconBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon);
		// Differs from generateNotificationVersion only in the action button's icon and label.
		@SuppressWarnings("deprecation")
		 NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
			  .setSmallIcon(notification_Icon)
			  .setLargeIcon(notificationLargeIconBitmap)
			  .setContentTitle(context.getResources().getString(R.string.app_name))
			  .setStyle(new NotificationCompat.BigTextStyle().bigText(msgText))
			  .setContentText(msgText)
			  .setContentIntent(contentIntent)			 
			  .addAction(R.drawable.update, "Update Now", pendingIntentCall)
			  .setAutoCancel(true);
		 
		 notificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}
	
	public int getNotificationId() {

        // Restore preferences      
        SharedPreferences settings = getSharedPreferences(getResources().getString(R.string.SignItPREF), 0);
        // Returns 0 when no count has been saved yet, so numbering starts at 1 on the first
        // message.
        return settings.getInt("NotificationId", 0);
    }
	
	public void setNotificationId(int notificationId) {

        // Save preferences      
        SharedPreferences settings = getSharedPreferences(getResources().getString(R.string.SignItPREF), 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("NotificationId", notificationId);
   	 	// commit writes synchronously, so the new count is stored before onMessage builds the
   	 	// notification.
   	 	editor.commit();
    }

}
