/*
 * Checks the push-notification service under Robolectric. Pushes wrap a data map in a
 * RemoteMessage and read back what the shadowed NotificationManager holds under id 1. Rich
 * notifications call constructNotification directly and compare its content views with layout
 * resources. Registration runs _RegisterForFCM on a launched activity and parses the JSON it sends
 * Unity out of the "Unity" log. A new token is checked through the service's own log tag.
 */
package com.meldelix.FCM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.meldelix.MeldelixUnityActivity.MeldelixUnityActivity;

import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MeldelixFCMServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private MeldelixFCMService service;
    private NotificationManager notificationManager;

    @Before
    public void setUp() {
        // setupService creates the service and runs its onCreate before any message is delivered
        // to it.
        service = Robolectric.setupService(MeldelixFCMService.class);
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void push(Map<String, String> data) {
        service.onMessageReceived(new RemoteMessage(data));
    }

    /**
     * Looks a resource up by name in the app's package; getIdentifier gives 0 when there is none.
     */
    private int resource(String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    @Test
    public void pushPostsTheNotification() {
        // The alert under "android" is expected as both the plain text and the big-text style, and
        // the title as given.
        push(Collections.singletonMap("payload", "{\"title\":\"Daily reward\",\"android\":{\"alert\":\"Your gems are waiting\"}}"));

        Notification notification = shadowOf(notificationManager).getNotification(1);
        assertEquals("com.zindagigames.ccs", notification.getChannelId());
        assertEquals("Daily reward", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your gems are waiting", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Your gems are waiting", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(resource("notification_icon", "drawable"), notification.getSmallIcon().getResId());
        // getSavedIntent gives the Intent the PendingIntent wraps: a tap should open the game's
        // activity with a "gcm" extra.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MeldelixUnityActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.hasExtra("gcm"));
    }

    @Test
    public void pushWithoutTitleIsTitledWithTheAppName() {
        push(Collections.singletonMap("payload", "{\"android\":{\"alert\":\"Hi\"}}"));

        Notification notification = shadowOf(notificationManager).getNotification(1);
        // With no "title" in the payload, the app_name string is expected in its place.
        assertEquals(context.getString(resource("app_name", "string")), notification.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void pushWithoutAPayloadOrAndroidPartPostsNothing() {
        // Three pushes that must each post nothing: one with no "payload" key, one whose payload
        // is not JSON, and one whose JSON has no "android" object.
        push(Collections.singletonMap("other", "{\"android\":{\"alert\":\"Hi\"}}"));
        push(Collections.singletonMap("payload", "not json"));
        push(Collections.singletonMap("payload", "{\"title\":\"Hi\"}"));

        assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());
    }

    @Test
    public void richNotificationsUseTheCustomLayouts() {
        Bitmap image = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        Map<String, String> data = Collections.singletonMap("payload", "{}");

        // The collapsed type is expected to use the collapsed layout for both the normal and the
        // big view. The expanded type in the next call pairs the collapsed event layout with the
        // expanded one.
        Notification collapsed = service.constructNotification("Hi", "Text", image, null, image, null, data, null, null, "custom_collapsed_type");
        assertEquals(resource("custom_collapsed_layout", "layout"), collapsed.contentView.getLayoutId());
        assertEquals(resource("custom_collapsed_layout", "layout"), collapsed.bigContentView.getLayoutId());

        Notification expanded = service.constructNotification("Hi", "Text", null, image, null, null, data, null, null, "custom_expanded_type");
        assertEquals(resource("custom_collapsed_event_layout", "layout"), expanded.contentView.getLayoutId());
        assertEquals(resource("custom_expanded_layout", "layout"), expanded.bigContentView.getLayoutId());
    }

    private JSONObject registerForFCM() throws Exception {
        // Runs AsyncTask work inline on the calling thread, so after the call only posts to the
        // main looper remain for idle to deliver.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Activity activity = Robolectric.setupActivity(MeldelixUnityActivity.class);
        MeldelixFCMService._RegisterForFCM(activity, "1234", "fcm-key");
        shadowOf(Looper.getMainLooper()).idle();

        String prefix = "MeldelixUnityCallbacks.HandleCallbacks: ";
        // findFirst().get() throws if no message to the callbacks object was logged, which fails
        // the test; the text after the prefix is the JSON payload.
        String message = ShadowLog.getLogsForTag("Unity").stream().filter(log -> log.msg.startsWith(prefix)).findFirst().get().msg;
        JSONObject result = new JSONObject(message.substring(prefix.length()));
        // The last argument given to _RegisterForFCM comes back as callbackKey.
        assertEquals("fcm-key", result.getString("callbackKey"));
        return result;
    }

    @Test
    public void registerForFCMReportsTheToken() throws Exception {
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        // Registering a package under the Play services name lets registration get a token,
        // reported under response.deviceToken.
        shadowOf(context.getPackageManager()).installPackage(playServices);

        assertTrue(registerForFCM().getJSONObject("response").getString("deviceToken").length() > 0);
    }

    @Test
    public void registerForFCMWithoutPlayServicesReportsAnError() throws Exception {
        // Without that package the result carries responseError; getString throws if the key is
        // absent, so the test fails then too.
        assertNotNull(registerForFCM().getString("responseError"));
    }

    @Test
    public void newTokenIsLogged() {
        service.onNewToken("token-1");

        // get(0): the refresh is expected as the first line under the service's log tag.
        assertEquals("Refreshed token: token-1", ShadowLog.getLogsForTag("MeldelixFCM").get(0).msg);
    }
}
