/*
 * Holds one stored key's id, code and display name.
 */
package expo.modules.domonestuprox

data class UproxKey(val id: String, val code: String, val name: String)
