package com.mivilin.rescuesdk.internal.ext;

import com.mivilin.rescuesdk.internal.session.init.RequestContentEnricher;
import com.mivilin.rescuesdk.internal.session.init.SessionRequest;

/**
 * Tells the server in the session request that the session can carry a media (WebRTC) session.
 */
public class MediaSessionSupportIndicatorRequestContentEnricher implements RequestContentEnricher {
    @Override
    public void enrich(SessionRequest request) {
        request.put("mediaSessionSupported", "true");
    }
}
