/*
 * Checks the activity utilities under Robolectric. The application start runs the entries of
 * application_oncreate_list, which record into the static calls list through the small static
 * methods here. invokeConfigs is also fed bad entries directly. isClass, isKindle and the
 * activity's place as UnityPlayer.currentActivity are each checked on their own.
 */
package com.meldelix.MeldelixUnityActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MeldelixUnityActivityTest {
    // What the entries of application_oncreate_list (src/test/res) called.
    static final List<Object> calls = new ArrayList<>();
    /**
     * Set only by NotInitialized's static initializer, so it stays false unless that class gets
     * initialized.
     */
    static boolean initialized = false;

    static void noArgument() {
        calls.add("noArgument");
    }

    static void withApplication(Application application) {
        calls.add(application);
    }

    static void withActivity(Activity activity) {
        calls.add(activity);
    }

    static void throwing() {
        throw new IllegalStateException();
    }

    static class NotInitialized {
        static {
            initialized = true;
        }
    }

    /**
     * calls is static, and each test's application start fills it again, so it is emptied after
     * every test.
     */
    @After
    public void clearCalls() {
        calls.clear();
    }

    @Test
    public void applicationStartInvokesConfiguredCalls() {
        // The entries ran in list order, and the entry that takes an Application got the
        // application itself.
        assertEquals(Arrays.asList("noArgument", RuntimeEnvironment.getApplication()), calls);
    }

    @Test
    public void badEntriesAreLoggedAndTheRestStillRun() {
        // Drops what the application start recorded, so only this call's effects remain.
        calls.clear();
        String test = MeldelixUnityActivityTest.class.getName();
        MeldelixUnityUtils.invokeConfigs(RuntimeEnvironment.getApplication(), new String[] {
                test + ":withActivity:android.app.Activity",
                "no colon",
                "com.meldelix.Missing:noArgument",
                test + ":missingMethod",
                test + ":throwing",
                test + ":noArgument"});

        // Of the six entries only the last reaches calls. The wrong parameter type, the entry
        // without a colon, the unknown class, the unknown method and the throwing method add
        // nothing.
        assertEquals(Arrays.asList("noArgument"), calls);
        // Android's Log rejects a null message, so each error must carry one.
        long errors = ShadowLog.getLogs().stream()
                .filter(log -> log.type == Log.ERROR && log.msg != null).count();
        assertEquals(4, errors);
    }

    @Test
    public void isClassFindsClassesWithoutInitializingThem() {
        Object context = RuntimeEnvironment.getApplication();
        assertTrue(MeldelixUnityUtils.isClass(context, NotInitialized.class.getName()));
        // Loading NotInitialized by name must not run its static block.
        assertFalse(initialized);
        assertFalse(MeldelixUnityUtils.isClass(context, "com.meldelix.Missing"));
    }

    @Test
    public void isKindleOnlyForAmazon() {
        ShadowBuild.setManufacturer("Amazon");
        assertTrue(MeldelixUnityUtils.isKindle());
        ShadowBuild.setManufacturer("Google");
        assertFalse(MeldelixUnityUtils.isKindle());
    }

    @Test
    public void activityIsTheUnityPlayerActivity() {
        MeldelixUnityActivity activity = Robolectric.setupActivity(MeldelixUnityActivity.class);
        assertSame(activity, UnityPlayer.currentActivity);
    }
}
