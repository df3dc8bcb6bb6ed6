/*
 * Checks how NetworkManager turns server replies into Response errors. A JSON error envelope
 * yields its own code and message, and a non-JSON reply falls back to the HTTP status. An
 * unreachable host yields an offline error with the app's not-connected message. The first test
 * waits on the main looper for callbacks, and the second calls get, which returns its Response
 * directly.
 */
package com.evvaren.instructionmanualapp

import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class NetworkManagerTest {
    private var server: HttpServer? = null

    @After
    fun stop() {
        // TestServer binds the fixed port of the server root URL, so the server must stop after
        // each test or the next start cannot bind that port.
        server?.stop(0)
    }

    @Test
    fun aFailedRequestCarriesTheCodeAndMessageOfTheErrorEnvelope() {
        var sent: JSONObject? = null
        server = TestServer.start { path, body ->
            sent = JSONObject(body)
            // Both requests post the same payload, so sent holds id 5 whichever one arrived last.
            if (path.endsWith("envelope")) 400 to """{"error":{"code":1401,"message":"No such photo"}}""" else 502 to "Bad gateway"
        }
        val responses = mutableMapOf<String, NetworkManager.Response>()
        for (name in listOf("envelope", "plain")) {
            NetworkManager.postRequestWithURL(ApplicationData.serverRootURL() + "api/" + name,
                NetworkManager.Payload().apply { put("id", 5L) }) { responses[name] = it }
        }
        TestServer.waitUntil { responses.size == 2 }

        assertEquals(5L, sent!!.getLong("id"))
        val envelope = responses.getValue("envelope")
        assertFalse(envelope.ok())
        assertEquals(400, envelope.statusCode)
        assertEquals(1401, envelope.error.code)
        assertEquals("No such photo", envelope.error.message)
        val plain = responses.getValue("plain")
        assertEquals(502, plain.error.code)
        assertFalse(plain.error.isOffline)
    }

    @Test
    fun aServerThatCannotBeReachedGivesAnOfflineError() {
        // Binding port 0 picks a free port, and use closes it again, so nothing listens there when
        // get connects.
        val closedPort = ServerSocket(0).use { it.localPort }
        val response = NetworkManager.get("http://127.0.0.1:$closedPort/")
        assertFalse(response.ok())
        assertTrue(response.error.isOffline)
        assertEquals(ApplicationData.sharedInstance().networkNotConnectedErrorMessage(), response.error.message)
    }
}
