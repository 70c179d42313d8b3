package com.cylarel.goAdfun.gcm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;

import com.cylarel.goAdfun.R;
import com.cylarel.goAdfun.activity.AdfunActivity;
import com.cylarel.goAdfun.util.LogUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * When the work is finished, it calls {@code completeWakefulIntent()} to
 * release the wake lock.
 */
public class GcmIntentService extends IntentService {
	/**
	 * Both notify paths use this id, so each new notification replaces the previous one.
	 */
	public static final int NOTIFICATION_ID = 1;
	private NotificationManager mNotificationManager;
	NotificationCompat.Builder builder;

	// 노티 핸들러
	Handler mNotiHandler = null;

	private Bitmap mBitmap;

	public GcmIntentService() {
		super("com.cylarel.goAdfun.GCM.GCMIntentService");

		// Created on the thread that constructs the service, so setNotifi runs there and not on
		// the worker thread of onHandleIntent.
		mNotiHandler = new Handler();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();

		final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);
		

		// Empty extras post nothing, but the wake lock is still released below.
		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			/*
			 * Filter messages based on message type; any other message types
			 * are ignored.
			 */
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
					.equals(messageType)) {
				sendNotification("Send error: " + extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
					.equals(messageType)) {
				sendNotification("Deleted messages on server: "
						+ extras.toString());
				// If it's a regular GCM message, do some work.
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {

				final String title = intent.getExtras().getString("title");
				final String msg = intent.getExtras().getString("msg");

				// image url
				String imgUrl = "";
				if (intent.hasExtra("imgurl")) {
					// The imgurl extra is a path appended to a fixed host.
					imgUrl = "http://www.images.example" + intent.getExtras().getString("imgurl");

					try {
						// get() loads synchronously. This is allowed here because onHandleIntent
						// runs off the main thread.
						mBitmap = Picasso.with(getApplicationContext()).load(imgUrl).get();
					} catch (IOException e1) {
						e1.printStackTrace();
					}

				} else {
					mBitmap = null;
				}

				final String category;
				if (intent.hasExtra("category")) {
					category =  intent.getExtras().getString("category");
				} else {
					// "N" stands for no category given.
					category = "N";  // 미 제시
				}
				final String bidId;
				final String bidStatus;
				// bid_status is read only when bid_id is present. Without bid_id both are empty
				// strings.
				if (intent.hasExtra("bid_id")) {
					bidId =  intent.getExtras().getString("bid_id");
					bidStatus = intent.getExtras().getString("bid_status");
				} else {
					bidId = "";
					bidStatus = "";
				}

				// Final copies are needed so the anonymous Runnable can capture them; the bitmap is
				// copied now because the next message overwrites mBitmap before the post may run.
				final String imgUrlFinal = imgUrl;
				final Bitmap bitmap = mBitmap;

				// Notification 생성
				mNotiHandler.post(new Runnable() {
					@Override
					public void run() {
						// Notification 설정
						setNotifi(title, msg, true, bitmap, category, bidId, bidStatus,imgUrlFinal);
					}
				});
				
				LogUtil.i("Received: " + extras.toString());
			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	// Put the message into a notification and post it.
	private void sendNotification(String msg) {
		// Used for send-error and deleted-message types. A tap opens AdfunActivity with no extras.
		mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, AdfunActivity.class), 0);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this).setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle("GCM Notification").setContentText(msg);
		mBuilder.setContentIntent(contentIntent);

		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());

	}

	// BigPictureStyle
	private void setNotifi(String content_title, String content_text,
			boolean playSound, Bitmap bitmap, final String category, String bidId, String bidStatus,
			String imgUrl) {

		mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent intent = new Intent(getApplicationContext(), AdfunActivity.class);
		// Reuses a running AdfunActivity instead of stacking a new one.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// option data value 세팅.
		intent.putExtra("bid_id", bidId);
		intent.putExtra("bid_type", bidStatus);
		intent.putExtra("category", category);
		intent.putExtra("img_path", imgUrl);
		// Request code 0 with FLAG_UPDATE_CURRENT means each post overwrites the extras of the
		// earlier pending intent.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);

		/**
		 * Notification Bar Setting.
		 */
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_launcher).setContentTitle(content_title)
				.setContentText(content_text).setAutoCancel(true);
		

		/**
		 * BigPicture 설정.
		 */
		// bitmap 이 null 일경우 Big Picture 사용 안한다.
		if (bitmap != null) {
			// Only a loaded bitmap switches to the big picture layout. Otherwise the notification
			// stays plain.
			NotificationCompat.BigPictureStyle notiStyle = new NotificationCompat.BigPictureStyle();
			notiStyle.bigPicture(bitmap);
			notiStyle.setBigContentTitle(content_title); // Title.
			notiStyle.setSummaryText(content_text); // SubTitle.
			notificationBuilder.setStyle(notiStyle);
		}

		notificationBuilder.setContentIntent(pendingIntent);
		mNotificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());

		/**
		 * Sound Play.
		 */
		// 사운드 플레이
  if (playSound){
   LogUtil.d("sound : " + playSound);
   AudioManager audioManager = (AudioManager)getSystemService(GcmIntentService.this.AUDIO_SERVICE);
   // The default notification sound plays only in normal mode. Vibrate mode gives a 500 ms buzz,
   // and silent mode does nothing.
   switch (audioManager.getRingerMode()){
    case AudioManager.RINGER_MODE_NORMAL:
     Uri notification = RingtoneManager.getActualDefaultRingtoneUri(this,
       RingtoneManager.TYPE_NOTIFICATION);
     Ringtone ringtone = RingtoneManager
       .getRingtone(getApplicationContext(), notification);
     ringtone.play();
     break;
    case AudioManager.RINGER_MODE_SILENT:
     break;
    case AudioManager.RINGER_MODE_VIBRATE:
     Vibrator vibrator = (Vibrator)getSystemService(GcmIntentService.this.VIBRATOR_SERVICE);
     vibrator.vibrate(500);// 0.5 초
     break;
   }
  }
	}

	/**
	 * Returns null on any IOException. The connection is always closed in finally.
	 */
	public Bitmap getBitmapFromURL(String strURL) {
		HttpURLConnection connection = null;
		try {
			URL url = new URL(strURL);
			connection = (HttpURLConnection) url.openConnection();
			connection.setDoInput(true);
			connection.connect();
			InputStream input = connection.getInputStream();
			return BitmapFactory.decodeStream(input);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

}
