/*
 * Persists U-PROX keys as one JSON array string in a private SharedPreferences entry. Each
 * operation reloads the array, changes it and writes the whole string back.
 */
package expo.modules.domonestuprox

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * Trwałe przechowywanie kluczy U-PROX w SharedPreferences.
 */
object UproxKeyStore {
  private const val PREFS  = "domonest_uprox_keys"
  private const val KEY_LIST = "keys_v1"

  fun save(ctx: Context, key: UproxKey) {
    val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    val arr = loadArray(prefs)
    // Usuń duplikat (ta sama id)
    val idx = (0 until arr.length()).firstOrNull { arr.getJSONObject(it).getString("id") == key.id }
    if (idx != null) arr.remove(idx)
    arr.put(JSONObject().put("id", key.id).put("code", key.code).put("name", key.name))
    // apply commits asynchronously, but later reads in this process already see the new value.
    prefs.edit().putString(KEY_LIST, arr.toString()).apply()
  }

  fun remove(ctx: Context, keyId: String): Boolean {
    val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    val arr = loadArray(prefs)
    val idx = (0 until arr.length()).firstOrNull { arr.getJSONObject(it).getString("id") == keyId }
    return if (idx != null) {
      arr.remove(idx)
      prefs.edit().putString(KEY_LIST, arr.toString()).apply()
      true
    } else false
  }

  fun list(ctx: Context): List<UproxKey> {
    val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    val arr = loadArray(prefs)
    return (0 until arr.length()).map {
      val obj = arr.getJSONObject(it)
      // A missing name defaults to empty, while a missing id or code throws and fails the whole
      // list.
      UproxKey(obj.getString("id"), obj.getString("code"), obj.optString("name", ""))
    }
  }

  /**
   * Rebuilds the full list on every call.
   */
  fun find(ctx: Context, keyId: String): UproxKey? = list(ctx).firstOrNull { it.id == keyId }

  private fun loadArray(prefs: SharedPreferences): JSONArray =
    runCatching { JSONArray(prefs.getString(KEY_LIST, "[]") ?: "[]") }.getOrElse { JSONArray() }
}
