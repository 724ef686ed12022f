// Stand-in for Google Play services Tasks (not the real SDK): told of a task's exception when it fails.
package com.google.android.gms.tasks;

public interface OnFailureListener {

    void onFailure(Exception e);
}
