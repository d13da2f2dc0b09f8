/*
 * Tests key activation and removal through the key module. The key server is given one code per
 * environment host. Activation trims the code and only accepts it in the environment it was issued
 * for. It refuses a second key from the same code, and every refusal leaves the stored list
 * unchanged. removeKey reports whether anything was removed.
 */
package expo.modules.domonestuprox

import expo.modules.kotlin.modules.ExpoHost
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.UproxServer

@RunWith(RobolectricTestRunner::class)
class UproxKeysTest {
    private val host = ExpoHost(RuntimeEnvironment.getApplication())

    private fun call(function: String, vararg args: Any?) = host.call("DomonestUprox", function, *args).get()
    private fun keys() = call("listKeys")

    @Test
    fun activationStoresOneKeyPerCodeAndEnvironment() {
        UproxServer.issue("prod-mobileid-api.u-prox.systems", "P-0012345678")
        UproxServer.issue("qa-mobileid-api.u-prox.systems", "Q-87654321")

        // Surrounding spaces are trimmed, and code P-0012345678 yields a key with id
        // uprox-12345678 and the default name.
        assertEquals("success", call("activateByCode", " P-0012345678 ", "production"))
        val key = mapOf("id" to "uprox-12345678", "code" to "P-0012345678", "name" to "U-PROX Key")
        assertEquals(listOf(key), keys())
        // The same code again in the same environment is refused as a duplicate rather than stored
        // twice.
        assertEquals("keyTypeAlreadyExists", call("activateByCode", "P-0012345678", "production"))
        // A qa-issued code, an unknown code, and a blank code in development are all answered
        // "rejected".
        assertEquals("rejected", call("activateByCode", "Q-87654321", "production"))
        assertEquals("rejected", call("activateByCode", "P-unknown", "production"))
        assertEquals("rejected", call("activateByCode", "  ", "development"))
        assertEquals(listOf(key), keys())

        // In its own environment the qa code is accepted; the list then holds both keys, in
        // activation order.
        assertEquals("success", call("activateByCode", "Q-87654321", "qa"))
        assertEquals(listOf("uprox-12345678", "uprox-87654321"), (keys() as List<*>).map { (it as Map<*, *>)["id"] })
    }

    @Test
    fun removeKeyAnswersWhetherAKeyWent() {
        UproxKeyStore.save(RuntimeEnvironment.getApplication(), UproxKey("uprox-1", "1", "U-PROX Key"))
        // The first removal reports true; the second finds nothing and reports false.
        assertEquals(true, call("removeKey", "uprox-1"))
        assertEquals(false, call("removeKey", "uprox-1"))
        assertEquals(emptyList<Any>(), keys())
    }
}
