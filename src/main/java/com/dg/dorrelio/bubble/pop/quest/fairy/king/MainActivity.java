/*
 * Tells the attribution manager each time this activity resumes, after the base Activity's resume.
 */
package com.dg.dorrelio.bubble.pop.quest.fairy.king;

import android.app.Activity;

import com.dorrelio.admanager.attribution.AttributionManager;

public class MainActivity extends Activity {
    @Override
    protected void onResume() {
        super.onResume();
        AttributionManager.getInstance().onActivityResume(this);
    }
}
