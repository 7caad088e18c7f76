// Stand-in for the results server (not to be had here): takes POST /dtuResultUp2 on loopback, keeps
// and prints each record, answers with a line naming the SN (Gsm_Imei); any other path answers 404.
package com.syrafen.coldchainpad.standin

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Collections

class UploadServer : AutoCloseable {
    val records: MutableList<Map<String, String>> = Collections.synchronizedList(mutableListOf())
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val ok = exchange.requestMethod == "POST" && exchange.requestURI.path == "/dtuResultUp2"
            val answer = if (ok) {
                val record = exchange.requestBody.bufferedReader().readText().split("&").filter { it.isNotEmpty() }
                    .associate { pair -> pair.split("=", limit = 2).map { URLDecoder.decode(it, "UTF-8") }.let { it[0] to it.getOrElse(1) { "" } } }
                records.add(record)
                println("upload server: record ${records.size}: $record")
                "received SN ${record["Gsm_Imei"]}"
            } else "not found"
            val body = answer.toByteArray()
            exchange.sendResponseHeaders(if (ok) 200 else 404, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
