/*
 * Builds the car's door list from the saved snapshot each time the host asks for a template. Rows
 * are capped by the host's list limit, and tapping a row either pushes ConfirmScreen for devices
 * whose kind is not "door" or sends the open command at once through openInBackground.
 */
package expo.modules.domonestcar

import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.constraints.ConstraintManager
import androidx.car.app.model.Action
import androidx.car.app.model.ItemList
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template

class DoorsScreen(ctx: CarContext) : Screen(ctx) {
    override fun onGetTemplate(): Template {
        val snap = DomonestStore.load(carContext)

        // The host caps list rows; slice to its content limit (6 if it
        // can't be read).
        val rowLimit = runCatching {
            // If this call throws, 6 is used; for example 9 saved doors with a limit of 6 shows
            // the first 6 and drops the rest.
            carContext.getCarService(ConstraintManager::class.java)
                .getContentLimit(ConstraintManager.CONTENT_LIMIT_TYPE_LIST)
        }.getOrDefault(6)

        val list = ItemList.Builder()
        val doors = snap?.doors.orEmpty().take(rowLimit)
        if (doors.isEmpty()) {
            // A missing snapshot and an empty door list are told apart: only a null snapshot asks
            // the driver to sign in on the phone.
            list.setNoItemsMessage(
                if (snap == null) "Увійдіть у застосунок Domonest на телефоні"
                else "Немає дверей, які можна відчинити",
            )
        } else {
            for (door in doors) {
                val row = Row.Builder().setTitle(door.title)
                door.subtitle?.let { row.addText(it) }
                // Each listener captures its own door from the loop, so a tap acts on that row's
                // device.
                row.setOnClickListener {
                    if (door.needsConfirm) screenManager.push(ConfirmScreen(carContext, door))
                    else openInBackground(carContext, door)
                }
                list.addItem(row.build())
            }
        }

        return ListTemplate.Builder()
            .setTitle("Двері")
            .setHeaderAction(Action.APP_ICON)
            .setSingleList(list.build())
            .build()
    }
}
