/*
 * A singleton that posts two kinds of notification: one cloud-phone unread-count notification,
 * replaced in place under a fixed id, and local push notifications. mNotificationManager is set
 * only in createNotificationChannel, and only on Android O and later. Until it is set, both show
 * methods log an error and return without posting. currentMessageNum adds the two counters, and
 * the clear methods reset them and cancel notifications.
 */
package com.belvonor.cloudphone.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.belvonor.cloudphone.PhoneApp;
import com.belvonor.cloudphone.R;
import com.belvonor.cloudphone.ui.phone.PhoneActivity;
import com.blankj.utilcode.util.LogUtils;

import java.util.ArrayList;

public class MyNotificationUtils {
	private final static String TAG = MyNotificationUtils.class.getName();

	/**
	 * Fixed id, so each cloud notification replaces the one before it, and at most one
	 * unread-count notification shows at a time.
	 */
	private static int CLOUD_NOTIFY_ID = 1;

	private static String CLOUD_PHONE_CHANNEL_NAME = "CloudPhoneMessage";
	private static String LOCAL_PHONE_CHANNEL_NAME = "CloudPhoneNotify";

	/**
	 * Created lazily by getInstance; there is no public constructor call elsewhere in this class.
	 */
	public static MyNotificationUtils mInstance;

	/**
	 * Used as the notify id for local notifications, so local notifications posted while it holds
	 * the same value replace each other; clearLocalNotification resets it to 0.
	 */
	public volatile int notificationNum = 0;
	/**
	 * Holds the count from the last showCloudMsgNotification call, and clearCloudNotification sets
	 * it back to 0.
	 */
	public volatile int cloudMsgNum = 0;

	private NotificationManager mNotificationManager;

	public String mCloudChannelId = "cloud_phone_channel";
	public String mLocalChannelId = "local_phone_channel";

	/**
	 *  获取单例
	 */
	public static MyNotificationUtils getInstance() {
		// The second null check inside the lock stops two threads that both saw null from each
		// creating an instance.
		if (mInstance == null) {
			synchronized (MyNotificationUtils.class) {
				if (mInstance == null) {
					mInstance = new MyNotificationUtils();
				}
			}
		}
		return mInstance;
	}

	/**
	 *
	 * @param ctx  The context to use
	 */
	public void createNotificationChannel(final Context ctx) {

		//8.0以上需要创建通知渠道
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			//云手机来送消息通知渠道
			NotificationChannel cloudChannel = new NotificationChannel(mCloudChannelId, CLOUD_PHONE_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
			// The cloud channel shows during Do Not Disturb, shows fully on the lock screen, shows
			// a badge and plays no sound.
			cloudChannel.setBypassDnd(true);
			cloudChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			cloudChannel.setShowBadge(true);
			cloudChannel.setSound(null, null);

			//客户端发送通知
			NotificationChannel localChannel = new NotificationChannel(
					mLocalChannelId, LOCAL_PHONE_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);

			//通知渠道的获取必须使用 Android O 提供的 api
			mNotificationManager = ctx.getSystemService(NotificationManager.class);
			// Both channels are registered in one call. Calling this again does no harm, because
			// re-creating an existing channel id only updates its name.
			ArrayList<NotificationChannel> channels = new ArrayList<>();
			channels.add(cloudChannel);
			channels.add(localChannel);
			mNotificationManager.createNotificationChannels(channels);
		}

	}

