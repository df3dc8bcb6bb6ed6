/*
 * Creates a MediaSessionMediator bound to a given MediaClientLib.
 */
package com.mivilin.rescuesdk.internal.streaming.media;

import com.mivilin.mediaclientlibjava.MediaClientLib;

public interface MediaSessionMediatorFactory {
    MediaSessionMediator create(MediaClientLib mediaClientLib);
}
