/*
 * A callback point that is handed the Activity that has just resumed.
 */
package com.dorrelio.admanager.worker;

import android.app.Activity;

public class Worker {
    public void onActivityResume(Activity activity) {
    }
}
