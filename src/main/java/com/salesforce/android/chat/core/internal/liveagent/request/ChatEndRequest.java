/*
 * Builds the POST that ends the chat session from the client side. The constructor always sets the
 * reason to "client". It is the only non-transient instance field, so toJson produces a body with
 * just the "reason" key. build sends the session key and affinity token only as headers, beside a
 * sequence number given by the caller.
 */
package com.salesforce.android.chat.core.internal.liveagent.request;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.salesforce.android.service.common.http.HttpFactory;
import com.salesforce.android.service.common.http.HttpRequest;
import com.salesforce.android.service.common.liveagentclient.request.LiveAgentSessionRequest;
import com.salesforce.android.service.common.utilities.validation.Arguments;

import okhttp3.RequestBody;

public class ChatEndRequest implements LiveAgentSessionRequest {
    private static final String REQUEST_PATH = "Chasitor/ChatEnd";

    private final transient String mAffinityToken;
    private final transient String mSessionKey;

    /**
     * SerializedName sends this field under the JSON key "reason"; no code in this class changes
     * it after construction.
     */
    @SerializedName("reason")
    private String mReason;

    ChatEndRequest(String sessionKey, String affinityToken) {
        mReason = "client";
        mAffinityToken = affinityToken;
        mSessionKey = sessionKey;
    }

    public String getReason() {
        return mReason;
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
        // The pod host is checked with Arguments.checkNotNull; the URL differs from the typing
        // requests only in REQUEST_PATH.
        return String.format("https://%s/chat/rest/%s", Arguments.checkNotNull(https, "LiveAgent Pod must not be null"), REQUEST_PATH);
    }

    @Override
    public String toJson(Gson gson) {
        return gson.toJson(this);
    }

    @Override
    public HttpRequest build(String liveAgentPod, Gson gson, int sequence) {
        // The sequence is written in decimal into x-liveagent-sequence; the body posted here
        // carries the reason set in the constructor.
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
