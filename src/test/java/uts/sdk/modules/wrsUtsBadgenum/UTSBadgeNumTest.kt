/*
 * Tests each UTSBadgeNum setter under Robolectric by checking where its count ends up. Each test
 * first calls BadgeNumExample.host() to set the Context, the maker and the launcher's provider and
 * receiver. It then passes a setter to call(). Results are read back from the callback, from
 * Launcher.counts keyed by this app's package, or from the notification posted under the given id.
 */
package uts.sdk.modules.wrsUtsBadgenum

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSJSONObject
import launcher.Launcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemProperties

@RunWith(RobolectricTestRunner::class)
class UTSBadgeNumTest {
    /**
     * This is the same application that host() hands to the runtime, so its packageName is the key
     * the setters write into Launcher.counts.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The id defaults to 1, which is what posted(1) looks up; passing null leaves the key out
     * entirely.
     */
    private fun params(num: Int, id: Int? = 1): UTSJSONObject {
        val params = UTSJSONObject()
        params["num"] = num
        if (id != null) {
            params["id"] = id
        }
        return params
    }

    /** Calls a setter as the example does, runs the main looper and returns the callback's result. */
    private fun call(setter: (UTSJSONObject, (UTSJSONObject) -> Unit) -> Unit, params: UTSJSONObject): UTSJSONObject {
        var result: UTSJSONObject? = null
        setter(params) { result = it }
        shadowOf(Looper.getMainLooper()).idle()
        // If the setter never called back, the !! throws and the test fails instead of reading a
        // null result.
        return result!!
    }

    /**
     * Gives null when no provider call or broadcast recorded a count for this package.
     */
    private fun launcherCount() = Launcher.counts[app.packageName]

    private fun posted(id: Int): Notification? {
        return shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(id)
    }

    @Test
    fun setBadgeNumRoutesByManufacturer() {
        BadgeNumExample.host("HUAWEI")
        assertEquals(true, call(UTSBadgeNum::setBadgeNum, params(3))["flag"])
        assertEquals(3, launcherCount())

        // The second host() call clears Launcher.counts, so the null below shows that this maker
        // took the notification path rather than the launcher path.
        BadgeNumExample.host("Pixel")
        call(UTSBadgeNum::setBadgeNum, params(4))
        assertNull(launcherCount())
        assertEquals(4, posted(1)!!.number)
    }

    @Test
    fun huaweiHonorAndMeizuLeaveTheCountWithTheLauncher() {
        // host() always registers every provider and the receiver, so a maker-specific setter
        // still reaches the launcher even when the maker is "unknown".
        BadgeNumExample.host("unknown")
        val setters = listOf(UTSBadgeNum::setBadgeNumHuawei, UTSBadgeNum::setBadgeNumHonor, UTSBadgeNum::setBadgeNumMeiZu)
        for ((i, setter) in setters.withIndex()) {
            val params = params(i + 1)
            params["cls"] = "io.dcloud.PandoraEntry"
            val result = call(setter, params)
            assertEquals(true, result["flag"])
            // Each setter overwrites the package's single entry, so after the i-th call the count
            // is i + 1 (1, 2, 3).
            assertEquals(i + 1, launcherCount())
        }
    }

    @Test
    fun vivoBroadcastsOnFuntouchAndCallsTheProviderElsewhere() {
        BadgeNumExample.host("unknown")
        assertEquals(true, call(UTSBadgeNum::setBadgeNumVivo, params(6))["flag"])
        assertEquals(6, launcherCount())

        ShadowSystemProperties.override("ro.vivo.os.name", "OriginOS")
        // Clearing removes the first call's entry, so the count of 7 can only come from the call
        // made with the overridden property.
        Launcher.counts.clear()
        assertEquals(true, call(UTSBadgeNum::setBadgeNumVivo, params(7))["flag"])
        assertEquals(7, launcherCount())
    }

