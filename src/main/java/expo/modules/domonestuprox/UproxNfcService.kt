package expo.modules.domonestuprox

import android.nfc.cardemulation.HostApduService
import android.os.Bundle
import java.util.Collections

/**
 * NFC card emulation: a reader that selects the registered AID gets the active key's mobile id as
 * UTF-8, followed by 90 00.
 */
class UproxNfcService : HostApduService() {
  companion object {
    val sessionLog: MutableList<String> = Collections.synchronizedList(mutableListOf())

    @Volatile private var activeMobileId: String? = null

    fun setActiveMobileId(id: String?) { activeMobileId = id }

    private val OK = byteArrayOf(0x90.toByte(), 0x00)
    private val NOT_FOUND = byteArrayOf(0x6A, 0x82.toByte())
    private val UNKNOWN_INS = byteArrayOf(0x6D, 0x00)
  }

  override fun processCommandApdu(commandApdu: ByteArray, extras: Bundle?): ByteArray {
    // SELECT by AID: CLA 00, INS A4, P1 04.
    val select = commandApdu.size >= 4 && commandApdu[0] == 0.toByte() &&
      commandApdu[1] == 0xA4.toByte() && commandApdu[2] == 0x04.toByte()
    val id = activeMobileId
    val response = when {
      !select -> UNKNOWN_INS
      id == null -> NOT_FOUND
      else -> id.toByteArray(Charsets.UTF_8) + OK
    }
    // Only the status word is logged, so the key's id stays out of the traces.
    sessionLog.add("NFC APDU ${commandApdu.hex()} -> ${response.takeLast(2).toByteArray().hex()}")
    return response
  }

  override fun onDeactivated(reason: Int) {
    sessionLog.add("NFC deactivated: reason=$reason")
  }

  private fun ByteArray.hex() = joinToString("") { "%02X".format(it) }
}
