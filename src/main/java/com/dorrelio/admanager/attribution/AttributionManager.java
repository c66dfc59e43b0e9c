/*
 * Connects the app to two attribution services, AppsFlyer and Tenjin, using API keys read from the
 * manifest's application meta-data ("appsflyer_api_key" and "tenjin_api_key"). onApplicationCreate
 * starts AppsFlyer and stores its key, and onActivityResume connects Tenjin and stores its key,
 * applying the consent flag held by ProviderManager. setUserConsent later switches both services
 * on or off, and the report methods send purchases and events to whichever service has a stored
 * key. All of this state lives in one shared instance, so a report sent before those steps have
 * stored a key skips that service. Errors are caught and logged rather than thrown.
 */
package com.dorrelio.admanager.attribution;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.michaelflisar.gdprdialog.GDPRDefinitions;
import com.michaelflisar.gdprdialog.GDPRNetwork;
import com.dorrelio.admanager.provider.ProviderManager;
import com.dorrelio.admanager.utils.Log;
import com.dorrelio.admanager.worker.Worker;
import com.tenjin.android.TenjinSDK;

import java.util.HashMap;
import java.util.Map;

public class AttributionManager
extends Worker {
    private static final String TAG = "AttributionManager";
    /**
     * Created by the first getInstance call and reused for every later call, so the key fields set
     * by the lifecycle methods are seen by the report methods.
     */
    private static AttributionManager m_singleton;
    /**
     * Set only by onApplicationCreate, and only when the manifest key is non-empty; while it is
     * null, setUserConsent and the report methods skip AppsFlyer.
     */
    private String m_appsflyerAPIKey;
    /**
     * Records whether AppsFlyer tracking is currently running, so each consent change stops or
     * restarts it only once instead of repeating the call.
     */
    private boolean m_appsflyerIsTracking;
    /**
     * Stored on each resume that finds a non-empty Tenjin key; while it is null, setUserConsent
     * and the report methods skip Tenjin.
     */
    private String m_tenjinAPIKey;

    public static AttributionManager getInstance() {
        if (m_singleton == null) {
            m_singleton = new AttributionManager();
        }
        return m_singleton;
    }

    /**
     * Returns false on every path, including success.
     */
    public static boolean onApplicationCreate(final Application app) {
        try {
            final AttributionManager manager = AttributionManager.getInstance();
            String appsflyerKey = null;
            try {
                // A missing package or a null metaData bundle throws here; the empty catch leaves
                // the key null, so AppsFlyer stays uninitialized.
                appsflyerKey = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("appsflyer_api_key");
            }
            catch (Exception exception) {
            }
            if (appsflyerKey != null && appsflyerKey.length() != 0) {
                manager.m_appsflyerAPIKey = appsflyerKey;
                manager.m_appsflyerIsTracking = true;
                // The two failure callbacks only log; the success callbacks iterate the data
                // without acting on it.
                AppsFlyerConversionListener conversionDataListener = new AppsFlyerConversionListener(){

                    @Override
                    public void onAppOpenAttribution(Map<String, String> map) {
                        try {
                            for (String key : map.keySet()) {
                            }
                        }
                        catch (Throwable throwable) {
                        }
                    }

                    @Override
                    public void onAttributionFailure(String error) {
                        Log.d("AttributionManager", "error in onAttributionFailure: " + error);
                    }

                    @Override
                    public void onConversionDataFail(String error) {
                        Log.d("AttributionManager", "error getting conversion data: " + error);
                    }

                    @Override
                    public void onConversionDataSuccess(Map<String, Object> map) {
                        try {
                            for (String key : map.keySet()) {
                            }
                        }
                        catch (Throwable throwable) {
                        }
                    }
                };
                // init must come before startTracking so the key and listener are registered when
                // tracking begins.
                AppsFlyerLib.getInstance().init(manager.m_appsflyerAPIKey, conversionDataListener, app.getApplicationContext());
                AppsFlyerLib.getInstance().startTracking(app);
            }
        }
        catch (Throwable throwable) {
            Log.e("AttributionManager", "error in onApplicationCreate: " + throwable.toString(), throwable);
        }
        return false;
    }

    @Override
    public void onActivityResume(Activity activity) {
        String appsflyerKey = null;
        String tenjinKey = null;
        try {
            try {
                // The Tenjin key is read again on every resume, so Tenjin reconnects and its
                // consent state is reapplied each time an activity resumes.
                tenjinKey = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("tenjin_api_key");
            }
            catch (Exception exception) {
            }
            if (tenjinKey != null && tenjinKey.length() != 0) {
                this.m_tenjinAPIKey = tenjinKey;
                TenjinSDK instance = TenjinSDK.getInstance(activity, tenjinKey);
                instance.connect();
                // Consent is read at resume time: without consent Tenjin is still connected but
                // opted out.
                if (ProviderManager.getInstance().getUserConsent()) {
                    instance.optIn();
                } else {
                    instance.optOut();
                }
            }
        }
        catch (Throwable throwable) {
            Log.e("AttributionManager", "error in onActivityResume: " + throwable.toString(), throwable);
        }
        try {
            try {
                appsflyerKey = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("appsflyer_api_key");
            }
            catch (Exception exception) {
            }
            // Stop AppsFlyer tracking when consent has been withdrawn
            if (appsflyerKey != null && appsflyerKey.length() != 0 && !ProviderManager.getInstance().getUserConsent() && this.m_appsflyerIsTracking) {
                // Resuming only ever stops tracking; restarting after consent is given again
                // happens in setUserConsent.
                this.m_appsflyerIsTracking = false;
                AppsFlyerLib.getInstance().stopTracking(true, activity.getApplicationContext());
            }
        }
        catch (Throwable throwable) {
            Log.e("AttributionManager", "error in onActivityResume: " + throwable.toString(), throwable);
        }
    }

    /**
     * Picks the attribution network to present for GDPR consent, checking Tenjin first and
     * AppsFlyer second. For example, both keys set gives APPSFLYER, only a Tenjin key gives
     * TENJIN, and neither key gives null.
     */
    public GDPRNetwork getAttributionProviderNetwork(Activity activity) {
        String appsflyerKey = null;
        String tenjinKey = null;
        GDPRNetwork network;
        try {
            try {
                tenjinKey = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("tenjin_api_key");
            }
            catch (Exception exception) {
            }
            if (tenjinKey != null && tenjinKey.length() != 0) {
                network = GDPRDefinitions.TENJIN;
            } else {
                network = null;
            }
        }
        catch (Throwable throwable) {
            Log.e("AttributionManager", "error in getAttributionProviderNetwork: " + throwable.toString(), throwable);
            // A failure in the Tenjin check still lets the AppsFlyer check below set the result.
            network = null;
        }
        try {
            try {
                appsflyerKey = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("appsflyer_api_key");
            }
            catch (Exception exception) {
            }
            // AppsFlyer takes precedence over Tenjin when both are configured
            if (appsflyerKey != null && appsflyerKey.length() != 0) {
                network = GDPRDefinitions.APPSFLYER;
            }
        }
        catch (Throwable throwable) {
            Log.e("AttributionManager", "error in getAttributionProviderNetwork: " + throwable.toString(), throwable);
        }
        return network;
    }

    /**
     * Applies a consent change to both services. For example, with tracking running and consent
     * false, AppsFlyer is stopped and the flag cleared; a later call with true clears the stopped
     * state, restarts tracking and sets the flag again.
     */
    public void setUserConsent(Activity activity, boolean consent) {
        try {
            // Tenjin is reached only after a resume has stored its key; it is reconnected and
            // opted in or out on every call.
            if (this.m_tenjinAPIKey != null) {
                TenjinSDK instance = TenjinSDK.getInstance(activity, this.m_tenjinAPIKey);
                instance.connect();
                if (consent) {
                    instance.optIn();
                } else {
                    instance.optOut();
                }
            }
            if (this.m_appsflyerAPIKey != null) {
                if (consent) {
                    if (!this.m_appsflyerIsTracking) {
                        this.m_appsflyerIsTracking = true;
                        // stopTracking(false) lifts the stop set earlier with true; startTracking
                        // then begins tracking again.
                        AppsFlyerLib.getInstance().stopTracking(false, activity.getApplicationContext());
                        AppsFlyerLib.getInstance().startTracking(activity.getApplication());
                    }
                } else if (this.m_appsflyerIsTracking) {
                    this.m_appsflyerIsTracking = false;
                    AppsFlyerLib.getInstance().stopTracking(true, activity.getApplicationContext());
                }
            }
        }
        catch (Throwable throwable) {
            Log.e("AttributionManager", "error in updateUserConsent: " + throwable.toString(), throwable);
        }
    }

    /**
     * The same purchase goes to every provider that has a key. Tenjin gets a quantity of 1 with
     * value as the price. AppsFlyer gets value as revenue.
     */
    public void reportPurchaseForAttribution(Activity activity, String identifier, String currency, double value) {
        try {
            if (this.m_tenjinAPIKey != null) {
                TenjinSDK.getInstance(activity, this.m_tenjinAPIKey).transaction(identifier, currency, 1, value);
            }
            if (this.m_appsflyerAPIKey != null) {
                // AppsFlyer's standard purchase parameter keys are used. For example, value 0.99
                // with currency "USD" and identifier "gems" sends af_revenue 0.99, af_content_id
                // "gems" and af_currency "USD".
                HashMap<String, Object> eventValues = new HashMap<String, Object>();
                eventValues.put("af_revenue", value);
                eventValues.put("af_content_id", identifier);
                eventValues.put("af_currency", currency);
                AppsFlyerLib.getInstance().trackEvent(activity.getApplicationContext(), "af_purchase", eventValues);
            }
        }
        catch (Throwable throwable) {
            Log.e("AttributionManager", "error in logPurchase: " + throwable.toString(), throwable);
        }
    }

    /**
     * Sends a named event with no data to each service that has a key; AppsFlyer receives an empty
     * value map.
     */
    public void reportEventForAttribution(Activity activity, String name) {
        try {
            if (this.m_tenjinAPIKey != null) {
                TenjinSDK.getInstance(activity, this.m_tenjinAPIKey).eventWithName(name);
            }
            if (this.m_appsflyerAPIKey != null) {
                HashMap<String, Object> eventValues = new HashMap<String, Object>();
                AppsFlyerLib.getInstance().trackEvent(activity.getApplicationContext(), name, eventValues);
            }
        }
        catch (Throwable throwable) {
            Log.e("AttributionManager", "error in reportEventForAttribution: " + throwable.toString(), throwable);
        }
    }

    /**
     * Sends a named event with one integer value to each service that has a key.
     */
    public void reportEventWithDataForAttribution(Activity activity, String name, int value) {
        try {
            if (this.m_tenjinAPIKey != null) {
                TenjinSDK.getInstance(activity, this.m_tenjinAPIKey).eventWithNameAndValue(name, value);
            }
            if (this.m_appsflyerAPIKey != null) {
                Map<String, Object> eventValues = new HashMap<String, Object>();
                // value is boxed to an Integer under the "value" key. Tenjin takes the same int
                // directly.
                eventValues.put("value", value);
                AppsFlyerLib.getInstance().trackEvent(activity.getApplicationContext(), name, eventValues);
            }
        }
        catch (Throwable throwable) {
            Log.e("AttributionManager", "error in reportEventWithDataForAttribution: " + throwable.toString(), throwable);
        }
    }

}
