/*
 * Keeps the car integration's state in private SharedPreferences and talks to the door API. load
 * rebuilds a Snapshot from JSON saved under the snapshot key, returning null when nothing is saved
 * or any field fails to parse. Callers pass that Snapshot to openDoor, which posts an open command
 * through apiCall and then polls the command until it ends. Separately, shortcutNonce creates, and
 * nonceValid checks, a per-install secret kept in the same preferences file.
 */
package expo.modules.domonestcar

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom
import org.json.JSONObject

/**
 * Persists the connected account's open-capable doors plus the API endpoint and
 * a bearer token.
 */
data class Snapshot(val apiUrl: String, val token: String, val doors: List<Door>)

object DomonestStore {
    private const val PREFS = "domonest.car"
    private const val KEY = "snapshot.v1"
    private const val NONCE = "shortcut.nonce"

    fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Per-install secret an intent must present to open a door, created on
     * first use.
     */
    fun shortcutNonce(ctx: Context): String {
        // Returns the stored nonce when one exists, so every call after the first yields the same
        // value.
        prefs(ctx).getString(NONCE, null)?.let { return it }
        val bytes = ByteArray(32)
        SecureRandom().nextBytes(bytes)
        // 32 random bytes encode to 44 URL-safe Base64 characters, with padding kept and no line
        // breaks.
        val token = Base64.encodeToString(bytes, Base64.NO_WRAP or Base64.URL_SAFE)
        prefs(ctx).edit().putString(NONCE, token).apply()
        return token
    }

    fun nonceValid(ctx: Context, given: String?): Boolean {
        // Fails until shortcutNonce has created a nonce at least once.
        val saved = prefs(ctx).getString(NONCE, null) ?: return false
        // A null given value is rejected; otherwise MessageDigest.isEqual compares the full byte
        // arrays of both strings.
        return given != null && MessageDigest.isEqual(
            saved.toByteArray(Charsets.UTF_8), given.toByteArray(Charsets.UTF_8),
        )
    }

    /**
     * Expects JSON with apiUrl, token and a doors array whose objects carry id and title; subtitle
     * and kind are optional.
     */
    fun load(ctx: Context): Snapshot? {
        val raw = prefs(ctx).getString(KEY, null) ?: return null
        return try {
            val json = JSONObject(raw)
            val arr = json.getJSONArray("doors")
            val doors = (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // The filter turns an empty or literal "null" subtitle into null; kind defaults to
                // "door", which makes needsConfirm false.
                Door(o.getString("id"), o.getString("title"), o.optString("subtitle").takeIf { it.isNotEmpty() && it != "null" }, o.optString("kind", "door"))
            }
            Snapshot(json.getString("apiUrl"), json.getString("token"), doors)
        } catch (_: Exception) {
            null
        }
    }

    /** One HTTP call to the API. Returns (status, body). */
    private fun apiCall(snap: Snapshot, path: String, post: Boolean): Pair<Int, String> {
        // trimEnd drops trailing slashes from apiUrl, so an endpoint saved as host/ plus /api/...
        // gives a single slash.
        val conn = (URL(snap.apiUrl.trimEnd('/') + path).openConnection() as HttpURLConnection).apply {
            requestMethod = if (post) "POST" else "GET"
            // Each timeout is 10 s, so one call can block for about 20 s.
            connectTimeout = 10_000; readTimeout = 10_000
            setRequestProperty("Authorization", "Bearer ${snap.token}")
            if (post) {
                setRequestProperty("Content-Type", "application/json")
                doOutput = true
                // POST bodies are always the empty JSON object {}.
                outputStream.use { it.write("{}".toByteArray(Charsets.UTF_8)) }
            }
        }
        val code = conn.responseCode
        // 2xx responses are read from inputStream, others from errorStream; a null stream gives an
        // empty body.
        val text = (if (code / 100 == 2) conn.inputStream else conn.errorStream)?.bufferedReader()?.use { it.readText() } ?: ""
        conn.disconnect()
        return code to text
    }

    /**
     * Synchronous open: POST the open command, then poll its state until the
     * device reports it done / error / expired. Returns a short Ukrainian
     * result string. Must be called off the main thread.
     */
    fun openDoor(snap: Snapshot, doorId: String): String {
        try {
            val (code, body) = apiCall(snap, "/api/v1/devices/$doorId/open", post = true)
            // 401 is checked before the generic non-2xx branch so an expired token gets the
            // sign-in message.
            if (code == 401) return "Увійдіть у застосунок Domonest."
            if (code / 100 != 2) {
                // A body that is not JSON or lacks reason yields an empty reason and the generic
                // message.
                val reason = runCatching { JSONObject(body).optString("reason") }.getOrDefault("")
                return when (reason) {
                    "no_access_grant" -> "У вас немає доступу до цих дверей."
                    "no_edge_agent" -> "Об’єкт не підключений до платформи."
                    "device_cannot_open" -> "Ці двері не підтримують відчинення."
                    "access_restricted" -> "Доступ обмежено адміністратором."
                    else -> "Не вдалося надіслати команду."
                }
            }
            // A 2xx body without commandId throws here and falls to the outer catch.
            val cmdId = JSONObject(body).getString("commandId")
            // 14 polls one second apart: at least 14 s of waiting, plus request time, before
            // giving up.
            repeat(14) {
                Thread.sleep(1000)
                // A failed poll becomes (0, ""), and 0 / 100 is not 2, so it is skipped rather
                // than ending the loop.
                val (pollCode, pollBody) = runCatching { apiCall(snap, "/api/v1/devices/$doorId/commands/$cmdId", post = false) }
                    .getOrDefault(0 to "")
                if (pollCode / 100 == 2) {
                    // Any other or missing status keeps polling.
                    when (JSONObject(pollBody).optString("status")) {
                        "done" -> return "Двері відчинено"
                        "error" -> return "Пристрій повідомив про помилку."
                        "expired" -> return "Пристрій не відповів вчасно."
                    }
                }
            }
            return "Пристрій не відповів."
        } catch (_: Exception) {
            // Exceptions from the POST, its parsing or from parsing a poll body all end here.
            return "Немає зв’язку з сервером."
        }
    }
}
