// Stand-in for the vendored media client library (com.mivilin.mediaclientlibjava, not served by a registry).
package com.mivilin.mediaclientlibjava;

public enum ErrorCode {
}
