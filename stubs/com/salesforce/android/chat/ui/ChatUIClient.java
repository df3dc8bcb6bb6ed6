// Stand-in for the chat SDK's UI client (not served by any registry): starting a chat sends the
// configuration (org, button, deployment, user data, entities) to the chat server at the configured
// pod, over plain HTTP (the pod is the loopback chat stand-in in stubs/supportstandin). The result
// is the session key the server returns.
package com.salesforce.android.chat.ui;

import android.app.Activity;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.salesforce.android.chat.core.ChatConfiguration;
import com.salesforce.android.service.common.http.HttpFactory;
import com.salesforce.android.service.common.http.HttpRequest;
import com.salesforce.android.service.common.liveagentclient.request.LiveAgentSessionRequest;
import com.salesforce.android.service.common.utilities.control.Async;
import com.salesforce.android.service.common.utilities.control.BasicAsync;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ChatUIClient {
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private final ChatConfiguration configuration;

    ChatUIClient(ChatConfiguration configuration) {
        this.configuration = configuration;
    }

    public Async<String> startChatSession(Activity activity) {
        BasicAsync<String> session = new BasicAsync<>();
        Gson gson = new Gson();
        HttpRequest request = HttpFactory.request()
                .url(String.format("http://%s/chat/rest/Chasitor/ChasitorInit", configuration.getLiveAgentPod()))
                .addHeader("Accept", "application/json; charset=utf-8")
                .post(RequestBody.create(LiveAgentSessionRequest.MEDIA_TYPE, gson.toJson(configuration)))
                .build();
        CLIENT.newCall(request.toOkHttpRequest()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                session.setError(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try (Response r = response) {
                    if (!r.isSuccessful()) {
                        session.setError(new IOException("Chat session refused: HTTP " + r.code()));
                    } else {
                        session.setResult(gson.fromJson(r.body().string(), JsonObject.class).get("key").getAsString());
                    }
                }
            }
        });
        return session;
    }
}
