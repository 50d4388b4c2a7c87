/*
 * Stand-in for the JDK's removed com.sun.net.ssl.internal.ssl.Provider, the old name of the
 * SunJSSE security provider. It carries the same name, so Security.addProvider(new Provider())
 * leaves the JDK's own SunJSSE in charge.
 */
package com.sun.net.ssl.internal.ssl;

public final class Provider extends java.security.Provider {
    private static final long serialVersionUID = 1L;

    public Provider() {
        super("SunJSSE", System.getProperty("java.specification.version"),
                "Old name of the SunJSSE provider");
    }
}
