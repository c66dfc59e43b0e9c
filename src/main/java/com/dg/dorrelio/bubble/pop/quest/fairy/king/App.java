/*
 * Starts the attribution manager from the application's onCreate, after the platform's own setup.
 */
package com.dg.dorrelio.bubble.pop.quest.fairy.king;

import android.app.Application;

import com.dorrelio.admanager.attribution.AttributionManager;

public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AttributionManager.onApplicationCreate(this);
    }
}
