/*
 * Walks the whole bridge once, in the order a game would call it, and prints what reaches Unity.
 * It covers the billing calls against the in-memory store, registration once Play services is
 * installed, and a push that posts a notification. Nothing is asserted; the output is for reading.
 */
package com.meldelix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductType;
import com.google.firebase.messaging.RemoteMessage;
import com.meldelix.FCM.MeldelixFCMService;
import com.meldelix.MeldelixUnityActivity.MeldelixUnityActivity;
import com.meldelix.payments.AmazonBillingService;
import com.unity3d.player.UnityPlayer;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Does Unity's part, as the game's C# would, and prints what Unity receives. Run it with
 * mvn -B test -Dtest=MeldelixExample (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class MeldelixExample {
    /**
     * How many "Unity" log lines have been printed so far, so that each show prints only the new
     * ones.
     */
    private int printed = 0;

    /** Delivers what waits for the main thread, then prints the messages Unity got since the last call. */
    private void show(String step) {
        // The store answers through posts to the main thread, so these must run before the log is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + step);
        ShadowLog.getLogsForTag("Unity").stream().skip(printed)
                .forEach(log -> System.out.println("   " + log.msg));
        printed = ShadowLog.getLogsForTag("Unity").size();
    }

    @Test
    public void run() {
        Activity activity = Robolectric.setupActivity(MeldelixUnityActivity.class);
        System.out.println("== launched " + activity.getClass().getName() + ", UnityPlayer.currentActivity is it: " + (UnityPlayer.currentActivity == activity));

        // The store's side fills its catalogue.
        PurchasingService.addProduct(new Product("gems_100", ProductType.CONSUMABLE, "100 Gems", "A pile of gems", "$0.99", "https://example.com/gems.png"));
        PurchasingService.addProduct(new Product("no_ads", ProductType.ENTITLED, "No Ads", "Removes ads", "$2.99", "https://example.com/no_ads.png"));

        // "IAPManager" is the game object that every billing callback is addressed to.
        AmazonBillingService billing = new AmazonBillingService("IAPManager");
        billing.bindService();
        show("bindService");
        // "unknown" is not in the catalogue, so the store lists it as unavailable and only two
        // products come back.
        billing.getItemSkus("[\"gems_100\",\"no_ads\",\"unknown\"]");
        show("getItemSkus");
        // setPaid is never called here, so the store answers FAILED and Unity gets an error.
        billing.purchase("{\"product_id\":\"gems_100\"}");
        show("purchase (unpaid)");
        // No purchase was paid, so the store holds no receipts to restore.
        billing.getPurchases("{\"reset\":true}");
        show("getPurchases (no receipts)");
        // notifyFulfillment with an unknown receipt id finds nothing to remove.
        billing.consume("{\"receipt_id\":\"none\",\"fulfillment_result\":\"FULFILLED\"}");
        show("consume");

        // Google's side: Play services installed on the device.
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(activity.getPackageManager()).installPackage(playServices);
        // AsyncTask work runs inline, so show only has main-thread posts left to deliver.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MeldelixFCMService._RegisterForFCM(activity, "1234", "fcm-key");
        show("_RegisterForFCM");

        MeldelixFCMService service = Robolectric.setupService(MeldelixFCMService.class);
        service.onMessageReceived(new RemoteMessage(Collections.singletonMap("payload",
                "{\"title\":\"Daily reward\",\"android\":{\"alert\":\"Your gems are waiting\"}}")));
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 1 is also where the push test finds the posted notification.
        Notification notification = shadowOf(manager).getNotification(1);
        System.out.println("== push posted notification 1: title=" + notification.extras.getString(Notification.EXTRA_TITLE)
                + ", text=" + notification.extras.getString(Notification.EXTRA_TEXT) + ", channel=" + notification.getChannelId());
    }
}
