/*
 * Fakes a door reader on Robolectric's Bluetooth shadows. reader registers a scan result carrying
 * the reader's service UUID, so it must run before a scan or access request starts. answerAsReader
 * plays the GATT peer: it waits for the phone's connection and exposes one writable characteristic
 * under the service. It then reports the link as connected and lets the caller hold back the write
 * acknowledgement. Call it after starting requestAccess, since it polls for the GATT that call
 * opens.
 */
package expo.modules.domonestuprox

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothGatt
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.Future

/** A reader in range of [adapter], advertising [service] (128-bit UUIDs go little-endian on air). */
fun reader(adapter: BluetoothAdapter, address: String, name: String, rssi: Int, service: UUID = UPROX_SERVICE_UUID): BluetoothDevice {
    val device = adapter.getRemoteDevice(address).also { shadowOf(it).setName(name) }
    // Big-endian layout: the 8 most significant bytes first, then the 8 least.
    val uuid = ByteBuffer.allocate(16).putLong(service.mostSignificantBits).putLong(service.leastSignificantBits).array()
    // One advertising structure: length 17 counts the type byte plus 16 UUID bytes, and type 0x07
    // is the complete list of 128-bit service UUIDs. Reversing the array puts the UUID in
    // over-the-air byte order.
    val advert = byteArrayOf(17, 0x07) + uuid.reversedArray()
    shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, ScanRecord.parseFromBytes(advert), rssi, 0))
    return device
}

/**
 * The reader's side once [pending] connects to [device]: it offers a writable characteristic and accepts the link.
 * It acknowledges the write when [acknowledge] runs the answer it is given.
 */
fun answerAsReader(device: BluetoothDevice, pending: Future<*>, acknowledge: (() -> Unit) -> Unit = { it() }): ShadowBluetoothGatt? {
    // Polls every 20 ms until the phone opens a GATT or the call finishes without one, as a
    // refused request does.
    while (shadowOf(device).bluetoothGatts.isEmpty() && !pending.isDone) Thread.sleep(20)
    // Returns null when no GATT was opened, or when more than one was.
    val gatt = shadowOf(shadowOf(device).bluetoothGatts.singleOrNull() ?: return null)
    val phone = gatt.gattCallback
    // Connection and discovery pass straight to the phone's callback; only the write
    // acknowledgement goes through acknowledge, so a test can hold it back.
    gatt.gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, state: Int) = phone.onConnectionStateChange(g, status, state)
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = phone.onServicesDiscovered(g, status)
        override fun onCharacteristicWrite(g: BluetoothGatt, ch: BluetoothGattCharacteristic, status: Int) = acknowledge { phone.onCharacteristicWrite(g, ch, status) }
    }
    // The characteristic has a random UUID on every run, so a passing access test shows the phone
    // does not look for a fixed characteristic UUID.
    gatt.addDiscoverableService(BluetoothGattService(UPROX_SERVICE_UUID, 0).apply {
        addCharacteristic(BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_WRITE, 0))
    })
    // The service is added before the link is reported, so it is there when the phone discovers
    // services after this connection callback.
    gatt.notifyConnection(device.address)
    return gatt
}
