/*
 * Runs one badge setter of UTSBadgeNum from the command line under Robolectric and prints the
 * result. host() sets up the state the setters use: the app Context, the reported maker, and the
 * provider and receiver that write into Launcher.counts. run() builds the parameters from system
 * properties, calls the setter by reflection and drains the main looper before reading the
 * results.
 */
package uts.sdk.modules.wrsUtsBadgenum

import android.app.NotificationManager
import android.content.Context
import android.content.IntentFilter
import android.os.Looper
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSJSONObject
import launcher.Launcher
import launcher.LauncherBadgeProvider
import launcher.LauncherBadgeReceiver
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowSystemProperties

/**
 * The start: does the host's part under Robolectric, calls one of UTSBadgeNum's functions and
 * prints what came of it.
 * mvn -q test -Dtest=BadgeNumExample -Dmethod=setBadgeNumVivo -Dmanufacturer=vivo -Dnum=5 -Did=1 -Dro.vivo.os.name=OriginOS
 */
@RunWith(RobolectricTestRunner::class)
class BadgeNumExample {
    companion object {
        /** Hands the app Context to the runtime, sets the maker and registers the launcher. */
        fun host(manufacturer: String): Context {
            val app = RuntimeEnvironment.getApplication()
            UTSAndroid.hostContext = app
            ShadowBuild.setManufacturer(manufacturer)
            // Launcher.counts is shared by the whole process, so it is cleared here; otherwise a
            // second host() call would still see the count left by the first one.
            Launcher.counts.clear()
            for (authority in listOf("com.huawei.android.launcher.settings", "com.hihonor.android.launcher.settings",
                    "com.meizu.flyme.launcher.app_extras", "com.vivo.abe.provider.launcher.notification.num")) {
                // Each authority gets a LauncherBadgeProvider, so a content call to any of the
                // four reaches its call() method.
                Robolectric.setupContentProvider(LauncherBadgeProvider::class.java, authority)
            }
            val filter = IntentFilter("android.intent.action.BADGE_COUNT_UPDATE")
            filter.addAction("launcher.action.CHANGE_APPLICATION_NOTIFICATION_NUM")
            // A receiver for non-system broadcasts needs an exported flag on Android 13 and later;
            // delivery itself waits for the main looper to run.
            app.registerReceiver(LauncherBadgeReceiver(), filter, Context.RECEIVER_EXPORTED)
            return app
        }
    }

    @Test
    fun run() {
        val app = host(System.getProperty("manufacturer", "unknown"))
        // Every -Dro.* property becomes a shadowed system property, so the setters read the value
        // given on the command line.
        for (key in System.getProperties().stringPropertyNames().filter { it.startsWith("ro.") }) {
            ShadowSystemProperties.override(key, System.getProperty(key))
        }
        val params = UTSJSONObject()
        params["num"] = System.getProperty("num", "1").toInt()
        // Without -Did no id key is set, and no notification is looked up afterwards.
        val id = System.getProperty("id")?.toInt()
        if (id != null) {
            params["id"] = id
        }
        var result: UTSJSONObject? = null
        val callback = { r: UTSJSONObject -> result = r }
        val method = System.getProperty("method", "setBadgeNum")
        // Finds the setter by name with a (UTSJSONObject, Function1) signature, which the lambda
        // matches; an unknown -Dmethod throws NoSuchMethodException.
        UTSBadgeNum.Companion::class.java.getMethod(method, UTSJSONObject::class.java, Function1::class.java)
            .invoke(UTSBadgeNum.Companion, params, callback)
        // The setters queue their work on the main looper, so until it is idled the callback has
        // not run and result is still null.
        shadowOf(Looper.getMainLooper()).idle()
        println("$method: flag=${result?.get("flag")} msg=${result?.get("msg")}")
        println("launcher count for ${app.packageName}: ${Launcher.counts[app.packageName]}")
        val notification = if (id == null) null else shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(id)
        if (notification != null) {
            println("notification $id: number=${notification.number} app_badge_count=${notification.extras.get("app_badge_count")}")
        }
    }
}
