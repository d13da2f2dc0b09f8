package expo.modules.domonestcar

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

fun doorJson(id: String, kind: String = "door", subtitle: String? = null) =
    """{"id":"$id","title":"Door $id","kind":"$kind"${subtitle?.let { ",\"subtitle\":\"$it\"" } ?: ""}}"""

fun snapshotJson(apiUrl: String, token: String, vararg doors: String) =
    """{"apiUrl":"$apiUrl","token":"$token","doors":[${doors.joinToString(",")}]}"""

/** Runs the main looper, as the phone does, until a toast beyond the first [shown] appears; returns the latest text. */
fun awaitToast(shown: Int): String? {
    val end = System.currentTimeMillis() + 20_000
    while (ShadowToast.shownToastCount() <= shown && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    return ShadowToast.getTextOfLatestToast()
}

/** The launcher's part: resolves a shortcut's intent through the manifest and starts that activity. */
fun launch(context: Context, intent: Intent): Activity {
    val info = context.packageManager.resolveActivity(intent, 0)!!.activityInfo
    return Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity::class.java), intent).create().get()
}
