// Stand-in for the device's launcher: it takes the badge count from the provider call
// "change_badge" and from the two badge broadcasts, and keeps it per package.
package launcher

import android.content.BroadcastReceiver
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Bundle

object Launcher {
    /** The badge count per package. */
    val counts = HashMap<String, Int>()
}

class LauncherBadgeProvider : ContentProvider() {
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        if (method != "change_badge" || extras == null) {
            return null
        }
        val num = extras.getInt("badgenumber", extras.getInt("badge_number"))
        Launcher.counts[extras.getString("package")!!] = num
        val reply = Bundle()
        reply.putInt("result", num)
        return reply
    }

    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
}

class LauncherBadgeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == "android.intent.action.BADGE_COUNT_UPDATE") {
            Launcher.counts[intent.getStringExtra("badge_count_package_name")!!] = intent.getIntExtra("badge_count", 0)
        } else if (intent.action == "launcher.action.CHANGE_APPLICATION_NOTIFICATION_NUM") {
            Launcher.counts[intent.getStringExtra("packageName")!!] = intent.getIntExtra("notificationNum", 0)
        }
    }
}
