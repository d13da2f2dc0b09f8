package expo.modules.domonestcar

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast

/**
 * Opens a no-confirmation door named by the intent's "doorId" extra. Sends
 * the open command from a background thread and shows a toast.
 *
 * Anything that is not a known door without confirmation just closes, so
 * devices that need confirmation can only be opened from the car list.
 */
class OpenDoorActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Require the per-install nonce so a door id alone is not enough to
        // open a door.
        val nonce = intent?.getStringExtra("nonce")
        // The nonce is checked before any door lookup. A failed check shows the same text as an
        // unknown door.
        if (!DomonestStore.nonceValid(this, nonce)) {
            Toast.makeText(this, "Відкрийте застосунок Domonest, щоб відчинити.", Toast.LENGTH_LONG).show()
            finish(); return
        }

        val id = intent?.getStringExtra("doorId")
        val snap = DomonestStore.load(this)
        val door = snap?.doors?.firstOrNull { it.id == id }

        // needsConfirm doors are refused here too, so they open only from the car list.
        if (snap == null || door == null || door.needsConfirm) {
            Toast.makeText(this, "Відкрийте застосунок Domonest, щоб відчинити.", Toast.LENGTH_LONG).show()
            finish()
            return
        }

        Toast.makeText(this, "Відчиняю «${door.title}»…", Toast.LENGTH_SHORT).show()
        // The application context is used because the activity finishes before the result arrives.
        val appCtx = applicationContext
        Thread {
            val result = DomonestStore.openDoor(snap, door.id)
            Handler(Looper.getMainLooper()).post {
                Toast.makeText(appCtx, result, Toast.LENGTH_LONG).show()
            }
        }.start()
        // Finishes right away; the thread keeps running and shows its result toast on its own.
        finish()
    }
}
