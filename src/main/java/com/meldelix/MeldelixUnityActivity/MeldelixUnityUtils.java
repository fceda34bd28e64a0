/*
 * Holds reflection and device helpers: a class-existence probe, a manufacturer check, and a runner
 * that turns colon-separated config strings into static method calls. invokeConfigs handles each
 * entry on its own, so a failing entry is logged and the loop moves on to the next.
 */
package com.meldelix.MeldelixUnityActivity;

import android.os.Build;
import android.util.Log;

import java.lang.reflect.Method;

public class MeldelixUnityUtils
{
    // Checks for existence of a class
    static public boolean isClass(Object context, String className)
    {
        boolean found;

        try {
            // Passing false for initialization only checks that the class can be loaded, without
            // running its static initializers.
            Class.forName(className, false, context.getClass().getClassLoader());
            found = true;

        } catch (ClassNotFoundException e) {

            found = false;
        }

        return found;
    }

    // Checks for kindle build
    public static boolean isKindle()
    {
        // The comparison is exact and case-sensitive, so any other spelling of the manufacturer
        // returns false.
        return Build.MANUFACTURER.equals("Amazon");
    }

    // Processes config settings for static method invocations using the form:
    // static_class_name:static_method_name:static_method_argument_type_class_name
    // static_class_name:static_method_name
    // note: static_method_argument is of type Object!

    public static void invokeConfigs(Object client, String[] configs) {
        for (String entryString : configs) {
            // For example "a.B:init:android.content.Context" splits into three parts; an entry
            // with no colon has length 1 and is skipped silently.
            String[] entry = entryString.split(":");

            try {
                if (entry.length > 1)
                {
                    Class<?> curClass = Class.forName(entry[0], true, client.getClass().getClassLoader());
                    Method method = null;
                    if (entry.length > 2)
                    {
                        Class<?> argType = Class.forName(entry[2], false, client.getClass().getClassLoader());
                        method = curClass.getDeclaredMethod(entry[1], argType);
                        // The client is passed only when its runtime class is the parameter type
                        // or a subtype of it; otherwise the method is found but not called.
                        if (argType.isAssignableFrom(client.getClass())) {
                            method.invoke(null, client);
                        }
                        else
                        {
                            Log.e(client.getClass().getName(), "param " + argType.getName() + " isn't assignable from " + client.getClass().getName());
                        }
                    }
                    else
                    {
                        method = curClass.getDeclaredMethod(entry[1]);
                        method.invoke(null);
                    }

                    // This debug line runs even when the one-argument call was skipped.
                    Log.d(client.getClass().getName(), curClass.getName() + ":" + method.getName());
                }
            }
            catch (Exception e) {
                // A missing class or method, or an exception thrown by the target (wrapped by
                // invoke), stops only the current entry.
                Log.e(client.getClass().getName(), e.toString());
                e.printStackTrace();
            }
        }
    }
}
