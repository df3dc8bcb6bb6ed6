/*
 * Checks that invokeHomeApi calls made while a request is in flight share that request and its
 * outcome. It also checks that data from a failed request goes out again in the next request.
 */
package com.evvaren.instructionmanualapp

import com.evvaren.instructionmanualapp.dataset.AccessLogger
import com.evvaren.instructionmanualapp.dataset.OwnershipDataSet
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class APICommunicatorTest {
    /**
     * Each test starts its own server, and stop shuts it down after the test.
     */
    private var server: HttpServer? = null

    @After
    fun stop() {
        server?.stop(0)
    }

    @Test
    fun callersDuringARequestShareItAndAFailedRequestIsSentAgain() {
        val bodies = LinkedBlockingQueue<JSONObject>()
        val release = CountDownLatch(1)
        // Each request body is recorded, then held until release opens, then answered with status
        // 500.
        server = TestServer.start { _, body ->
            bodies.add(JSONObject(body))
            release.await(5, TimeUnit.SECONDS)
            500 to "{}"
        }
        // Queues one access log and one ownership deletion, so the request has data to send.
        AccessLogger.logWithTarget("product", "access", 3, 0, 3, "from test")
        OwnershipDataSet.deleteOwnership(42L)

        val outcomes = mutableListOf<String>()
        APICommunicator.invokeHomeApi({ outcomes.add("ok") }, { outcomes.add("error ${it.code}") })
        // The first request is still held by the latch, so this call has to join it.
        APICommunicator.invokeHomeApi({ outcomes.add("ok") }, { outcomes.add("error ${it.code}") })
        release.countDown()
        TestServer.waitUntil { outcomes.size == 2 }
        assertEquals(listOf("error 500", "error 500"), outcomes)
        // One recorded body means both callers shared a single request, and both received its 500.
        assertEquals(1, bodies.size)
        val first = bodies.take()
        assertTrue(first.getString("access_logs").contains("\"from test\""))

        // The latch is already open, so this request is answered at once.
        APICommunicator.invokeHomeApi({ outcomes.add("ok") }, { outcomes.add("error ${it.code}") })
        TestServer.waitUntil { outcomes.size == 3 }
        val second = bodies.take()
        // Equal logs show that the failed request's data was kept and sent again, and the deletion
        // of id 42 also went out again.
        assertEquals(first.getString("access_logs"), second.getString("access_logs"))
        assertEquals("[{\"id\":42}]", second.getJSONObject("ownerships").getJSONArray("deletes").toString())
    }
}
