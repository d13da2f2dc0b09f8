// Stand-in for the Domonest API server (JDK HttpServer on 127.0.0.1, a free port): one account's
// bearer token and its devices; opening checks the token, then grant, edge agent, capability and
// restriction, and hands out a command whose status the device settles, or that expires.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class DomonestApiServer(private val token: String) : AutoCloseable {
    /** answer: what the device reports for a command ("done", "error"), or null when it never answers. */
    class Device(
        val grant: Boolean = true, val agentOnline: Boolean = true, val canOpen: Boolean = true,
        val restricted: Boolean = false, val answer: String? = "done",
    )

    private class Command(val deviceId: String, val issuedAt: Long)

    val devices = ConcurrentHashMap<String, Device>()
    /** Device ids of the opens accepted, in order. */
    val opens: MutableList<String> = Collections.synchronizedList(mutableListOf())
    private val commands = ConcurrentHashMap<String, Command>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/api/v1/devices/", ::handle)
        server.start()
    }

    private fun handle(exchange: HttpExchange) {
        val parts = exchange.requestURI.path.removePrefix("/api/v1/devices/").split("/")
        val device = devices[parts[0]]
        val (code, body) = when {
            exchange.requestHeaders.getFirst("Authorization") != "Bearer $token" -> 401 to reason("unauthorized")
            device == null -> 404 to reason("not_found")
            exchange.requestMethod == "POST" && parts.drop(1) == listOf("open") -> open(parts[0], device)
            exchange.requestMethod == "GET" && parts.size == 3 && parts[1] == "commands" -> status(parts[0], parts[2], device)
            else -> 404 to reason("not_found")
        }
        val bytes = body.toByteArray()
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun open(deviceId: String, device: Device): Pair<Int, String> = when {
        !device.grant -> 403 to reason("no_access_grant")
        !device.agentOnline -> 409 to reason("no_edge_agent")
        !device.canOpen -> 422 to reason("device_cannot_open")
        device.restricted -> 403 to reason("access_restricted")
        else -> {
            val id = UUID.randomUUID().toString()
            commands[id] = Command(deviceId, System.currentTimeMillis())
            opens.add(deviceId)
            202 to """{"commandId":"$id"}"""
        }
    }

    private fun status(deviceId: String, commandId: String, device: Device): Pair<Int, String> {
        val command = commands[commandId]?.takeIf { it.deviceId == deviceId } ?: return 404 to reason("not_found")
        val age = System.currentTimeMillis() - command.issuedAt
        val status = when {
            device.answer != null && age >= ANSWER_MS -> device.answer
            age >= EXPIRE_MS -> "expired"
            else -> "pending"
        }
        return 200 to """{"status":"$status"}"""
    }

    private fun reason(reason: String) = """{"reason":"$reason"}"""

    override fun close() = server.stop(0)

    companion object {
        const val ANSWER_MS = 500L
        const val EXPIRE_MS = 2500L
    }
}
