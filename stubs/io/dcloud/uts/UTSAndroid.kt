// Stand-in for the uni-app UTS runtime: only the members that the plug-in calls.
package io.dcloud.uts

import android.content.Context
import android.os.Handler
import android.os.Looper

object UTSAndroid {
    /** The app's Context, handed in by the host. */
    var hostContext: Context? = null

    fun getAppContext(): Context? {
        return hostContext
    }

    /** Only the "main" dispatcher is used: it runs its tasks on Android's main looper. */
    fun getDispatcher(name: String): UTSTaskDispatcher {
        return UTSTaskDispatcher()
    }
}

class UTSTaskDispatcher {
    private val handler = Handler(Looper.getMainLooper())

    fun async(action: (param: Any?) -> Unit) {
        handler.post { action(null) }
    }
}
