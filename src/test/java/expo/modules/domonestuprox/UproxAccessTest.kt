/*
 * Tests the access side of the key module. requestAccess writes the key's mobile id to a BLE
 * reader and arms the NFC card with that id. Refusals are checked in order, and reader discovery
 * keeps each address once. UproxNfcService keeps its active id and session log in static fields
 * that outlive each test. So tests clear the traces or reset the id before relying on them.
 */
package expo.modules.domonestuprox

import android.bluetooth.BluetoothManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.cardemulation.CardEmulation
import android.nfc.cardemulation.HostApduService
import expo.modules.kotlin.modules.ExpoHost
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNfcAdapter
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

@RunWith(RobolectricTestRunner::class)
class UproxAccessTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Each test starts with Bluetooth on; requestAccessRefusals turns it off for its last checks.
     */
    private val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter.also { shadowOf(it).setEnabled(true) }
    private val host = ExpoHost(app)

    private fun call(function: String, vararg args: Any?) = host.call("DomonestUprox", function, *args).get()

    @Test
    fun requestAccessSendsTheKeyAndArmsTheNfcCard() {
        // The trace log is static and shared across tests, so it is emptied before this test
        // counts entries.
        call("clearTraces")
        UproxKeyStore.save(app, UproxKey("uprox-12345678", "0012345678", "U-PROX Key"))
        val device = reader(adapter, "00:11:22:33:44:55", "Door reader", -50)
        val access = host.call("DomonestUprox", "requestAccess", "uprox-12345678")
        var acknowledge: (() -> Unit)? = null
        // The write acknowledgement is captured instead of run, so the call stays pending until
        // acknowledge is invoked.
        val gatt = answerAsReader(device, access) { acknowledge = it }!!
        // A write with response is done only once the reader acknowledges it.
        assertThrows(TimeoutException::class.java) { access.get(500, TimeUnit.MILLISECONDS) }
        acknowledge!!()
        assertEquals("connected: 00:11:22:33:44:55", access.get())
        // The bytes written to the reader are the key's mobile id as text, not its key id.
        assertArrayEquals("0012345678".toByteArray(), gatt.latestWrittenBytes)

        // The NFC stack routes a reader's SELECT to the service that holds the AID.
        ShadowNfcAdapter.setNfcHardwareExists(true)
        // Both NFC features are declared so that registerNfcAid returns true.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true)
        assertEquals(true, call("registerNfcAid", "F0010203040506"))
        val routing = Intent(HostApduService.SERVICE_INTERFACE).setPackage(app.packageName)
        // The card service is found through the manifest's HostApduService declaration, as the NFC
        // stack finds it.
        val component = app.packageManager.queryIntentServices(routing, 0).single().serviceInfo.let { ComponentName(it.packageName, it.name) }
        val cards = CardEmulation.getInstance(NfcAdapter.getDefaultAdapter(app))
        assertEquals(listOf("F0010203040506"), cards.getAidsForService(component, CardEmulation.CATEGORY_OTHER))
        val card = Robolectric.buildService(Class.forName(component.className).asSubclass(HostApduService::class.java)).create().get()
        // SELECT by AID: CLA 00, INS A4, P1 04, P2 00, Lc 07, the seven AID bytes F0 01 02 03 04
        // 05 06, Le 00. requestAccess left 0012345678 active, so the answer is those ten ASCII
        // bytes followed by 90 00.
        val select = byteArrayOf(0x00, 0xA4.toByte(), 0x04, 0x00, 0x07, 0xF0.toByte(), 1, 2, 3, 4, 5, 6, 0x00)
        assertArrayEquals("0012345678".toByteArray() + byteArrayOf(0x90.toByte(), 0x00), card.processCommandApdu(select, null))
        // INS B0 is not a SELECT, so only 6D 00 comes back, with no id.
        assertArrayEquals(byteArrayOf(0x6D, 0x00), card.processCommandApdu(byteArrayOf(0x00, 0xB0.toByte(), 0, 0), null))
        card.onDeactivated(HostApduService.DEACTIVATION_LINK_LOSS)

        val traces = call("traces") as List<*>
        val firstNfc = traces.indexOfFirst { (it as String).startsWith("NFC") }
        // BLE entries come first. firstNfc > 0 also fails when there is no NFC entry (indexOfFirst
        // gives -1) or no BLE entry before it.
        assertTrue(traces.take(firstNfc).all { (it as String).startsWith("BLE") } && firstNfc > 0)
        // Three NFC entries: the two APDU exchanges and the deactivation.
        assertEquals(3, traces.size - firstNfc)
        call("clearTraces")
        assertEquals(emptyList<Any>(), call("traces"))
    }

    @Test
    fun nfcCardWithoutAnActiveKeyAnswersNotFound() {
        // The active id is static and another test may have armed it, so it is reset first.
        UproxNfcService.setActiveMobileId(null)
        // A one-byte AID is enough, since the service only checks CLA, INS and P1; with no active
        // id it answers 6A 82.
        val select = byteArrayOf(0x00, 0xA4.toByte(), 0x04, 0x00, 0x01, 0x01)
        assertArrayEquals(byteArrayOf(0x6A, 0x82.toByte()), Robolectric.buildService(UproxNfcService::class.java).create().get().processCommandApdu(select, null))
    }

    @Test
    fun requestAccessRefusals() {
        // The order of refusals: an unknown key id comes first. A saved key with no reader in
        // range gives readerNotFound. With Bluetooth off, the same call gives bluetoothPowerOff.
        assertEquals("keyNotFound", call("requestAccess", "uprox-none"))
        UproxKeyStore.save(app, UproxKey("uprox-1", "1", "U-PROX Key"))
        assertEquals("readerNotFound", call("requestAccess", "uprox-1"))
        shadowOf(adapter).setEnabled(false)
        assertEquals("bluetoothPowerOff", call("requestAccess", "uprox-1"))
        // With Bluetooth off, discovery gives an empty list rather than failing.
        assertEquals(emptyList<Any>(), call("discoverReaders"))
    }

    @Test
    fun discoverReadersListsEachReaderOnce() {
        reader(adapter, "00:00:00:00:00:01", "Gate", -40)
        // Same address twice with different signal: it must be listed once.
        reader(adapter, "00:00:00:00:00:01", "Gate", -45)
        reader(adapter, "00:00:00:00:00:02", "Lobby", -70, UPROX_SERVICE_UUID2)
        // The second service UUID counts as a reader; an unrelated UUID is left out.
        reader(adapter, "00:00:00:00:00:03", "Speaker", -30, UUID.randomUUID())
        val readers = (call("discoverReaders") as List<*>).sortedBy { (it as Map<*, *>)["address"] as String }
        assertEquals(listOf("Gate", "Lobby"), readers.map { (it as Map<*, *>)["name"] })
        assertEquals(listOf("00:00:00:00:00:01", "00:00:00:00:00:02"), readers.map { (it as Map<*, *>)["address"] })
        // Which of the two scans is kept is not fixed, so either RSSI is accepted.
        assertTrue((readers[0] as Map<*, *>)["rssi"] in setOf(-40, -45))
    }
}
