/*
 * Stand-in for the JSSE 1.0 security provider that the console registers on Java 1.3. The JDK's
 * own TLS provider does the work today, so this one is registered under its own name and adds no
 * services.
 */
package com.sun.net.ssl.internal.ssl;

public final class Provider extends java.security.Provider {
    public Provider() {
        super("JSSE10StandIn", "1.0", "JSSE 1.0 stand-in; TLS comes from the JDK's own provider");
    }
}
