// Stand-in for Google Play services Tasks (not the real SDK): told of a task's result when it succeeds.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {

    void onSuccess(TResult result);
}
