/* Stand-in for the GDPRDialog library's definitions, which is not served here: the networks this app names. */
package com.michaelflisar.gdprdialog;

public class GDPRDefinitions {
    public static final GDPRNetwork APPSFLYER = new GDPRNetwork("AppsFlyer");
    public static final GDPRNetwork TENJIN = new GDPRNetwork("Tenjin");
}
