// Stand-in for Google Play services, whose app can't be had here: what a task calls when it is
// complete.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
