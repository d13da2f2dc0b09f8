// Stand-in for androidx.core's shortcut helpers (not served here): hands on to the framework's
// ShortcutManager.
package androidx.core.content.pm

import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager

class ShortcutInfoCompat private constructor(val info: ShortcutInfo) {
    class Builder(ctx: Context, id: String) {
        private val builder = ShortcutInfo.Builder(ctx, id)
        fun setShortLabel(label: CharSequence) = apply { builder.setShortLabel(label) }
        fun setLongLabel(label: CharSequence) = apply { builder.setLongLabel(label) }
        fun setIntent(intent: Intent) = apply { builder.setIntent(intent) }
        /**
         * Unlike androidx, whose build() throws when the short label is empty or no intent is set,
         * nothing is checked here.
         */
        fun build() = ShortcutInfoCompat(builder.build())
    }
}

object ShortcutManagerCompat {
    private fun manager(ctx: Context) = ctx.getSystemService(ShortcutManager::class.java)!!

    fun setDynamicShortcuts(ctx: Context, shortcuts: List<ShortcutInfoCompat>): Boolean =
        manager(ctx).setDynamicShortcuts(shortcuts.map { it.info })

    fun removeAllDynamicShortcuts(ctx: Context) = manager(ctx).removeAllDynamicShortcuts()
}
