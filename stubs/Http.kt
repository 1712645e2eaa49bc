/*
 * Shared plumbing of the stand-in servers in this folder (the panel, the sync server and the
 * update server): each listens on loopback at a free port, on the JDK's own HTTP server.
 */
package com.bramerio.tvwatch.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.json.JSONObject

abstract class StubServer {
    private val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { ex ->
            try {
                handle(ex)
            } catch (e: Exception) {
                ex.send(500, JSONObject().put("error", e.toString()).toString())
            } finally {
                ex.close()
            }
        }
        server.executor = java.util.concurrent.Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
    }

    protected abstract fun handle(ex: HttpExchange)

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    protected fun HttpExchange.send(code: Int, body: String, type: String = "application/json") =
        send(code, body.toByteArray(), type)

    protected fun HttpExchange.send(code: Int, body: ByteArray, type: String) {
        responseHeaders.add("Content-Type", type)
        sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) responseBody.write(body)
    }

    /** Query parameters of the request, decoded. */
    protected fun HttpExchange.query(): Map<String, String> =
        (requestURI.rawQuery ?: "").split('&').filter { '=' in it }.associate {
            val (k, v) = it.split('=', limit = 2)
            java.net.URLDecoder.decode(k, "UTF-8") to java.net.URLDecoder.decode(v, "UTF-8")
        }

    companion object {
        /** Reads a data file of this folder from the test class path. */
        fun data(name: String): JSONObject =
            JSONObject(StubServer::class.java.getResource("/$name")!!.readText())
    }
}
