// Stand-in for the vendored media client library (com.mivilin.mediaclientlibjava, not served by a registry).
package com.mivilin.mediaclientlibjava;

/** Signalling transport that the application supplies to a session. */
public interface Network {
    void sendMediaMessage(String message);

    void setNetworkListener(NetworkListener listener);
}
