/*
 * Builds the POST that tells the chat server the visitor is typing. getUrl supplies the endpoint,
 * the constructor's session key and affinity token become headers, and toJson supplies the body.
 * Gson skips transient and static fields, so nothing here is serialized and the posted body is an
 * empty JSON object.
 */
package com.salesforce.android.chat.core.internal.liveagent.request;

import com.google.gson.Gson;
import com.salesforce.android.service.common.http.HttpFactory;
import com.salesforce.android.service.common.http.HttpRequest;
import com.salesforce.android.service.common.liveagentclient.request.LiveAgentSessionRequest;
import com.salesforce.android.service.common.utilities.validation.Arguments;

import okhttp3.RequestBody;

public class ChasitorTypingRequest implements LiveAgentSessionRequest {
    private static final String REQUEST_PATH = "Chasitor/ChasitorTyping";

    /**
     * Transient, so Gson leaves it out of the body; build sends it as the x-liveagent-affinity
     * header instead.
     */
    private final transient String mAffinityToken;
    private final transient String mSessionKey;

    ChasitorTypingRequest(String sessionKey, String affinityToken) {
        mAffinityToken = affinityToken;
        mSessionKey = sessionKey;
    }

    @Override
    public String getSessionKey() {
        return mSessionKey;
    }

    @Override
    public String getAffinityToken() {
        return mAffinityToken;
    }

    @Override
    public String getUrl(String https) {
        // The pod host is passed through Arguments.checkNotNull, then placed before /chat/rest/
        // and REQUEST_PATH.
        return String.format("https://%s/chat/rest/%s", Arguments.checkNotNull(https, "LiveAgent Pod must not be null"), REQUEST_PATH);
    }

    @Override
    public String toJson(Gson gson) {
        return gson.toJson(this);
    }

    @Override
    public HttpRequest build(String liveAgentPod, Gson gson, int sequence) {
        // The sequence argument is turned into a decimal string for x-liveagent-sequence; for
        // example, 12 is sent as "12".
        return HttpFactory.request()
                .url(getUrl(liveAgentPod))
                .addHeader("Accept", "application/json; charset=utf-8")
                .addHeader("x-liveagent-api-version", "43")
                .addHeader("x-liveagent-session-key", mSessionKey)
                .addHeader("x-liveagent-affinity", mAffinityToken)
                .addHeader("x-liveagent-sequence", Integer.toString(sequence))
                .post(RequestBody.create(MEDIA_TYPE,  toJson(gson)))
                .build();
    }
}