    @Test
    fun samsungBroadcasts() {
        BadgeNumExample.host("unknown")
        assertEquals(true, call(UTSBadgeNum::setBadgeNumSamsung, params(8))["flag"])
        assertEquals(8, launcherCount())
        // broadcastIntents lists every broadcast sent so far; last() is the one sent by this call.
        // Its class-name extra is set even though params carries no cls.
        assertEquals("io.dcloud.PandoraEntry", shadowOf(app).broadcastIntents.last().getStringExtra("badge_count_class_name"))
    }

    @Test
    fun xiaomiPostsTheCountBeforeAndFromVersion12() {
        BadgeNumExample.host("unknown")
        // No version property has been set yet, so the setter reports this message.
        assertEquals("Get version Error", call(UTSBadgeNum::setBadgeNumXiaomi, params(2))["msg"])

        for ((i, version) in listOf("V14", "V11").withIndex()) {
            // V14 and V11 cover versions on both sides of 12. Each of them must post notification
            // 1 with its own count: 9, then 10.
            ShadowSystemProperties.override("ro.miui.ui.version.name", version)
            val result = call(UTSBadgeNum::setBadgeNumXiaomi, params(9 + i))
            assertEquals(true, result["flag"])
            assertNull(result["msg"])
            assertEquals(9 + i, posted(1)!!.number)
        }
    }

    @Test
    fun oppoPostsTheCountAsAnExtra() {
        BadgeNumExample.host("unknown")
        assertEquals(true, call(UTSBadgeNum::setBadgeNumOPPO, params(10))["flag"])
        assertEquals(10, posted(1)!!.number)
        assertEquals(10, posted(1)!!.extras.getInt("app_badge_count"))
    }

    @Test
    fun otherPostsTheCountOnAChannelThatShowsBadges() {
        BadgeNumExample.host("unknown")
        assertEquals(true, call(UTSBadgeNum::setBadgeNumOther, params(11))["flag"])
        val notification = posted(1)!!
        assertEquals(11, notification.number)
        assertTrue(app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(notification.channelId).canShowBadge())
    }

    @Test
    fun numZeroCancelsTheNotification() {
        BadgeNumExample.host("unknown")
        // The version is set first so that setBadgeNumXiaomi gets past its version check in both
        // the posting call and the zero call.
        ShadowSystemProperties.override("ro.miui.ui.version.name", "V14")
        for (setter in listOf(UTSBadgeNum::setBadgeNumXiaomi, UTSBadgeNum::setBadgeNumOPPO, UTSBadgeNum::setBadgeNumOther)) {
            call(setter, params(2))
            assertNotNull(posted(1))
            // A count of 0 still reports success, but it removes notification 1 instead of posting
            // it.
            assertEquals(true, call(setter, params(0))["flag"])
            assertNull(posted(1))
        }
    }

    @Test
    fun aMissingIdIsReportedOnTheNotificationPaths() {
        BadgeNumExample.host("unknown")
        for (setter in listOf(UTSBadgeNum::setBadgeNumXiaomi, UTSBadgeNum::setBadgeNumOPPO, UTSBadgeNum::setBadgeNumOther)) {
            // An id is needed both to post a notification (2) and to cancel one (0), so each case
            // must fail with a message.
            for (num in listOf(2, 0)) {
                val result = call(setter, params(num, null))
                assertEquals(false, result["flag"])
                assertNotNull(result["msg"])
            }
        }
    }

    @Test
    fun vivoWithoutAProviderFails() {
        // host() is not called, so no provider is registered for the authority the setter uses,
        // and the call has to fail.
        ShadowSystemProperties.override("ro.vivo.os.name", "OriginOS")
        UTSAndroid.hostContext = app
        val result = call(UTSBadgeNum::setBadgeNumVivo, params(2))
        assertEquals(false, result["flag"])
        assertNotNull(result["msg"])
    }

    @Test
    fun noContextIsReported() {
        // getAppContext() returns hostContext, so each setter must report the null context through
        // its callback instead of throwing.
        UTSAndroid.hostContext = null
        val setters = listOf(UTSBadgeNum::setBadgeNumHuawei, UTSBadgeNum::setBadgeNumVivo, UTSBadgeNum::setBadgeNumOther)
        for (setter in setters) {
            assertEquals("UTSAndroid.getAppContext() is null", call(setter, params(2))["msg"])
        }
    }
}
