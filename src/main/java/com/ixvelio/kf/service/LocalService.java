/*
 * Runs as a started, unbound service that watches whether the app has gone to the background and
 * drives its status-bar notifications, sounds and vibration. onCreate registers a
 * permission-guarded receiver and starts a handler loop that checks process importance every 1.5
 * s. When the app is not in front and the dispatch client is logged in, the loop posts an ongoing
 * "running" notification. The static isbackgrounrun flag ties the parts together: runNotification
 * sets it, a UI-resume broadcast clears it and cancels the notification, and message notifications
 * appear only while it is set.
 */
package com.ixvelio.kf.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import com.ixvelio.kf.R;
import com.ixvelio.kf.activity.ChatActivity;
import com.ixvelio.kf.activity.WelcomeActivity;
import com.ixvelio.kf.app.AppManager;
import com.ixvelio.kf.bean.ChatMessage;
import com.ixvelio.kf.bean.MySettings;
import com.ixvelio.kf.bean.StateCode;
import com.ixvelio.kf.bean.Visitor;
import com.ixvelio.kf.manager.ClerkManager;
import com.ixvelio.kf.manager.CommandDispatchClient;
import com.ixvelio.kf.manager.VisitorManager;
import com.ixvelio.kf.utils.Constants;
import com.ixvelio.kf.utils.SoundHelper;
import com.ixvelio.kf.utils.VibratorHelper;

import java.util.List;

