// Stand-in for the vendored media client library (com.mivilin.mediaclientlibjava, not served by a registry).
package com.mivilin.mediaclientlibjava;

/** Audio settings of a session; the stand-in session sends no audio, so there is nothing to set. */
public class AudioOptions {
}
