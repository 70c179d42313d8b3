/*
 * Drives one push message through the app: a GCM broadcast, the service it starts, the
 * notification that service posts, and the tap that reaches the bid screen. The broadcast only
 * queues a service start, so the test takes that intent and builds GcmIntentService itself. The
 * notification's saved intent then starts the home screen, which forwards to BidDetailActivity
 * with the bid extras.
 */
package com.cylarel.goAdfun.bid;

import static com.cylarel.goAdfun.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.widget.TextView;

import com.cylarel.goAdfun.R;
import com.cylarel.goAdfun.TestSupport;
import com.cylarel.goAdfun.activity.AdfunActivity;
import com.cylarel.goAdfun.activity.BidDetailActivity;
import com.cylarel.goAdfun.gcm.GcmIntentService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A push message: the receiver hands it to the service, which posts a notification; tapping it
 * opens the home screen with the bid extras, and the home screen opens the bid.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Before
    public void setUp() {
        // Every test starts from the same backend data, so bid 1001 and its title exist before the
        // push arrives.
        TestSupport.freshBackend();
    }

    @Test
    public void pushNotificationOpensTheBidThroughHome() {
        Application app = RuntimeEnvironment.getApplication();
        // The stand-in device has no notification sound; in vibrate mode the service buzzes instead.
        app.getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        // The extras are the message fields. bid_id and imgurl are the ones checked again later,
        // on the intent that opens the bid.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("title", "New bid").putExtra("msg", "Smart Watch is open.")
                .putExtra("imgurl", "/img/bid/1001.png").putExtra("category", "N")
                .putExtra("bid_id", "1001").putExtra("bid_status", "I"));
        // Running the main looper delivers the broadcast. Robolectric records started services
        // instead of running them, so getNextStartedService takes the queued start from that
        // record.
        shadowOf(Looper.getMainLooper()).idle();
        Intent message = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), message.getComponent().getClassName());

        // A start command with flags 0 and startId 1 runs the service's handling of the message.
        Robolectric.buildService(GcmIntentService.class, message).create().startCommand(0, 1);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // The notification is posted asynchronously, so the test polls until exactly one
        // notification exists.
        waitFor("notification", () -> shadowOf(manager).size() == 1);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("New bid", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Smart Watch is open.", notification.extras.getString(Notification.EXTRA_TEXT));
        // A picture in the extras means the service fetched the image named by imgurl before
        // posting.
        assertNotNull(notification.extras.get(Notification.EXTRA_PICTURE));

        // getSavedIntent reads the intent wrapped in the PendingIntent without firing it, so the
        // tap can be replayed directly into the home screen.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // setup runs create, start and resume, and the home screen reads the bid extras during
        // that lifecycle and starts the bid screen.
        AdfunActivity home = Robolectric.buildActivity(AdfunActivity.class, tap).setup().get();
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(BidDetailActivity.class.getName(), open.getComponent().getClassName());
        // The relative imgurl "/img/bid/1001.png" reaches the bid screen with the image host
        // prefixed.
        assertEquals("http://www.images.example/img/bid/1001.png", open.getStringExtra("img_path"));
        BidDetailActivity bid = BidSupport.openBid(open);
        // The title comes from the opened bid, not from the push title "New bid".
        assertEquals("Smart Watch", ((TextView) bid.findViewById(R.id.bid_detail_title_text)).getText().toString());
    }
}
