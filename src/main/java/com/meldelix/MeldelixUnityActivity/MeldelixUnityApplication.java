/*
 * At application start this looks up an optional string-array resource named
 * application_oncreate_list and passes its entries to MeldelixUnityUtils.invokeConfigs, which
 * calls static methods by reflection.
 */
package com.meldelix.MeldelixUnityActivity;

import android.support.multidex.MultiDexApplication;
import android.util.Log;

public class MeldelixUnityApplication extends MultiDexApplication {
    private static final String TAG = "MeldelixUnityApplication";

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate called!");
        super.onCreate();

        // getIdentifier returns 0 when the resource does not exist, so apps without the array skip
        // the reflective calls.
        int id = getApplicationContext().getResources().getIdentifier("application_oncreate_list", "array", this.getPackageName());
        if (id != 0) {
            String[] configs = getApplicationContext().getResources().getStringArray(id);

            MeldelixUnityUtils.invokeConfigs(this, configs);
        }
    }
}
