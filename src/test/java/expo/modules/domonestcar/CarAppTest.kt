/*
 * Tests the car screen against snapshots written straight into the module's preferences. The test
 * server records each door it is asked to open. Each CarHost.template() call rebuilds the top
 * screen's template, so a snapshot stored after binding shows on the next read without binding
 * again. The tests cover the list's empty messages and host row limit, opening a plain door from a
 * tap, and the confirmation screen that gate-kind doors get.
 */
package expo.modules.domonestcar

import androidx.car.app.CarHost
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.MessageTemplate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import stubs.DomonestApiServer

@RunWith(RobolectricTestRunner::class)
class CarAppTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Only d1 and g exist on the server; d3 is only ever listed, never opened.
     */
    private val server = DomonestApiServer("tok").apply {
        devices["d1"] = DomonestApiServer.Device(); devices["g"] = DomonestApiServer.Device()
    }

    @After fun stop() = server.close()

    /**
     * commit() writes synchronously, so the next template read already sees the snapshot.
     */
    private fun store(vararg doors: String) =
        DomonestStore.prefs(app).edit().putString("snapshot.v1", snapshotJson(server.url, "tok", *doors)).commit()

    private fun CarHost.list() = (template() as ListTemplate).singleList!!

    @Test
    fun doorListFollowsSnapshotAndHostLimit() {
        // A host limit of 2 rows: three doors are stored below but only the first two are listed.
        val host = CarHost(app, listLimit = 2).bind()
        assertTrue(host.carContext.screenManager.top is DoorsScreen)
        // With no snapshot stored the list asks the user to sign in on the phone; an empty stored
        // snapshot gives a different "no doors to open" message, so the two cases stay apart.
        assertEquals("Увійдіть у застосунок Domonest на телефоні", host.list().noItemsMessage)
        store()
        assertEquals("Немає дверей, які можна відчинити", host.list().noItemsMessage)
        store(doorJson("d1", subtitle = "Під’їзд 1"), doorJson("g", "gate"), doorJson("d3"))
        assertEquals(listOf("Door d1", "Door g"), host.list().items.map { it.title })
        // A subtitle becomes the row's one text line; a door without a subtitle gets no text.
        assertEquals(listOf(listOf("Під’їзд 1"), emptyList()), host.list().items.map { it.texts })
    }

    @Test
    fun tappingPlainDoorOpensIt() {
        store(doorJson("d1"))
        CarHost(app).bind().list().items.single().onClickListener!!.onClick()
        assertEquals("Відчиняю «Door d1»…", ShadowToast.getTextOfLatestToast())
        // The opening toast is the first one shown, so awaitToast(1) waits for the second, which
        // carries the result.
        assertEquals("Двері відчинено", awaitToast(1))
        assertEquals(listOf("d1"), server.opens)
    }

    @Test
    fun doorNeedingConfirmationOpensOnlyWhenConfirmed() {
        store(doorJson("g", "gate"))
        val host = CarHost(app).bind()
        // Clicks the row, checks the confirmation message, picks the action titled choice, and
        // expects either choice to pop back to the door list.
        fun confirm(choice: String) {
            host.list().items.single().onClickListener!!.onClick()
            val confirm = host.template() as MessageTemplate
            assertEquals("Відчинити «Door g»?", confirm.message)
            confirm.actions.single { it.title == choice }.onClickListener!!.onClick()
            assertTrue(host.carContext.screenManager.top is DoorsScreen)
        }
        confirm("Скасувати")
        // Cancelling shows no toast and sends nothing.
        assertEquals(0, ShadowToast.shownToastCount())
        confirm("Відчинити")
        // No toast came before confirming, so the opening toast is the first and awaitToast(1)
        // waits for the result.
        assertEquals("Двері відчинено", awaitToast(1))
        assertEquals(listOf("g"), server.opens)
    }
}
