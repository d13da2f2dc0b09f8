package expo.modules.domonestcar

/**
 * kind is matched exactly, so any value other than "door", including unknown kinds, requires
 * confirmation.
 */
data class Door(val id: String, val title: String, val subtitle: String?, val kind: String) {
    /** Devices other than plain doors need an explicit in-car confirmation before opening. */
    val needsConfirm: Boolean get() = kind != "door"
}
