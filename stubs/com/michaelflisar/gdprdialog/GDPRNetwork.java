/* Stand-in for the GDPRDialog library's network, which is not served here: it holds a name. */
package com.michaelflisar.gdprdialog;

public class GDPRNetwork {
    private final String name;

    public GDPRNetwork(String name) {
        this.name = name;
    }
}
