/*
 * A process-wide singleton, created on the first getInstance call, that records the user's consent
 * choice. It passes each change on to the attribution manager, along with the calling activity.
 */
package com.dorrelio.admanager.provider;

import android.app.Activity;

import com.dorrelio.admanager.attribution.AttributionManager;

public class ProviderManager {
    private static ProviderManager m_singleton;
    /**
     * False until setUserConsent is first called.
     */
    private boolean m_userConsent;

    public static ProviderManager getInstance() {
        if (m_singleton == null) {
            m_singleton = new ProviderManager();
        }
        return m_singleton;
    }

    public boolean getUserConsent() {
        return this.m_userConsent;
    }

    public void setUserConsent(Activity activity, boolean consent) {
        this.m_userConsent = consent;
        AttributionManager.getInstance().setUserConsent(activity, consent);
    }
}