public class LocalService extends Service {
	/**
	 * Set from the moment the running notification is posted until a UI-resume broadcast arrives;
	 * it stops each poll tick from re-posting and gates message notifications. Being static, it
	 * outlives a single service instance.
	 */
	private static Boolean isbackgrounrun = false;
	/**
	 * Both notification kinds share this ID, so each notify replaces whatever is shown and one
	 * cancel removes either.
	 */
	private static final int NOTIFICATION_ID = 100001;
	private NotificationManager notificationManager = null;
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind; the service works only through starting it and
		// through broadcasts.
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		registerBoradcastReceiver();
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Starts the polling loop at once; from then on handleMessage reposts the next tick
		// itself.
		runBackHandler.sendEmptyMessage(1);
	}
	
	@Override
	public void onDestroy() {
		unregisterReceiver(actionBroadcastReceiver);
		// Drops the pending delayed tick so no check runs after the service is gone.
		runBackHandler.removeMessages(1);
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// If the system kills the process, the service is not recreated until something starts it
		// again.
		return Service.START_NOT_STICKY;
	}
	
	private BroadcastReceiver actionBroadcastReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) { 
			// A missing extra reads as 0 and does nothing unless some case equals 0.
			int broadcast_type = intent.getIntExtra("broadcast_type", 0);
			Boolean msg_sound_remind = false; 
			Boolean msg_vibrator_remind = false;
			switch (broadcast_type) {
				case StateCode.BROADCAST_CODE_UI_RESUME:
					clearNotification();
					break;
				case StateCode.BROADCAST_CODE_EXIT_APP:
					AppManager.getAppManager().AppExit(getApplicationContext());
					break;					
				case StateCode.BROADCAST_CODE_SESSION_OPEN:
					// Both reminder settings count as on when they were never stored.
					msg_sound_remind = (Boolean)MySettings.getValue(LocalService.this, "MsgSoundRemind", "Boolean", true);
					msg_vibrator_remind = (Boolean)MySettings.getValue(LocalService.this, "MsgVibratorRemind", "Boolean", true);
					if(msg_sound_remind)
						SoundHelper.playSound(context, R.raw.dialogue, 1);
					if(msg_vibrator_remind)
						VibratorHelper.vibratorPhone(context, 200);
					break;
				case StateCode.BROADCAST_CODE_MESSAGE_RECEIVED:
					ChatMessage chatmessage;
					msg_sound_remind = (Boolean)MySettings.getValue(LocalService.this, "MsgSoundRemind", "Boolean", true);
					msg_vibrator_remind = (Boolean)MySettings.getValue(LocalService.this, "MsgVibratorRemind", "Boolean", true);
					if(msg_sound_remind)
						SoundHelper.playSound(context, R.raw.message, 1);
					if(msg_vibrator_remind)
						VibratorHelper.vibratorPhone(context, 200);
					chatmessage = (ChatMessage)intent.getSerializableExtra("chatmessage");
					// Sound and vibration fire for every message, but a notification is built only
					// when the sender is a visitor the manager knows.
					Visitor visitor = VisitorManager.getVisitorManager().getVisitor(chatmessage.getSenderID());
					if(null != visitor)
						msgNotification(visitor.getName(), String.valueOf(chatmessage.getSenderID()), chatmessage.getMsgContent());
					break;
			}
		}
	};
	
	private void registerBoradcastReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Constants.ACTION_LOCAL_SERVICE);
		// Only senders holding the permission can deliver this action; with no handler given,
		// onReceive runs on the main thread.
		registerReceiver(actionBroadcastReceiver, intentFilter, Constants.PERMISSION_LOCAL_SERVICE, null);		
	}
	
	private void clearNotification() {
		// Because message notifications reuse the same ID, this cancel also removes a message
		// notification that replaced the running one.
		if(isbackgrounrun) {
			isbackgrounrun = false;
			if(null != notificationManager) {
				notificationManager.cancel(NOTIFICATION_ID);
			}
		}		
	}
	
	private void runNotification() {
		// Leaves after the first post, so one background stretch yields one running notification
		// instead of one per 1.5 s tick.
		if(isbackgrounrun) return;
		isbackgrounrun = true;
		if(null == notificationManager){
			notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		}	
		Intent intent = new Intent(this, WelcomeActivity.class);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		// Request code 0 is shared with msgNotification, but the target activities differ, so the
		// two pending intents stay separate.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new NotificationCompat.Builder(this)
		.setSmallIcon(R.drawable.icon)
		.setContentTitle(null != ClerkManager.getClerkManager().getMyClerk() ? ClerkManager.getClerkManager().getMyClerk().getNickname() : getString(R.string.notification_name))
		.setContentText(getString(R.string.notification_name) + getString(R.string.notification_running_tip))
		.setContentIntent(pendingIntent).build();
		// Together these keep the notification out of "clear all" and in the ongoing section.
		notification.flags |= Notification.FLAG_NO_CLEAR;
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notification.defaults = Notification.DEFAULT_LIGHTS;
		notificationManager.notify(NOTIFICATION_ID, notification);		
	}

	private void msgNotification(String name, String visitor_id, String msg) {
		// Messages raise a notification only while the app is in the background and logged in; in
		// front they only sound and vibrate.
		if(!isbackgrounrun) return;
		Intent intent = new Intent(this, ChatActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("visitor_id", visitor_id);
		intent.putExtras(bundle);
		// FLAG_UPDATE_CURRENT rewrites the extras of the existing pending intent, so tapping opens
		// the chat for the latest sender.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new NotificationCompat.Builder(this)
		.setSmallIcon(R.drawable.icon)
		.setContentTitle(name)
		.setContentText(msg)
		.setWhen(System.currentTimeMillis())
		.setContentIntent(pendingIntent).build();
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		// With the shared ID, a new message updating a visible notification does not alert again.
		notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
		notification.defaults = Notification.DEFAULT_LIGHTS;
		notification.ledARGB = 0xff00ff00;
		// The LED blinks green, 2000 ms on and 1000 ms off.
		notification.ledOnMS = 2000; 
		notification.ledOffMS = 1000; 		
		notificationManager.notify(NOTIFICATION_ID, notification);			
	}
	
	// Polls every 1.5 s whether the app has gone to the background
	Handler runBackHandler = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			checkBackRunState();
			// The next tick is scheduled after the check finishes, so the period is 1.5 s plus the
			// check's own time, and it runs on the thread that built the handler.
			runBackHandler.sendEmptyMessageDelayed(1, 1500);
			return false;
		}
	});	
   
    private void checkBackRunState() {
         ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
         // The app is in front while its process has foreground importance; current platforms list
         // only the caller's own tasks, so the task on top can't tell.
         boolean foreground = false;
         List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
         if (null != processes)
        	 for (ActivityManager.RunningAppProcessInfo process : processes)
        		 foreground |= process.processName.equals(getPackageName())
        				 && process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
         // A background app that is logged out gets no running notification.
         if (!foreground && CommandDispatchClient.getCommandDispatchClient().isLogined()) {
        	 runNotification();
         }        
    }
}
