// Stand-in for the car library's HostValidator (androidx.car.app, not served here): decides which
// host packages may bind the car app; only the allow-all validator is called.
package androidx.car.app.validation

class HostValidator private constructor() {
    fun isValidHost(hostPackage: String): Boolean = true

    companion object {
        @JvmField val ALLOW_ALL_HOSTS_VALIDATOR = HostValidator()
    }
}
