/*
 * Drives each entry point once in one Robolectric run and prints what comes back. It seeds the
 * door API server with three devices and the key server with one activation code. It then
 * publishes a snapshot through the Expo module and launches the first dynamic shortcut as a
 * launcher would. Next it binds the car host and clicks a row. Last, it activates a key and
 * requests access through a simulated BLE reader. The order matters: shortcuts and car rows come
 * from the snapshot set first, and requestAccess needs the key that activation stored.
 */
package expo.modules

import android.bluetooth.BluetoothManager
import android.content.pm.ShortcutManager
import androidx.car.app.CarHost
import androidx.car.app.model.ListTemplate
import expo.modules.domonestcar.awaitToast
import expo.modules.domonestcar.doorJson
import expo.modules.domonestcar.launch
import expo.modules.domonestcar.snapshotJson
import expo.modules.domonestuprox.answerAsReader
import expo.modules.domonestuprox.reader
import expo.modules.kotlin.modules.ExpoHost
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.DomonestApiServer
import stubs.UproxServer

/** The start: plays each host once (Expo app, launcher, car screen, a BLE reader) and prints what comes back. */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val api = DomonestApiServer("demo-token")
        listOf("entrance", "garage", "barrier").forEach { api.devices[it] = DomonestApiServer.Device() }
        // The code is issued under the production host name, so activateByCode with "production"
        // below accepts it; UproxKeysTest shows a code issued only for the qa host being rejected
        // under production.
        UproxServer.issue("prod-mobileid-api.u-prox.systems", "DEMO-0012345678")

        val expo = ExpoHost(app)
        println("Expo modules: ${expo.modules.keys}")
        // The barrier door has kind "gate", so only entrance and garage become shortcuts. get()
        // blocks until the call finishes, so the shortcuts exist before they are read.
        expo.call("DomonestCar", "setSnapshot", snapshotJson(api.url, "demo-token",
            doorJson("entrance", subtitle = "Під’їзд 1"), doorJson("garage"), doorJson("barrier", "gate"))).get()
        val shortcuts = app.getSystemService(ShortcutManager::class.java)!!.dynamicShortcuts
        println("Shortcuts: ${shortcuts.map { it.shortLabel }}")

        launch(app, shortcuts.first().intent!!)
        // Launching shows the opening toast at once, then the result arrives as a second toast;
        // awaitToast(1) runs the looper until that second one appears.
        println("Launcher: ${ShadowToast.getTextOfLatestToast()} → ${awaitToast(1)}")

        val car = CarHost(app).bind()
        val rows = (car.template() as ListTemplate).singleList!!.items
        println("Car list: ${rows.map { it.title + it.texts.map { t -> " ($t)" }.joinToString("") }}")
        rows.single { it.title == "Door garage" }.onClickListener!!.onClick()
        // Two toasts came from the launcher and the row click adds a third, so awaitToast(3) waits
        // for the fourth, the car's result.
        println("Car: ${ShadowToast.getTextOfLatestToast()} → ${awaitToast(3)}")

        println("activateByCode: ${expo.call("DomonestUprox", "activateByCode", "DEMO-0012345678", "production").get()}")
        println("listKeys: ${expo.call("DomonestUprox", "listKeys").get()}")
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter.also { shadowOf(it).setEnabled(true) }
        val device = reader(adapter, "C0:FF:EE:00:00:01", "U-PROX Entrance", -48)
        // The call is started before the reader answers; answerAsReader polls until the phone has
        // opened a GATT link. The key id is the one activating DEMO-0012345678 stores, following
        // the pattern UproxKeysTest checks.
        val access = expo.call("DomonestUprox", "requestAccess", "uprox-12345678")
        answerAsReader(device, access)
        println("requestAccess: ${access.get()}")
        api.close()
    }
}
