/*
 * Stand-in for Tenjin's attribution SDK, which is not served here. It keeps the opt-in state
 * and writes each call that it would send to Tenjin, with its API key, to android.util.Log.
 */
package com.tenjin.android;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class TenjinSDK {
    private static final String TAG = "TenjinSDK";
    private static final Map<String, TenjinSDK> instances = new HashMap<String, TenjinSDK>();
    private final String apiKey;
    private boolean optedIn = true;

    private TenjinSDK(String apiKey) {
        this.apiKey = apiKey;
    }

    /**
     * The context argument is ignored in this stub, whereas the real Tenjin SDK makes use of the
     * context it is given.
     */
    public static synchronized TenjinSDK getInstance(Context context, String apiKey) {
        TenjinSDK instance = instances.get(apiKey);
        if (instance == null) {
            instance = new TenjinSDK(apiKey);
            instances.put(apiKey, instance);
        }
        return instance;
    }

    public void connect() {
        send("connect");
    }

    public void optIn() {
        optedIn = true;
        Log.d(TAG, "optIn " + apiKey);
    }

    public void optOut() {
        optedIn = false;
        Log.d(TAG, "optOut " + apiKey);
    }

    public void transaction(String productName, String currencyCode, int quantity, double unitPrice) {
        send("transaction " + productName + " " + currencyCode + " " + quantity + " " + unitPrice);
    }

    public void eventWithName(String name) {
        send("event " + name);
    }

    public void eventWithNameAndValue(String name, int value) {
        send("event " + name + " " + value);
    }

    private void send(String call) {
        Log.d(TAG, (optedIn ? "send " : "opted out, dropped ") + call + " key=" + apiKey);
    }
}
