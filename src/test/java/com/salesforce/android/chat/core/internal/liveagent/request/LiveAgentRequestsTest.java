/*
 * Builds a ChatEndRequest for pod host "pod.test" with sequence number 3 and converts it to an
 * OkHttp request. The test then checks the method, the URL under /chat/rest/Chasitor/, the
 * session-key, affinity and sequence headers, and the JSON body.
 */
package com.salesforce.android.chat.core.internal.liveagent.request;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;

import okhttp3.Request;
import okio.Buffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A Live Agent request builds its POST to the pod with the session headers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LiveAgentRequestsTest {

    @Test
    public void chatEndPostsTheReasonWithTheSessionHeaders() throws Exception {
        // The int sequence 3 comes back as the header string "3".
        Request request = new ChatEndRequest("session-key", "affinity").build("pod.test", new Gson(), 3).toOkHttpRequest();

        assertEquals("POST", request.method());
        assertEquals("https://pod.test/chat/rest/Chasitor/ChatEnd", request.url().toString());
        assertEquals("session-key", request.header("x-liveagent-session-key"));
        assertEquals("affinity", request.header("x-liveagent-affinity"));
        assertEquals("3", request.header("x-liveagent-sequence"));
        Buffer body = new Buffer();
        request.body().writeTo(body);
        assertEquals("{\"reason\":\"client\"}", body.readUtf8());
    }
}
