/*
 * An Expo native module that exposes U-Prox key activation, on-device key storage, BLE access
 * requests, NFC card-emulation AID registration and trace logs to JavaScript. activateByCode posts
 * the code through httpPost to an environment-specific endpoint and stores a key only when the
 * outcome is "success". requestAccess later finds that key by id, passes its code to
 * UproxNfcService, then hands it to the lazily built BLE manager. traces joins the BLE and NFC
 * session logs, and clearTraces empties both.
 */
package expo.modules.domonestuprox

import android.content.ComponentName
import android.nfc.NfcAdapter
import android.nfc.cardemulation.CardEmulation
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import org.json.JSONObject
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

/**
 * Android Kotlin Expo Native Module for U-Prox.
 *
 * Provides key activation and storage, BLE access requests,
 * HCE NFC AID registration and diagnostic traces.
 */
class DomonestUproxModule : Module() {

    /**
     * Kotlin lazy caches its first result, so if reactContext is null on first access this stays
     * null for the module's lifetime.
     */
    private val bleManager: UproxBleManager? by lazy {
        appContext.reactContext?.let { UproxBleManager(it) }
    }

    override fun definition() = ModuleDefinition {
        Name("DomonestUprox")

        // MARK: - Key Management

        AsyncFunction("activateByCode") { code: String, env: String ->
            val context = appContext.reactContext ?: return@AsyncFunction "error: no context"
            // Any env other than "development" or "qa", including an empty string, selects
            // production.
            val baseUrl = when (env) {
                "development" -> "https://dev-mobileid-api.u-prox.systems"
                "qa" -> "https://qa-mobileid-api.u-prox.systems"
                else -> "https://prod-mobileid-api.u-prox.systems"
            }

            // Network and stream exceptions become a failure here, which is turned into "error:
            // <message>" below.
            val result = runCatching {
                val url = "$baseUrl/api/mobile_app/activation"
                val body = JSONObject().put("code", code.trim()).toString()
                val (statusCode, response) = httpPost(url, body)

                when (statusCode) {
                    200 -> {
                        // A 200 whose body does not parse, or has no status, still yields
                        // "success". A status such as "keyTypeAlreadyExists" returns that value
                        // and saves nothing.
                        val json = runCatching { JSONObject(response) }.getOrNull()
                        val status = json?.optString("status") ?: "success"
                        if (status.contains("alreadyExists", ignoreCase = true)) "keyTypeAlreadyExists" else "success"
                    }
                    // Other codes are reported verbatim, for example 500 gives "error: HTTP 500".
                    400, 422 -> "rejected"
                    else -> "error: HTTP $statusCode"
                }
            }

            val outcome = result.getOrElse { "error: ${it.message}" }

            // The id uses the trimmed code's last eight characters, so " 1234567890 " gives
            // "uprox-34567890". A shorter code is used whole, and codes sharing their last eight
            // characters map to the same id.
            val keyId = "uprox-${code.trim().takeLast(8)}"
            if (outcome == "success") {
                val key = UproxKey(id = keyId, code = code.trim(), name = "U-PROX Key")
                UproxKeyStore.save(context, key)
            }

            return@AsyncFunction outcome
        }

        AsyncFunction("listKeys") {
            // With no context the call resolves to an empty list rather than failing.
            val context = appContext.reactContext ?: return@AsyncFunction emptyList<Map<String, String>>()
            UproxKeyStore.list(context).map {
                mapOf("id" to it.id, "code" to it.code, "name" to it.name)
            }
        }

        AsyncFunction("removeKey") { keyId: String ->
            val context = appContext.reactContext ?: return@AsyncFunction false
            UproxKeyStore.remove(context, keyId)
        }

        // MARK: - BLE

        AsyncFunction("requestAccess") { keyId: String ->
            val context = appContext.reactContext ?: return@AsyncFunction "error: no context"
            val key = UproxKeyStore.find(context, keyId)
                ?: return@AsyncFunction "keyNotFound"

            // Keep NFC HCE service in sync with the selected key.
            UproxNfcService.setActiveMobileId(key.code)

            // A missing manager and a null result from requestAccess both resolve to the same
            // "error: no context" string.
            val manager = bleManager ?: return@AsyncFunction "error: no context"
            return@AsyncFunction manager.requestAccess(key.code) ?: "error: no context"
        }

        AsyncFunction("discoverReaders") {
            // Resolves to an empty list when no BLE manager could be built.
            bleManager?.discoverReaders() ?: emptyList<Map<String, Any>>()
        }

        // MARK: - NFC HCE

        AsyncFunction("registerNfcAid") { aid: String ->
            val context = appContext.reactContext ?: return@AsyncFunction false
            // Devices without NFC hardware have no default adapter, so registration resolves
            // false.
            val adapter = NfcAdapter.getDefaultAdapter(context) ?: return@AsyncFunction false
            val cardEmulation = CardEmulation.getInstance(adapter)
            val component = ComponentName(context, UproxNfcService::class.java)
            // Registers the single given AID for UproxNfcService under CATEGORY_OTHER and returns
            // the framework's boolean result.
            cardEmulation.registerAidsForService(
                component,
                CardEmulation.CATEGORY_OTHER,
                listOf(aid)
            )
        }

        // MARK: - Diagnostics

        AsyncFunction("traces") {
            val bleLog = bleManager?.sessionLog ?: emptyList()
            val nfcLog = UproxNfcService.sessionLog
            // BLE entries come first, followed by the NFC entries.
            bleLog + nfcLog
        }

        AsyncFunction("clearTraces") {
            bleManager?.clearLog()
            UproxNfcService.sessionLog.clear()
        }

        // The flag is ignored, so tracing stays as it is.
        Function("setTracing") { _: Boolean ->
            // No-op
        }

        // MARK: - Stubs returning fixed defaults

        AsyncFunction("requestAlwaysLocation") {
            "unknown"
        }

        AsyncFunction("requestKeyFromDesktopReader") {
            "bleNotAvailable"
        }

        AsyncFunction("applyAccessModes") { _: String, _: Boolean, _: Boolean, _: Double ->
        }

        AsyncFunction("handsFreeState") {
            // Always reports the same idle state, with no key and sensitivity 1.0.
            mapOf("approach" to false, "screenOn" to false, "keyId" to null, "sensitivity" to 1.0, "auth" to "unknown")
        }

        Function("setSensitivity") { _: Double -> }
    }

    // MARK: - HTTP helper

    private fun httpPost(urlString: String, body: String): Pair<Int, String> {
        val url = URL(urlString)
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.setRequestProperty("Content-Type", "application/json")
        connection.doOutput = true
        // Connecting and reading each time out after 10 seconds, which surfaces as an exception to
        // the caller's runCatching.
        connection.connectTimeout = 10_000
        connection.readTimeout = 10_000

        OutputStreamWriter(connection.outputStream).use { it.write(body) }

        // Reading the status sends the request written above and waits for the reply.
        val responseCode = connection.responseCode
        val responseBody = runCatching {
            // Status 400 and above is read from errorStream. If that stream is null, the !! throws
            // and the body falls back to "".
            val stream = if (responseCode < 400) connection.inputStream else connection.errorStream
            InputStreamReader(stream!!, Charsets.UTF_8).buffered().readText()
        }.getOrDefault("")

        return responseCode to responseBody
    }
}
