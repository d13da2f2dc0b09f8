/*
 * Shows a car-screen prompt asking the driver to confirm opening the given door, with its title in
 * the message. Choosing to open calls openInBackground and then pops this screen. Cancel, or the
 * back header action, only pops it.
 */
package expo.modules.domonestcar

import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.MessageTemplate
import androidx.car.app.model.Template

class ConfirmScreen(ctx: CarContext, private val door: Door): Screen(ctx) {
    override fun onGetTemplate(): Template {
        return MessageTemplate.Builder("Відчинити «${door.title}»?")
            .setTitle("Підтвердіть")
            .setHeaderAction(Action.BACK)
            .addAction(Action.Builder().setTitle("Відчинити").setOnClickListener {
                openInBackground(carContext, door)
                screenManager.pop()
            }.build())
            .addAction(Action.Builder().setTitle("Скасувати").setOnClickListener {
                screenManager.pop()
            }.build())
            .build()
    }
}
