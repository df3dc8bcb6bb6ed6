package com.evvaren.instructionmanualapp

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.Executors

/** A loopback HTTP server on the port of the app's server root setting, for the tests of the network paths. */
object TestServer {
    /** `handler` gets the request path and body and gives the status and the JSON body of the answer. */
    fun start(handler: (path: String, body: String) -> Pair<Int, String>): HttpServer {
        val port = URL(ApplicationData.serverRootURL()).port
        return HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            createContext("/") { exchange ->
                val (status, text) = handler(exchange.requestURI.path, exchange.requestBody.readBytes().toString(Charsets.UTF_8))
                val bytes = text.toByteArray()
                exchange.responseHeaders.add("Content-Type", "application/json")
                exchange.sendResponseHeaders(status, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            executor = Executors.newCachedThreadPool()
            start()
        }
    }

    /** Runs the main looper until `done` holds (at most 10 s). */
    fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
