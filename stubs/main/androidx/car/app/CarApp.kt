// Stand-in for the Android for Cars App Library (androidx.car.app, not served here): the members the
// car app calls, and CarHost, which plays the car screen's host: it binds the app's CarAppService,
// starts its Session, shows the top screen's template and lets a run click it.
package androidx.car.app

import android.app.Service
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.IBinder
import android.widget.Toast
import androidx.car.app.constraints.ConstraintManager
import androidx.car.app.model.Template
import androidx.car.app.validation.HostValidator

class CarContext(base: Context, private val constraints: ConstraintManager) : ContextWrapper(base) {
    val screenManager = ScreenManager()

    fun <T : Any> getCarService(serviceClass: Class<T>): T =
        serviceClass.cast(if (serviceClass == ScreenManager::class.java) screenManager else constraints)!!
}

abstract class Screen(val carContext: CarContext) {
    val screenManager: ScreenManager get() = carContext.screenManager
    abstract fun onGetTemplate(): Template
}

class ScreenManager {
    private val stack = ArrayDeque<Screen>()
    val top: Screen get() = stack.last()

    fun push(screen: Screen) { stack.addLast(screen) }

    /** The root screen stays, as on a real host. */
    fun pop() { if (stack.size > 1) stack.removeLast() }
}

/** Shown as an Android Toast. */
class CarToast private constructor(private val toast: Toast) {
    fun show() = toast.show()

    companion object {
        const val LENGTH_SHORT = Toast.LENGTH_SHORT
        const val LENGTH_LONG = Toast.LENGTH_LONG
        fun makeText(ctx: CarContext, text: CharSequence, duration: Int) = CarToast(Toast.makeText(ctx, text, duration))
    }
}

abstract class Session {
    lateinit var carContext: CarContext
    abstract fun onCreateScreen(intent: Intent): Screen
}

abstract class CarAppService : Service() {
    abstract fun createHostValidator(): HostValidator
    abstract fun onCreateSession(): Session
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val SERVICE_INTERFACE = "androidx.car.app.CarAppService"
    }
}

/** The car host: binds the CarAppService that the manifest declares; listLimit is its list row limit. */
class CarHost(private val context: Context, listLimit: Int = 6) {
    val carContext = CarContext(context, ConstraintManager(listLimit))

    fun bind(): CarHost {
        val intent = Intent(CarAppService.SERVICE_INTERFACE).setPackage(context.packageName)
        val info = context.packageManager.queryIntentServices(intent, 0).single().serviceInfo
        val service = Class.forName(info.name).getDeclaredConstructor().newInstance() as CarAppService
        check(service.createHostValidator().isValidHost(context.packageName)) { "host not allowed" }
        val session = service.onCreateSession().also { it.carContext = carContext }
        carContext.screenManager.push(session.onCreateScreen(intent))
        return this
    }

    fun template(): Template = carContext.screenManager.top.onGetTemplate()
}
