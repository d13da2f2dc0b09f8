package expo.modules.domonestcar

/**
 * API base + token + wybrane uchwyty.
 */
class Snapshot(
  val apiUrl: String,
  val token: String,
  val doors: List<Door>,
)
