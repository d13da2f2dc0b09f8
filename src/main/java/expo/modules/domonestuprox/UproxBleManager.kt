/*
 * Finds U-PROX readers over BLE by scanning with filters for two service UUIDs and, for access,
 * connects to the first reader found and writes the mobile ID to a writable characteristic. Both
 * public entry points block the calling thread. discoverReaders sleeps through a fixed 3-second
 * scan. requestAccess waits up to 5 s for a scan hit, then connectAndSend waits up to 15 s for the
 * GATT callbacks. Those callbacks report back through a shared result string and a CountDownLatch,
 * and every step appends to sessionLog until clearLog empties it.
 */
package expo.modules.domonestuprox

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.ParcelUuid
import kotlinx.coroutines.Job
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

// UUID serwisów BLE czytników U-PROX
internal val UPROX_SERVICE_UUID = UUID.fromString("6DBA3E9E-F6E0-4B65-B6A8-1C259E306918")
/**
 * Both UUIDs go into one filter list, and a scan result matching either filter is reported.
 */
internal val UPROX_SERVICE_UUID2 = UUID.fromString("FDBA3E9E-F6E0-4B65-B6A8-1C259E306918")

class UproxBleManager(private val ctx: Context) {

  private var scanJob: Job? = null
  // Synchronized because log is called from scan and GATT callbacks as well as from the calling
  // thread.
  val sessionLog: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

