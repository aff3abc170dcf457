package com.zallavan.detect.auth

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

/**
 * A loopback server for the answers the stand-in server never gives (a held reply, a 500, a body
 * that is not the expected JSON): every request gets [answer]'s status and JSON body. It records
 * "METHOD /path" and the Authorization header of each request.
 */
internal class CannedServer(@Volatile var answer: () -> Pair<Int, String>) : AutoCloseable {
    val requests = CopyOnWriteArrayList<Pair<String, String?>>()
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        createContext("/") { ex ->
            requests += "${ex.requestMethod} ${ex.requestURI.path}" to ex.requestHeaders.getFirst("Authorization")
            val (status, body) = answer()
            val bytes = body.toByteArray()
            ex.responseHeaders.set("Content-Type", "application/json")
            ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }
    val url = "http://127.0.0.1:${http.address.port}"

    override fun close() = http.stop(0)
}

/** A loopback address nothing listens on: connections to it are refused. */
internal fun deadAddress(): String =
    ServerSocket(0, 0, InetAddress.getLoopbackAddress()).use { "http://127.0.0.1:${it.localPort}" }
