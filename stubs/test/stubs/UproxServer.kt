// Stand-in for the U-PROX mobile ID servers (JDK HttpsServer on 127.0.0.1:443, reached through
// stubs/hosts): each host keeps its own activation codes; blank 400, unknown 422, first activation
// "success", any later one "keyTypeAlreadyExists". Its key pair is the build's target/generated/uprox.p12.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object UproxServer {
    private val password = "changeit".toCharArray()
    /** host -> code -> activated */
    private val codes = mutableMapOf<String, MutableMap<String, Boolean>>()

    private val server by lazy {
        val keys = KeyStore.getInstance("PKCS12")
        File(System.getProperty("uprox.keystore")).inputStream().use { keys.load(it, password) }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        val ssl = SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
        HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            createContext("/api/mobile_app/activation", ::handle)
            start()
        }
    }

    /** Issues an activation code on one host, e.g. "qa-mobileid-api.u-prox.systems". */
    @Synchronized fun issue(host: String, code: String) {
        server
        codes.getOrPut(host) { mutableMapOf() }[code] = false
    }

    @Synchronized private fun activate(host: String, code: String): Pair<Int, String> {
        val issued = codes[host].orEmpty()
        return when {
            code.isBlank() -> 400 to """{"error":"code is required"}"""
            code !in issued -> 422 to """{"error":"unknown code"}"""
            issued[code] == true -> 200 to """{"status":"keyTypeAlreadyExists"}"""
            else -> { codes.getValue(host)[code] = true; 200 to """{"status":"success"}""" }
        }
    }

    private fun handle(exchange: HttpExchange) {
        val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
        val body = exchange.requestBody.bufferedReader().readText()
        val code = Regex("\"code\"\\s*:\\s*\"([^\"]*)\"").find(body)?.groupValues?.get(1).orEmpty()
        val (status, reply) = if (exchange.requestMethod == "POST") activate(host, code) else 405 to "{}"
        val bytes = reply.toByteArray()
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
