/*
 * Tests opening doors from outside the app. OpenDoorActivity is started from a published shortcut,
 * or from hand-made intents that must be refused. DomonestStore.openDoor is called directly for
 * each server outcome. The server's opens list shows which requests actually reached it, so the
 * refusals can be checked to send nothing.
 */
package expo.modules.domonestcar

import android.content.Intent
import android.content.pm.ShortcutManager
import expo.modules.kotlin.modules.ExpoHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import stubs.DomonestApiServer
import stubs.DomonestApiServer.Device

@RunWith(RobolectricTestRunner::class)
class DoorOpeningTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = DomonestApiServer("tok").apply { devices["d1"] = Device(); devices["g"] = Device() }

    @After fun stop() = server.close()

    /**
     * Publishes d1 (plain) and g (gate), so exactly one shortcut, for d1, appears.
     */
    private fun publish() = ExpoHost(app).call("DomonestCar", "setSnapshot",
        snapshotJson(server.url, "tok", doorJson("d1"), doorJson("g", "gate"))).get()

    @Test
    fun shortcutOpensItsDoor() {
        publish()
        val shortcut = app.getSystemService(ShortcutManager::class.java)!!.dynamicShortcuts.single()
        // The activity shows the opening toast and finishes at once; the result comes later as a
        // second toast.
        val activity = launch(app, shortcut.intent!!)
        assertEquals("Відчиняю «Door d1»…", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
        assertEquals("Двері відчинено", awaitToast(1))
        assertEquals(listOf("d1"), server.opens)
    }

    @Test
    fun refusedWithoutNonceOrForDoorsNeedingConfirmation() {
        publish()
        val nonce = DomonestStore.shortcutNonce(app)
        // Four refusals: a wrong nonce, no nonce, a valid nonce for a door that needs
        // confirmation, and a valid nonce for a door not in the snapshot. Each gets the same "open
        // the app" toast.
        for ((door, given) in listOf("d1" to "wrong", "d1" to null, "g" to nonce, "unknown" to nonce)) {
            launch(app, Intent(app, OpenDoorActivity::class.java).putExtra("doorId", door).putExtra("nonce", given))
            assertEquals("Відкрийте застосунок Domonest, щоб відчинити.", ShadowToast.getTextOfLatestToast())
        }
        assertEquals(emptyList<String>(), server.opens)
    }

    @Test
    fun openDoorMapsEachOutcome() {
        server.devices.putAll(mapOf(
            "noGrant" to Device(grant = false), "offline" to Device(agentOnline = false),
            "noOpen" to Device(canOpen = false), "restricted" to Device(restricted = true),
            "broken" to Device(answer = "error"), "silent" to Device(answer = null),
        ))
        // The trailing slash on the URL must still reach the server. The door list is empty, so
        // openDoor works from the id alone without looking the door up in the snapshot.
        val snap = Snapshot(server.url + "/", "tok", emptyList())
        // "missing" has no device on the server and maps to the send-failure message; every other
        // id is registered with one failing condition.
        val expected = mapOf(
            "d1" to "Двері відчинено",
            "noGrant" to "У вас немає доступу до цих дверей.",
            "offline" to "Об’єкт не підключений до платформи.",
            "noOpen" to "Ці двері не підтримують відчинення.",
            "restricted" to "Доступ обмежено адміністратором.",
            "missing" to "Не вдалося надіслати команду.",
            "broken" to "Пристрій повідомив про помилку.",
            "silent" to "Пристрій не відповів вчасно.",
        )
        for ((id, message) in expected) assertEquals(id, message, DomonestStore.openDoor(snap, id))
        assertEquals("Увійдіть у застосунок Domonest.", DomonestStore.openDoor(snap.copy(token = "old"), "d1"))
        // Nothing is expected to listen on port 1, so this maps to the no-connection message.
        assertEquals("Немає зв’язку з сервером.", DomonestStore.openDoor(snap.copy(apiUrl = "http://127.0.0.1:1"), "d1"))
        // Only d1, broken and silent reach the open request; the other outcomes are settled before
        // the server records an open.
        assertEquals(listOf("d1", "broken", "silent"), server.opens)
    }
}