  /**
   * Skanuje BLE i zwraca listę znalezionych czytników U-PROX.
   * Skan trwa 3 sekundy.
   */
  fun discoverReaders(): List<Map<String, Any>> {
    // A missing adapter, a disabled adapter and a missing scanner all return an empty list, so
    // callers see the same result as when no reader is nearby.
    val adapter = (ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter ?: return emptyList()
    if (!adapter.isEnabled) return emptyList()
    val readers = mutableListOf<Map<String, Any>>()

    (adapter.bluetoothLeScanner ?: return emptyList())
      .run {
        val f1 = ScanFilter.Builder().setServiceUuid(ParcelUuid(UPROX_SERVICE_UUID)).build()
        val f2 = ScanFilter.Builder().setServiceUuid(ParcelUuid(UPROX_SERVICE_UUID2)).build()
        val scanSettings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()

        // Low-latency scanning reports the same device repeatedly; add returns false for a known
        // MAC, so each reader is listed once with the RSSI of its first report.
        val discoveredAddresses = mutableSetOf<String>()

        val scanCb = object : android.bluetooth.le.ScanCallback() {
          override fun onScanResult(callbackType: Int, result: ScanResult) {
            val addr = result.device.address
            if (discoveredAddresses.add(addr)) {
              val name = result.device.name ?: "U-PROX Reader"
              readers.add(mapOf("address" to addr, "name" to name, "rssi" to result.rssi))
              log("BLE found: $name [$addr] rssi=${result.rssi}")
            }
          }
        }

        this.startScan(listOf(f1, f2), scanSettings, scanCb)
        // The calling thread is held for the full 3 s even if readers appear at once, and the list
        // is returned only after stopScan.
        Thread.sleep(3000)
        this.stopScan(scanCb)
      }
    return readers
  }

  /**
   * Szuka czytnika U-PROX przez BLE, łączy się i wysyła [mobileId] jako UTF-8.
   * @return "connected: MAC", "bluetoothPowerOff", "readerNotFound" lub "error: ..."
   */
  fun requestAccess(mobileId: String): String {
    // Unlike discoverReaders, each failure has its own string: no adapter gives "error: no
    // bluetooth", a disabled adapter "bluetoothPowerOff", no scanner "error: no scanner".
    val adapter = (ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
      ?: return "error: no bluetooth"

    if (!adapter.isEnabled) return "bluetoothPowerOff"

    val scanner = adapter.bluetoothLeScanner ?: return "error: no scanner"

    // Szukaj przez max 5 s
    var foundDevice: BluetoothDevice? = null
    // Count of 1 means the first matching result releases the wait, and the null check in the
    // callback ignores later results, so only the first device seen is used.
    val scanLatch = CountDownLatch(1)

    val filter1 = ScanFilter.Builder().setServiceUuid(ParcelUuid(UPROX_SERVICE_UUID)).build()
    val filter2 = ScanFilter.Builder().setServiceUuid(ParcelUuid(UPROX_SERVICE_UUID2)).build()
    val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()

    val scanCb = object : android.bluetooth.le.ScanCallback() {
      override fun onScanResult(callbackType: Int, result: ScanResult) {
        if (foundDevice == null) {
          foundDevice = result.device
          log("BLE scan found device: ${result.device.address}")
          scanLatch.countDown()
        }
      }
    }

    scanner.startScan(listOf(filter1, filter2), settings, scanCb)
    // Returns on the first hit or after 5 s; a timeout shows up as foundDevice still being null.
    scanLatch.await(5, TimeUnit.SECONDS)
    scanner.stopScan(scanCb)

    val device = foundDevice ?: return "readerNotFound"

    return connectAndSend(device, mobileId)
  }

  @SuppressLint("MissingPermission")
  private fun connectAndSend(device: BluetoothDevice, mobileId: String): String {
    // Stays "error: timeout" only if nothing releases the latch within 15 s; each callback sets
    // result before counting down.
    var result = "error: timeout"
    val done = CountDownLatch(1)

    val gattCb = object : android.bluetooth.BluetoothGattCallback() {
      override fun onConnectionStateChange(gatt: android.bluetooth.BluetoothGatt, status: Int, newState: Int) {
        log("BLE state: status=$status newState=$newState")
        when (newState) {
          // Connection alone is not enough; discoverServices leads to onServicesDiscovered, where
          // the write happens.
          android.bluetooth.BluetoothProfile.STATE_CONNECTED -> gatt.discoverServices()
          android.bluetooth.BluetoothProfile.STATE_DISCONNECTED -> {
            // A disconnect replaces only the default, so an earlier success or write error is kept
            // while a drop before any outcome becomes "error: disconnected".
            if (result == "error: timeout") result = "error: disconnected"
            done.countDown()
          }
        }
      }

      override fun onServicesDiscovered(gatt: android.bluetooth.BluetoothGatt, status: Int) {
        log("BLE services discovered: status=$status")
        // Szukaj serwisu z write characteristic
        for (service in gatt.services) {
          log("BLE service: ${service.uuid}")
          for (char in service.characteristics) {
            log("BLE char: ${char.uuid} props=${char.properties}")
            if (char.properties and android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE != 0 ||
                char.properties and android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0) {
              // Wysyłaj mobileId jako UTF-8
              char.value = mobileId.toByteArray(Charsets.UTF_8)
              // No-response is chosen whenever that property is present, so a characteristic with
              // both WRITE and WRITE_NO_RESPONSE is written without response.
              char.writeType = if (char.properties and android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0)
                android.bluetooth.BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
              else
                android.bluetooth.BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
              val ok = gatt.writeCharacteristic(char)
              log("BLE write to ${char.uuid}: ok=$ok")
              // A write without response succeeds once it is accepted for sending; a write with
              // response is reported by onCharacteristicWrite, which releases the latch.
              if (ok) {
                if (char.writeType == android.bluetooth.BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE) {
                  result = "connected: ${device.address}"
                  done.countDown()
                }
                // For a default write the latch stays up until onCharacteristicWrite; if
                // writeCharacteristic returned false, the loop moves on to the next writable
                // characteristic.
                return
              }
            }
          }
        }
        // Reached both when no characteristic is writable and when every write attempt was
        // refused.
        result = "error: no writable characteristic"
        gatt.disconnect()
        done.countDown()
      }

      override fun onCharacteristicWrite(gatt: android.bluetooth.BluetoothGatt, ch: android.bluetooth.BluetoothGattCharacteristic, status: Int) {
        log("BLE write result: ${ch.uuid} status=$status")
        // For example, status 133 yields "error: write failed 133".
        result = if (status == android.bluetooth.BluetoothGatt.GATT_SUCCESS) "connected: ${device.address}" else "error: write failed $status"
        gatt.disconnect()
        done.countDown()
      }
    }

    // autoConnect false makes a direct connection attempt, and TRANSPORT_LE keeps dual-mode
    // devices on LE.
    val gatt = device.connectGatt(ctx, false, gattCb, BluetoothDevice.TRANSPORT_LE)
    done.await(15, TimeUnit.SECONDS)
    // close runs on every path, including timeout, and result is read afterwards, so the returned
    // value is whatever the callbacks set before that point.
    gatt.close()

    return result
  }

  internal fun log(msg: String) { sessionLog.add(msg) }

  fun clearLog() { sessionLog.clear() }
}
