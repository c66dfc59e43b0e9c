/*
 * Robolectric tests that launch the app from its manifest, then drive consent and reporting
 * through ProviderManager and AttributionManager. They judge the result from ShadowLog lines and
 * from AppsFlyer's key and tracking state. Tenjin is seen only through the lines TenjinSDK logs
 * under its tag. The singletons and AppsFlyer state are static, so every test depends on
 * forgetSingletons having run after the one before.
 */
package com.dg.dorrelio.bubble.pop.quest.fairy.king;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerProperties;
import com.dorrelio.admanager.attribution.AttributionManager;
import com.dorrelio.admanager.provider.ProviderManager;
import com.michaelflisar.gdprdialog.GDPRDefinitions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app as Robolectric starts it from the manifest, and the calls the game makes on the ad manager. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Expected in every Tenjin log line, so it must equal the tenjin_api_key meta-data that the
     * app reads from the manifest.
     */
    private static final String TENJIN_KEY = "YOUR_TENJIN_API_KEY";
    private Application app;

    @Before
    public void setUp() {
        ShadowLog.stream = System.out;
        // appsFlyerTracked finds events through AppsFlyer's debug log lines, which this switches
        // on.
        AppsFlyerLib.getInstance().setDebugLog(true);
        app = RuntimeEnvironment.getApplication();
    }

    /** AttributionManager, ProviderManager and AppsFlyerLib outlive a test: start the next one afresh. */
    @After
    public void forgetSingletons() throws Exception {
        // Nulling the static m_singleton makes the next getInstance build a new instance;
        // getDeclaredField throws if either class renames that field.
        for (Class<?> singleton : new Class<?>[] {AttributionManager.class, ProviderManager.class}) {
            Field field = singleton.getDeclaredField("m_singleton");
            field.setAccessible(true);
            field.set(null, null);
        }
        // Resumes AppsFlyer tracking and drops its key, so the next test starts from the state
        // App.onCreate sets rather than one left over.
        AppsFlyerLib.getInstance().stopTracking(false, app);
        AppsFlyerProperties.getInstance().remove(AppsFlyerProperties.AF_KEY);
    }

    /**
     * Finds the launcher activity through the manifest's launch intent rather than naming a class;
     * setup() runs create, start and resume, so onResume reports to AttributionManager.
     */
    private Activity launch() throws Exception {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, intent).setup().get();
    }

    private Activity launchWithConsent() throws Exception {
        Activity activity = launch();
        ProviderManager.getInstance().setUserConsent(activity, true);
        return activity;
    }

    /**
     * The live meta-data Bundle behind the package info, so edits here are what later reads of the
     * manifest meta-data see.
     */
    private Bundle metaData() {
        return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
    }

    /**
     * Polls ShadowLog up to 50 times, 100 ms apart, for a substring match, because provider calls
     * may log later; a missing line costs about 5 s before false is returned.
     */
    private static boolean logged(String tag, String text) throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
                if (item.msg.contains(text)) {
                    return true;
                }
            }
            Thread.sleep(100);
        }
        return false;
    }

    private static boolean appsFlyerTracked(String event) throws InterruptedException {
        // The tag carries the AppsFlyer SDK version, so it must change with the library.
        return logged("AppsFlyer_5.4.3", "sendTrackingWithEvent: " + event);
    }

    @Test
    public void launchesFromTheManifest() throws Exception {
        // App.onCreate has already stored the manifest's AppsFlyer key and left tracking running;
        // the resume without consent then connects Tenjin, opts it out and stops AppsFlyer.
        assertEquals("YOUR_APPSFLYER_API_KEY", AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.AF_KEY));
        assertFalse(AppsFlyerLib.getInstance().isTrackingStopped());

        launch();

        assertTrue(logged("TenjinSDK", "connect key=" + TENJIN_KEY));
        assertTrue(logged("TenjinSDK", "optOut " + TENJIN_KEY));
        assertTrue(AppsFlyerLib.getInstance().isTrackingStopped());
    }

    @Test
    public void consentGivenAfterAResumeRestartsBothProviders() throws Exception {
        Activity activity = launch();
        assertTrue(AppsFlyerLib.getInstance().isTrackingStopped());

        ProviderManager.getInstance().setUserConsent(activity, true);
        assertTrue(logged("TenjinSDK", "optIn " + TENJIN_KEY));
        assertFalse(AppsFlyerLib.getInstance().isTrackingStopped());
        AttributionManager.getInstance().reportEventForAttribution(activity, "after_consent");
        assertTrue(appsFlyerTracked("after_consent"));

        // Clears the optOut line from launch, so the next check can only match the one this
        // withdrawal writes.
        ShadowLog.reset();
        ProviderManager.getInstance().setUserConsent(activity, false);
        assertTrue(logged("TenjinSDK", "optOut " + TENJIN_KEY));
        assertTrue(AppsFlyerLib.getInstance().isTrackingStopped());
    }

    @Test
    public void networkForTheConsentDialogPrefersAppsFlyer() throws Exception {
        Activity activity = launch();
        AttributionManager manager = AttributionManager.getInstance();
        assertEquals(GDPRDefinitions.APPSFLYER, manager.getAttributionProviderNetwork(activity));
        // With the AppsFlyer key gone, Tenjin is chosen; an empty Tenjin key then counts as
        // absent, leaving no network.
        metaData().remove("appsflyer_api_key");
        assertEquals(GDPRDefinitions.TENJIN, manager.getAttributionProviderNetwork(activity));
        metaData().putString("tenjin_api_key", "");
        assertNull(manager.getAttributionProviderNetwork(activity));
    }

    @Test
    public void reportsAPurchaseToBothProviders() throws Exception {
        Activity activity = launchWithConsent();
        AttributionManager.getInstance().reportPurchaseForAttribution(activity, "gems", "USD", 1.99);
        // The purchase reaches Tenjin with quantity 1 and unit price 1.99, and reaches AppsFlyer
        // under the event name af_purchase rather than the product.
        assertTrue(logged("TenjinSDK", "send transaction gems USD 1 1.99 key=" + TENJIN_KEY));
        assertTrue(appsFlyerTracked("af_purchase"));
    }

    @Test
    public void reportsAnEventToBothProviders() throws Exception {
        Activity activity = launchWithConsent();
        AttributionManager.getInstance().reportEventForAttribution(activity, "level_start");
        assertTrue(logged("TenjinSDK", "send event level_start key=" + TENJIN_KEY));
        assertTrue(appsFlyerTracked("level_start"));
    }

    @Test
    public void reportsAnEventWithAValueToBothProviders() throws Exception {
        Activity activity = launchWithConsent();
        AttributionManager.getInstance().reportEventWithDataForAttribution(activity, "level_end", 7);
        assertTrue(logged("TenjinSDK", "send event level_end 7 key=" + TENJIN_KEY));
        assertTrue(appsFlyerTracked("level_end"));
    }

    @Test
    public void anEmptyOrMissingKeyTurnsThatProviderOff() throws Exception {
        // Robolectric has already created App with the manifest keys; clearing the singletons and
        // the AppsFlyer key first lets the onCreate below read the edited meta-data afresh.
        forgetSingletons();
        metaData().putString("appsflyer_api_key", "");
        metaData().remove("tenjin_api_key");
        ((App) app).onCreate();
        assertNull(AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.AF_KEY));

        Activity activity = launchWithConsent();
        AttributionManager.getInstance().reportEventForAttribution(activity, "keyless");
        assertFalse(appsFlyerTracked("keyless"));
        // No Tenjin line at all, not even connect, shows that no Tenjin instance was used without
        // a key.
        assertTrue(ShadowLog.getLogsForTag("TenjinSDK").isEmpty());
    }
}
