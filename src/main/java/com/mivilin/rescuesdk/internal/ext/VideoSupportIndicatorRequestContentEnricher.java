package com.mivilin.rescuesdk.internal.ext;

import com.mivilin.rescuesdk.internal.session.init.RequestContentEnricher;
import com.mivilin.rescuesdk.internal.session.init.SessionRequest;

/**
 * Tells the server in the session request that the device can stream camera video.
 */
public class VideoSupportIndicatorRequestContentEnricher implements RequestContentEnricher {
    @Override
    public void enrich(SessionRequest request) {
        request.put("videoSupported", "true");
    }
}