	/**
	 * 在通知栏显示来自云手机的消息
	 */
	public void showCloudMsgNotification(int msgNum) {
		// The count is stored before the null check, so currentMessageNum includes it even when
		// nothing gets posted.
		this.cloudMsgNum = msgNum;

		if (mNotificationManager == null) {
			LogUtils.eTag(TAG, Log.getStackTraceString(new Throwable("showCloudNotification：创建通知失败。")));
			return;
		}

		LogUtils.iTag(TAG, "显示云手机未读消息通知，云手机未读消息数量 == " + cloudMsgNum);
		Context context=PhoneApp.getAppContext();
		Intent intent = new Intent(context, PhoneActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
		Notification notification=null;
		// The title embeds the count; for example, msgNum 3 puts "3" into the title text. Tapping
		// opens PhoneActivity in a new task, and the notification then dismisses itself.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notification = new Notification.Builder(context, mCloudChannelId)
					.setChannelId(mCloudChannelId)
					.setContentTitle("云手机有"+cloudMsgNum+"条未读消息")
					.setSmallIcon(R.mipmap.ic_launcher)
					.setSound(null)
					.setBadgeIconType(Notification.BADGE_ICON_NONE)
					.setContentIntent(pendingIntent)
					.setAutoCancel(true)
					.setLargeIcon(BitmapFactory.decodeResource(
							context.getResources(), R.mipmap.ic_launcher)).build();
		} else {

			notification = new NotificationCompat.Builder(context, mCloudChannelId)
					.setContentTitle("云手机有"+cloudMsgNum+"条未读消息")
					.setSmallIcon(R.mipmap.ic_launcher)
					.setBadgeIconType(Notification.BADGE_ICON_NONE)
					.setAutoCancel(true)
					.setContentIntent(pendingIntent)
					.setLargeIcon(BitmapFactory.decodeResource(
							context.getResources(), R.mipmap.ic_launcher))
					.setChannelId(mCloudChannelId)
					.build();
		}

		mNotificationManager.notify(CLOUD_NOTIFY_ID, notification);

	}
	/**
	 * 发送本地通知
	 *
	 * @param activity 快捷跳转包名类名
	 * @param title   通知栏标题
	 * @param content 通知栏内容
	 */



	public void showLocalNotification(Context context, String title, String content, Intent activity) {

		if (mNotificationManager == null) {
			LogUtils.eTag(TAG, Log.getStackTraceString(new Throwable("showLocalNotification：创建通知失败。")));
			return;
		}

		LogUtils.iTag(TAG, "客户端接受到消息推送，title == " + title);

		// The extra is added only to a non-null intent, and marks launches that come from tapping
		// a notification.
		if (activity != null) {
			activity.putExtra("is_click_notification", true);
		}

		PendingIntent contentIntent = PendingIntent.getActivity(PhoneApp.getAppContext(),
				0, activity, 0);

		Notification notification = null;
		// On O and later, BigTextStyle lets long content expand, and the local channel's
		// IMPORTANCE_HIGH governs the alert level; the pre-O branch shows content as a single
		// line.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

			notification = new Notification.Builder(context, mLocalChannelId)
					.setChannelId(mLocalChannelId)
					.setContentTitle(title)
					.setStyle(new Notification.BigTextStyle().bigText(content))
					.setPriority(Notification.PRIORITY_HIGH)
					.setSmallIcon(R.mipmap.ic_launcher)
					.setContentIntent(contentIntent)
					.setAutoCancel(true)
					.setLargeIcon(BitmapFactory.decodeResource(
							context.getResources(), R.mipmap.ic_launcher)).build();
		} else {
			notification = new NotificationCompat.Builder(context, mLocalChannelId)
					.setContentTitle(title)
					.setContentText(content)
					.setSmallIcon(R.mipmap.ic_launcher)
					.setAutoCancel(true)
					.setContentIntent(contentIntent)
					.setLargeIcon(BitmapFactory.decodeResource(
							context.getResources(), R.mipmap.ic_launcher))
					.setChannelId(mLocalChannelId)
					.build();
		}
		// With notificationNum as the id, for example 0, each new local notification replaces the
		// previous one with that same id.
		mNotificationManager.notify(notificationNum, notification);
	}

	/**
	 * 清除云手机未读消息的通知
	 */
	public void clearCloudNotification() {
		LogUtils.iTag(TAG,  "清除云手机未读消息通知。");
		// The count is reset even when no manager exists yet.
		cloudMsgNum=0;
		if (mNotificationManager != null) {
			mNotificationManager.cancel(CLOUD_NOTIFY_ID);
		}
	}
	/**
	 * 清除推送消息的通知
	 */
	public void clearLocalNotification() {
		notificationNum=0;
		if (mNotificationManager != null) {
			LogUtils.iTag(TAG, "清除所有通知。");
			// cancelAll also removes the cloud unread-count notification, but it leaves
			// cloudMsgNum unchanged.
			mNotificationManager.cancelAll();
		}
	}
	public int currentMessageNum(){
		// The total combines the stored cloud count and notificationNum; for example, 3 plus 2
		// gives 5.
		return cloudMsgNum+notificationNum;
	}
}
