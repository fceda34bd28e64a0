/*
 * Turns Firebase Cloud Messaging data messages into system notifications and registers the device
 * for a messaging token on behalf of Unity. An incoming message goes from onMessageReceived
 * through handleNotification to showPushNotification. That method parses the JSON under the data
 * key "payload", takes the title and the Android alert text, and passes them to
 * constructNotification. constructNotification creates the channel on API 26+ and builds a
 * notification that opens MeldelixUnityActivity. The static _RegisterForFCM checks Google Play
 * services, fetches the instance token and reports the token, or an error, as JSON to a Unity
 * object through UnitySendMessage.
 */
package com.meldelix.FCM;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.unity3d.player.UnityPlayer;
import com.meldelix.MeldelixUnityActivity.MeldelixUnityActivity;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MeldelixFCMService extends FirebaseMessagingService {

    /**
     * Used both to create the channel on API 26+ and to tag every builder, so the two must stay
     * equal for the notification to land in the created channel.
     */
    private static final String CHANNEL_ID = "com.zindagigames.ccs";
    private static final String TAG = "MeldelixFCM";
    /**
     * Unity GameObject name and method that receive every JSON callback from _RegisterForFCM; both
     * must match a scene object and method on the Unity side.
     */
    private static final String mUnityObject = "MeldelixUnityCallbacks";
    private static final String mUnityMethod = "HandleCallbacks";

    /**
     * Fetched again for each message that carries a payload.
     */
    private NotificationManager mNotificationManager = null;

    //for Rich Push Notifications
    public static final String BUNDLE_KEY_PAYLOAD = "payload";
    /**
     * Key of the nested object in the payload JSON whose "alert" string becomes the notification
     * body; if this object is missing, no notification is posted.
     */
    public static final String PAYLOAD_JSON_KEY_ANDROID_PAYLOAD = "android";
    public static final String PAYLOAD_JSON_KEY_ANDROID_RESPONSE_MESSAGE = "alert";
    public static final String PAYLOAD_JSON_KEY_ANDROID_RESPONSE_BADGE = "badge";
    public static final String PAYLOAD_JSON_KEY_ANDROID_RESPONSE_MESSAGE_TYPE = "et";
    public static final String PAYLOAD_JSON_KEY_ANDROID_RESPONSE_USERDATA = "ud";
    public static final String PAYLOAD_JSON_KEY_TITLE = "title";
    /**
     * Optional rich-layout keys; showPushNotification only looks them up to log whether they are
     * present.
     */
    private static final String COLLAPSED_IMG_URL = "collapsed_img_url";
    private static final String ICON_IMG_URL = "icon_img_url";
    private static final String FEATURE_IMG_URL = "feature_img_url";
    private static final String EXPANDED_IMG_URL = "expanded_img_url";
    private static final String EXPANDED_TYPE = "expanded_type";
    private static final String COLLAPSED_TYPE = "collapsed_type";
    /**
     * CUSTOM_LAYOUT_TYPE is a payload key, while CUSTOM_COLLAPSED_TYPE and CUSTOM_EXPANDED_TYPE
     * are the values constructNotification compares the layout type against to pick a custom view.
     */
    private static final String CUSTOM_LAYOUT_TYPE = "custom_layout_type";
    private static final String CUSTOM_COLLAPSED_TYPE = "custom_collapsed_type";
    private static final String CUSTOM_EXPANDED_TYPE = "custom_expanded_type";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Only messages with at least one data entry are handled; a message with an empty data map
        // posts nothing here.
        if (remoteMessage.getData().size() > 0)
            handleNotification(remoteMessage);

    }

    /**
     * A refreshed token is only logged here; Unity receives a token only through the
     * _RegisterForFCM callback.
     */
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);
    }

    /**
     * Builds a notification.
     *
     * @param remoteMessage
     */
    private void handleNotification(RemoteMessage remoteMessage) {
        // Forwards only non-empty data maps to showPushNotification.
        if (remoteMessage.getData().size() > 0) {
            showPushNotification(remoteMessage);
        }
    }


    /**
     * Posts nothing unless the data map has a "payload" entry holding valid JSON that contains an
     * "android" object. For example, {"title":"Hi","android":{"alert":"Come back"}} gives title
     * "Hi" and body "Come back".
     */
    private void showPushNotification(RemoteMessage remoteMessage) {
        Context currentContext = getApplicationContext();

        Map<String, String> bundle = remoteMessage.getData();
        JSONObject jsonObject = null;
        // All three conditions must hold to build anything; otherwise the branches below log which
        // condition failed.
        if (bundle != null && bundle.containsKey(BUNDLE_KEY_PAYLOAD) && currentContext != null) {
            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            Log.i(TAG, "PN bundle contains payload");

            // A malformed payload is only printed and leaves jsonObject null, so the rest of the
            // method is skipped without throwing.
            try {
                jsonObject = new JSONObject(bundle.get(BUNDLE_KEY_PAYLOAD));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            JSONObject androidObject = null;

            if (jsonObject != null) {
                Log.i(TAG, "Payload JSON successfully parsed");
                String title = null, message = null;
                // A missing "android" object leaves androidObject null, which later prevents
                // posting even though the title was read.
                try {
                    androidObject = jsonObject.getJSONObject(PAYLOAD_JSON_KEY_ANDROID_PAYLOAD);
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                // Without a "title" key the app's own app_name string resource is used as the
                // title.
                try {
                    title = jsonObject.getString(PAYLOAD_JSON_KEY_TITLE);
                } catch (JSONException e) {
                    title = currentContext.getResources().getText(currentContext.getResources().getIdentifier("app_name", "string", currentContext.getPackageName())).toString();
                    Log.i(TAG, "Title not found in json payload");
                }
                //Non Required Json Keys for custom PN.
                //Will not use it for all PNs.

                try {
                    // These lookups only record presence in the log; their values are not kept, so
                    // the rich-layout inputs passed on below are never taken from the payload.
                    jsonObject.getString(COLLAPSED_IMG_URL);
                } catch (JSONException e) {
                    Log.i(TAG, "collapsedImageUrl not found in json payload");
                }

                try {
                    jsonObject.getString(EXPANDED_IMG_URL);
                } catch (JSONException e) {
                    Log.i(TAG, "expandedImageUrl not found in json payload");
                }

                try {
                    jsonObject.getString(EXPANDED_TYPE);
                } catch (JSONException e) {
                    Log.i(TAG, "expandedType not found in json payload");
                }

                try {
                    jsonObject.getString(COLLAPSED_TYPE);
                } catch (JSONException e) {
                    Log.i(TAG, "collapsedType not found in json payload");
                }

                try {
                    jsonObject.getString(ICON_IMG_URL);
                } catch (JSONException e) {
                    Log.i(TAG, "iconImageUrl not found in json payload");
                }

                try {
                    jsonObject.getString(FEATURE_IMG_URL);
                } catch (JSONException e) {
                    Log.i(TAG, "featureImageUrl not found in json payload");
                }

                // The custom layout type is logged when present but, like the image URLs, not
                // passed to constructNotification.
                try {
                    String customLayoutType = jsonObject.getString(CUSTOM_LAYOUT_TYPE);
                    Log.i(TAG, customLayoutType);
                } catch (JSONException e) {
                    Log.i(TAG, "customLayoutType not found in json payload");
                }

                if (androidObject != null) {
                    Log.i(TAG, "Android part of the payload JSON successfully parsed");

                    // optString returns an empty string rather than null when "alert" is absent,
                    // so the body is never null here.
                    message = androidObject.optString(PAYLOAD_JSON_KEY_ANDROID_RESPONSE_MESSAGE);

                    // The images stay null and the layout types are passed as null, so
                    // constructNotification skips its custom-layout branches and builds the
                    // big-text style.
                    Bitmap collapsedImage = null;
                    Bitmap expandedImage = null;
                    Bitmap iconImage = null;
                    Bitmap featureImage = null;

                    Notification notification = constructNotification(title, message, collapsedImage, expandedImage, iconImage, featureImage, bundle, null, null, null);
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                    // A fixed id of 1 means each new push replaces the previous one still showing
                    // instead of stacking.
                    try {
                        notificationManager.notify(1, notification);
                    } catch (Exception e) {
                        Log.i(TAG, "Exception While creating PN");
                        e.printStackTrace();
                    }

                }
            }
        } else if (currentContext == null) {
            Log.e(TAG, "CurrentContext cannot be null inside the MeldelixFCMService");
        } else if (!bundle.containsKey(BUNDLE_KEY_PAYLOAD)) {
            Log.e(TAG, "Bundle does not contain BUNDLE_KEY_PAYLOAD");
        }
    }

    /**
     * Construct a Push Notification
     */
    public Notification constructNotification(String contentTitle, String contentText, Bitmap collapsedImage, Bitmap expandedImage, Bitmap iconImage, Bitmap featureImage, Map<String, String> bundle, String collapsedType, String expandedType, String customLayoutType) {
        //default Notification settings
        Notification notification = null;
        Context currentContext = getApplicationContext();
        // getIdentifier returns 0 when the drawable "notification_icon" is absent from the
        // package.
        int smallIcon = currentContext.getResources().getIdentifier("notification_icon", "drawable", currentContext.getPackageName());

        Intent intent = new Intent(this, MeldelixUnityActivity.class);
        // The extra carries the data map's string form, not JSON, so the activity receives e.g.
        // "{payload=...}" as text.
        intent.putExtra("gcm", bundle.toString());

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras, so tapping any shown notification opens the activity with the data of the latest
        // one built.
        PendingIntent pendingIntent = PendingIntent.getActivity(currentContext, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        RemoteViews remoteViews = null;
        RemoteViews collapsedRemoteViews = null;

        Log.v(TAG, "Start constructing Rich Notif --->");
        String notifHeading = "Cake Swap";

        //Check if all assets exist and use Custom Layout only if assets exist.
        if (customLayoutType != null) {
            if (collapsedImage == null) {
                Log.v(TAG, "Rich PN : collapsedImage is Null");
            }
            if (iconImage == null) {
                Log.v(TAG, "Rich PN : iconImage is Null");
            }
            // The collapsed layout needs both the collapsed and icon images; the feature image may
            // be null and is set as given.
            if (customLayoutType.equals(CUSTOM_COLLAPSED_TYPE) && collapsedImage != null && iconImage != null) {

                Log.v(TAG, "Rich PN : " + customLayoutType);
                // Any failure during the resource lookups or view setup is printed and logged.
                // remoteViews may stay null, in which case the default style is used.
                try {
                    int viewLayoutId;
                    int notificationContentTextId;
                    int notificationImageId;
                    int notificationIconImageId;
                    int notificationFeatureImageId;
                    int notificationContentHeadingId;

                    Log.v(TAG, " notificationLayoutId");
                    viewLayoutId = currentContext.getResources().getIdentifier("custom_collapsed_layout", "layout", currentContext.getPackageName());
                    Log.v(TAG, " notificationLayoutId : " + viewLayoutId);

                    notificationContentHeadingId = currentContext.getResources().getIdentifier("custom_collapsed_layout_heading", "id", currentContext.getPackageName());
                    Log.v(TAG, " notificationContentHeadingId : " + notificationContentHeadingId);

                    notificationContentTextId = currentContext.getResources().getIdentifier("custom_collapsed_layout_text", "id", currentContext.getPackageName());
                    Log.v(TAG, " notificationContentTextId : " + notificationContentTextId);

                    notificationImageId = currentContext.getResources().getIdentifier("custom_collapsed_layout_image", "id", currentContext.getPackageName());
                    Log.v(TAG, " notificationImageId : " + notificationImageId);

                    notificationIconImageId = currentContext.getResources().getIdentifier("custom_collapsed_layout_icon_image", "id", currentContext.getPackageName());
                    Log.v(TAG, " notificationIconImageId : " + notificationIconImageId);

                    notificationFeatureImageId = currentContext.getResources().getIdentifier("custom_collapsed_layout_feature_image", "id", currentContext.getPackageName());
                    Log.v(TAG, " notificationIconImageId : " + notificationIconImageId);

                    remoteViews = new RemoteViews(currentContext.getPackageName(), viewLayoutId);
                    remoteViews.setTextViewText(notificationContentTextId, contentText);
                    remoteViews.setTextViewText(notificationContentHeadingId, notifHeading);
                    remoteViews.setImageViewBitmap(notificationImageId, collapsedImage);
                    remoteViews.setImageViewBitmap(notificationIconImageId, iconImage);
                    remoteViews.setImageViewBitmap(notificationFeatureImageId, featureImage);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.v(TAG, " Issue In Custom Notif Construction");
                }
            } else if (customLayoutType.equals(CUSTOM_EXPANDED_TYPE) && expandedImage != null) {

                if (collapsedImage == null) {
                    collapsedImage = expandedImage;
                }
                Log.v(TAG, "Rich PN : " + customLayoutType);
                int viewLayoutId;
                int notificationContentTextId;
                int notificationImageId;
                int viewColLayoutId;
                int notificationColContentTextId;
                int notificationColImageId;

                try {

                    // Two layouts are filled here: remoteViews as the big expanded view and
                    // collapsedRemoteViews as the small event view, both showing the same text.
                    viewLayoutId = currentContext.getResources().getIdentifier("custom_expanded_layout", "layout", currentContext.getPackageName());
                    notificationContentTextId = currentContext.getResources().getIdentifier("custom_expanded_layout_text", "id", currentContext.getPackageName());
                    notificationImageId = currentContext.getResources().getIdentifier("custom_expanded_layout_image", "id", currentContext.getPackageName());
                    remoteViews = new RemoteViews(currentContext.getPackageName(), viewLayoutId);
                    remoteViews.setTextViewText(notificationContentTextId, contentText);
                    remoteViews.setImageViewBitmap(notificationImageId, expandedImage);
                    viewColLayoutId = currentContext.getResources().getIdentifier("custom_collapsed_event_layout", "layout", currentContext.getPackageName());
                    notificationColContentTextId = currentContext.getResources().getIdentifier("custom_col_layout_text", "id", currentContext.getPackageName());
                    notificationColImageId = currentContext.getResources().getIdentifier("custom_col_layout_image", "id", currentContext.getPackageName());
                    collapsedRemoteViews = new RemoteViews(currentContext.getPackageName(), viewColLayoutId);
                    collapsedRemoteViews.setTextViewText(notificationColContentTextId, contentText);
                    collapsedRemoteViews.setImageViewBitmap(notificationColImageId, collapsedImage);

                    Log.v(TAG, "Rich PN : " + " notificationColLayoutId:" + viewColLayoutId + "notificationColContentTextId : " + notificationColContentTextId + " notificationColImageId :" + notificationColImageId);

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.v(TAG, " Issue In Custom Notif Construction");
                }

            }
        }
        // Channels exist only from API 26. Creating a channel with an existing id updates its name
        // and description but not its importance, so repeating this for every notification is
        // harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.i(TAG, " Constructing Notification API Level >= 26");
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            // The channel name and description both come from the app_name string resource.
            String name = currentContext.getResources().getText(currentContext.getResources().getIdentifier("app_name", "string", currentContext.getPackageName())).toString();
            String description = name;
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);

            mChannel.setDescription(description);
            mChannel.enableVibration(true);

            notificationManager.createNotificationChannel(mChannel);

            // The same PendingIntent serves as tap target and as an action button labelled with
            // the title, and auto-cancel removes the notification once it is tapped.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(smallIcon)
                    .setContentTitle(contentTitle)
                    .setAutoCancel(true)
                    .setContentText(contentText)
                    .addAction(smallIcon, contentTitle, pendingIntent)
                    .setDefaults(Notification.DEFAULT_SOUND) //PN Sound
                    .setContentIntent(pendingIntent);
            // remoteViews is non-null only when customLayoutType was non-null, so the equals call
            // cannot meet a null type. For the expanded type the small event layout becomes the
            // collapsed view and the full layout the big view; the collapsed type uses one layout
            // for both.
            if (remoteViews != null) {
                if (customLayoutType.equals(CUSTOM_EXPANDED_TYPE)) {
                    notificationBuilder.setCustomContentView(collapsedRemoteViews);
                } else {
                    notificationBuilder.setCustomContentView(remoteViews);
                }
                notificationBuilder.setCustomBigContentView(remoteViews);
                Log.v(TAG, "API >= Oreo and Creating Rich Notif With Custom View ");
            } else {
                notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(contentText));
                Log.v(TAG, "API >= Oreo and Creating Notif With Default View ");
            }
            notification = notificationBuilder.build();
        } else {
            Log.i(TAG, " Constructing Notification API Level < 26");
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(smallIcon)
                    .setContentTitle(contentTitle)
                    .setAutoCancel(true)
                    .setContentText(contentText)
                    .addAction(smallIcon, contentTitle, pendingIntent)
                    .setDefaults(Notification.DEFAULT_SOUND) //PN Sound
                    .setContentIntent(pendingIntent);
            if (remoteViews != null) {
                if (customLayoutType.equals(CUSTOM_EXPANDED_TYPE)) {
                    notificationBuilder.setCustomContentView(collapsedRemoteViews);
                } else {
                    notificationBuilder.setCustomContentView(remoteViews);
                }
                notificationBuilder.setCustomBigContentView(remoteViews);
                Log.v(TAG, "API >= Oreo and Creating Rich Notif With Custom View ");
            } else {
                notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(contentText));
                Log.v(TAG, "API >= Oreo and Creating Notif With Default View ");
            }

            notification = notificationBuilder.build();
        }
        Log.v(TAG, "Notification is created");
        return notification;
    }


    /**
     * Called from Unity with an activity and a callback key, and reports back asynchronously. On
     * success Unity gets {"callbackKey":key,"response":{"deviceToken":token}}; a failed token
     * request keeps the same shape with the token left empty. Without Play services it gets
     * {"callbackKey":key,"responseError":message} instead. The senderId parameter is only handed
     * to the AsyncTask as an argument, which its body does not read.
     */
    public static void _RegisterForFCM(final Activity activity, final String senderId, final String callbackKey) {

        // Switches to the UI thread first, since the AsyncTask below is created and started inside
        // this runnable.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    if (checkPlayServices(activity)) {
                        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                            @Override
                            public void onComplete(final Task<InstanceIdResult> task) {

                                // Reading the already finished task happens in doInBackground.
                                // onPostExecute then runs on the thread that started the task,
                                // which serializes the map and calls into Unity.
                                AsyncTask<Object, Object, Object> getTokenTask = new AsyncTask<Object, Object, Object>() {
                                    @Override
                                    protected Map<String, Object> doInBackground(Object... params) {
                                        Map<String, Object> responseDictionary = new HashMap<>();
                                        responseDictionary.put("callbackKey", callbackKey);

                                        String registrationId = "";

                                        // task on registering with FCM finished.  Return whether registering with FCM succeeded or failed
                                        if (!task.isSuccessful()) {
                                            Log.d(TAG, "******FirebaseInstanceId.getToken failed: ", task.getException());
                                        } else {
                                            registrationId = task.getResult().getToken();
                                        }
                                        Log.d(TAG, "******registrationId from FirebaseInstanceId.getToken is: " + registrationId);

                                        Map<String, String> response = new HashMap<>();
                                        response.put("deviceToken", registrationId);
                                        responseDictionary.put("response", response);
                                        return responseDictionary;
                                    }

                                    @Override
                                    protected void onPostExecute(Object object) {
                                        // The TypeToken makes Gson serialize the result as a
                                        // string-to-object map, nesting the inner token map as a
                                        // JSON object.
                                        Type type = new TypeToken<HashMap<String, Object>>() {
                                        }.getType();
                                        String responseDictionaryJson = new Gson().toJson(object, type);

                                        Log.d(TAG, "******sending back the registrationId after registering with FCM: " + responseDictionaryJson);
                                        UnityPlayer.UnitySendMessage(mUnityObject, mUnityMethod, responseDictionaryJson);
                                    }
                                };
                                getTokenTask.execute(activity, senderId, callbackKey);
                            }
                        });
                    } else {
                        Log.d(TAG, "You cannot register for FCM since the device is not supported");
                        Map<String, Object> responseDictionary = new HashMap<>();
                        responseDictionary.put("callbackKey", callbackKey);
                        responseDictionary.put("responseError", "You cannot register for FCM since the device is not supported");
                        Type type = new TypeToken<HashMap<String, Object>>() {
                        }.getType();
                        String responseDictionaryJson = new Gson().toJson(responseDictionary, type);

                        Log.d(TAG, "******sending back the registrationId after registering with FCM: " + responseDictionaryJson);
                        UnityPlayer.UnitySendMessage(mUnityObject, mUnityMethod, responseDictionaryJson);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "_RegisterForFCM:: " + e.getMessage());
                }
            }
        });
    }


    /**
     * Returns true only when Play services report SUCCESS. Any other result returns false, and a
     * user-resolvable result is logged but no resolution dialog is shown.
     */
    private static boolean checkPlayServices(Activity activity) {

        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(activity);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                Log.i(TAG, "UserResolvableError in Google Playservices: " + result);

            } else {
                Log.i(TAG, "This device is not supported.");
            }
            return false;
        }
        return true;
    }

    /**
     * Logs each data key and value of a message, one line per entry.
     */
    private void printRemoteMessage(RemoteMessage remoteMessage) {
        Log.d(TAG, "RemoteMessage contents");
        for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            Log.d(TAG, "key, " + key + " value " + value);
        }
    }
}
