package expo.modules.domonestcar

import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.car.app.CarAppService
import androidx.car.app.CarContext
import androidx.car.app.CarToast
import androidx.car.app.Screen
import androidx.car.app.Session
import androidx.car.app.validation.HostValidator

/** The car app's entry point: the car host binds it and shows the door list first. */
class DomonestCarService : CarAppService() {
    override fun createHostValidator(): HostValidator = HostValidator.ALLOW_ALL_HOSTS_VALIDATOR

    override fun onCreateSession(): Session = object : Session() {
        override fun onCreateScreen(intent: Intent): Screen = DoorsScreen(carContext)
    }
}

/**
 * Opens a no-confirmation door without leaving the car app. The command is
 * sent from a background thread and the result is shown as a CarToast.
 */
fun openInBackground(ctx: CarContext, door: Door) {
    val snap = DomonestStore.load(ctx)
    if (snap == null) {
        // No saved session.
        CarToast.makeText(ctx, "Увійдіть у застосунок Domonest на телефоні", CarToast.LENGTH_LONG).show()
        return
    }

    CarToast.makeText(ctx, "Відчиняю «${door.title}»…", CarToast.LENGTH_SHORT).show()

    // openDoor blocks for up to about 14 s of polling plus network timeouts, so it runs off the
    // main thread. The result toast is posted back to the main looper.
    Thread {
        val result = DomonestStore.openDoor(snap, door.id)
        Handler(Looper.getMainLooper()).post {
            CarToast.makeText(ctx, result, CarToast.LENGTH_LONG).show()
        }
    }.start()
}
