// Stand-in for the chat SDK's Live Agent session request contract (not served by any registry),
// with the members the vendored requests implement and use.
package com.salesforce.android.service.common.liveagentclient.request;

import com.google.gson.Gson;
import com.salesforce.android.service.common.http.HttpRequest;

import okhttp3.MediaType;

public interface LiveAgentSessionRequest {
    MediaType MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    String getSessionKey();

    String getAffinityToken();

    String getUrl(String liveAgentPod);

    String toJson(Gson gson);

    HttpRequest build(String liveAgentPod, Gson gson, int sequence);
}
