// Stand-in for the phone's NFC service behind CardEmulation: a Robolectric shadow that keeps the
// AIDs registered for each service and category, so the NFC stack can route a reader's SELECT.
package stubs

import android.content.ComponentName
import android.nfc.cardemulation.CardEmulation
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCardEmulation

@Implements(CardEmulation::class)
class ShadowAidRouting : ShadowCardEmulation() {
    @Implementation
    protected fun registerAidsForService(service: ComponentName, category: String, aids: List<String>): Boolean {
        routes[service to category] = aids.toList()
        return true
    }

    @Implementation
    protected fun getAidsForService(service: ComponentName, category: String): List<String>? = routes[service to category]

    companion object {
        private val routes = java.util.concurrent.ConcurrentHashMap<Pair<ComponentName, String>, List<String>>()
    }
}
