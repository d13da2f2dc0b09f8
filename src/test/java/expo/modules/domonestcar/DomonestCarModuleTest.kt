/*
 * Tests the car module's Expo functions through ExpoHost: setSnapshot stores the snapshot and
 * publishes dynamic shortcuts, clearSnapshot removes both, and invalid JSON leaves neither. Each
 * check reads the framework ShortcutManager and the module store directly, after get() has waited
 * for the call to finish.
 */
package expo.modules.domonestcar

import android.content.pm.ShortcutManager
import expo.modules.kotlin.modules.ExpoHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DomonestCarModuleTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = ExpoHost(app)
    private val shortcuts get() = app.getSystemService(ShortcutManager::class.java)!!.dynamicShortcuts

    private fun setSnapshot(json: String) = host.call("DomonestCar", "setSnapshot", json).get()

    @Test
    fun setSnapshotPublishesUpToFourPlainDoorsAndReplacesTheSet() {
        // Six doors: the gate is skipped and only four of the five plain doors become shortcuts.
        // The ids are sorted because their order is not checked. No door is opened here, so the
        // API address is never used.
        setSnapshot(snapshotJson("http://127.0.0.1:1", "t", doorJson("g", "gate"), doorJson("1"), doorJson("2"), doorJson("3"), doorJson("4"), doorJson("5")))
        assertEquals(listOf("door-1", "door-2", "door-3", "door-4"), shortcuts.map { it.id }.sorted())
        for (s in shortcuts) {
            assertEquals(OpenDoorActivity::class.java.name, s.intent!!.component!!.className)
            assertEquals(s.id.removePrefix("door-"), s.intent!!.getStringExtra("doorId"))
            // Each shortcut carries its door id and a nonce that the store accepts, which the
            // activity later checks.
            assertTrue(DomonestStore.nonceValid(app, s.intent!!.getStringExtra("nonce")))
        }

        // A second snapshot replaces the published set rather than adding to it: only door-7 is
        // left.
        setSnapshot(snapshotJson("http://127.0.0.1:1", "t", doorJson("7")))
        assertEquals(listOf("door-7"), shortcuts.map { it.id })
    }

    @Test
    fun clearSnapshotRemovesSnapshotAndShortcuts() {
        setSnapshot(snapshotJson("http://127.0.0.1:1", "t", doorJson("1")))
        assertNotNull(DomonestStore.load(app))
        // Audio is switched on before clearing, and clearSnapshot must still remove the snapshot
        // and every shortcut.
        host.call("DomonestCar", "setWebRTCAudioEnabled", true).get()

        host.call("DomonestCar", "clearSnapshot").get()
        assertNull(DomonestStore.load(app))
        assertEquals(0, shortcuts.size)
    }

    @Test
    fun invalidSnapshotLeavesNothingToLoadAndNoShortcuts() {
        setSnapshot(snapshotJson("http://127.0.0.1:1", "t", doorJson("1")))
        // A bad snapshot does not keep the previous one: the stored snapshot and its shortcuts are
        // both gone.
        setSnapshot("{not json")
        assertNull(DomonestStore.load(app))
        assertEquals(0, shortcuts.size)
    }
}
