/*
 * Stand-in for the insight API server, which can't be had here: a small HTTP server that accepts
 * POST /insight/v1/scan and keeps what it received. Runs and tests point Config.baseUrl at it on
 * this machine. Run alone: main(port), by default port 8080 on localhost.
 */
package com.beldalio.insight

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class InsightServerStandIn(port: Int = 0) : AutoCloseable {
    data class Received(val authorization: String?, val body: String)

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** The scans received, oldest first. */
    val received = CopyOnWriteArrayList<Received>()

    val port: Int get() = server.address.port

    val baseUrl: String get() = "http://localhost:$port"

    init {
        server.createContext("/insight/v1/scan") { exchange ->
            val status = when {
                exchange.requestURI.path != "/insight/v1/scan" -> 404
                exchange.requestMethod != "POST" -> 405
                else -> {
                    val body = exchange.requestBody.use { it.readBytes().decodeToString() }
                    received.add(Received(exchange.requestHeaders.getFirst("Authorization"), body))
                    200
                }
            }
            val response = if (status == 200) "{}".toByteArray() else ByteArray(0)
            exchange.sendResponseHeaders(status, if (response.isEmpty()) -1 else response.size.toLong())
            exchange.responseBody.use { it.write(response) }
        }
    }

    fun start() = apply { server.start() }

    override fun close() = server.stop(0)
}

fun main(args: Array<String>) {
    val server = InsightServerStandIn(args.firstOrNull()?.toInt() ?: 8080).start()
    println("Insight server stand-in listening on ${server.baseUrl}")
}
