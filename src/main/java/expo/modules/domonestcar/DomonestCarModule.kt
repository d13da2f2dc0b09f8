/*
 * Expo module that lets JavaScript save or clear a JSON snapshot in DomonestStore preferences
 * under the key "snapshot.v1". Saving also rebuilds the launcher's dynamic shortcuts from the
 * stored snapshot, and clearing removes them all. Shortcut errors are caught, so the preference
 * write still happens.
 */
package expo.modules.domonestcar

import android.content.Context
import android.content.Intent
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class DomonestCarModule : Module() {
    override fun definition() = ModuleDefinition {
        Name("DomonestCar")

        Function("setSnapshot") { json: String ->
            appContext.reactContext?.let { ctx ->
                DomonestStore.prefs(ctx).edit().putString("snapshot.v1", json).apply()
                // runCatching keeps a shortcut failure from turning a completed snapshot save into
                // an error for the JavaScript caller.
                runCatching { publishShortcuts(ctx, json) }
            }
        }

        Function("clearSnapshot") {
            appContext.reactContext?.let { ctx ->
                DomonestStore.prefs(ctx).edit().remove("snapshot.v1").apply()
                runCatching { ShortcutManagerCompat.removeAllDynamicShortcuts(ctx) }
            }
        }

        // Accepted for API compatibility; the value is not used
        Function("setWebRTCAudioEnabled") { enabled: Boolean ->
        }
    }

    private fun publishShortcuts(ctx: Context, json: String) {
        val snap = DomonestStore.load(ctx)
        // Keeps only doors that need no confirmation, capped at four. For example, 6 doors with 2
        // needing confirmation leave 4. A null snapshot or null door list gives an empty list,
        // which removes every dynamic shortcut.
        val items = snap?.doors?.filter { !it.needsConfirm }?.take(4) ?: emptyList()
        val nonce = DomonestStore.shortcutNonce(ctx)
        // Shortcut ids are "door-" plus the door id. Short labels are cut to 24 characters. Each
        // intent carries both the doorId and the shared nonce.
        val shortcuts = items.map { d ->
            ShortcutInfoCompat.Builder(ctx, "door-${d.id}")
                .setShortLabel(d.title.take(24))
                .setLongLabel("Відчинити: ${d.title}")
                .setIntent(
                    Intent(ctx, OpenDoorActivity::class.java)
                        .setAction(Intent.ACTION_VIEW)
                        .putExtra("doorId", d.id)
                        .putExtra("nonce", nonce)
                )
                .build()
        }
        // Replaces the whole dynamic set, so doors no longer listed lose their shortcuts.
        ShortcutManagerCompat.setDynamicShortcuts(ctx, shortcuts)
    }
}
