/*
 * Sets the app's launcher badge count on Android by picking a delivery route from the device
 * manufacturer string. setBadgeNum lowercases Build.MANUFACTURER and hands off to one handler.
 * Each handler reads "num" (some also "cls" and "id") from params. It then does one of three
 * things: calls a launcher content provider, sends a broadcast, or posts a notification built by
 * getNotificationAndCreateChannel. It reports back through the callback with a UTSJSONObject
 * holding "flag" and "msg". Handlers wrapped in the "main" dispatcher answer later, the others
 * before they return. The notification routes share the "badge_num" channel and the caller's "id",
 * so a later call with num <= 0 cancels that same notification.
 */
package uts.sdk.modules.wrsUtsBadgenum

import android.app.Notification
import android.content.ContentProviderClient
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.includes
import io.dcloud.uts.split
import io.dcloud.uts.toLowerCase
import io.dcloud.uts.toString

/**
 * Every entry point sits in the companion object, so callers use class-level calls and no instance
 * state exists between calls.
 */
class UTSBadgeNum {
    companion object {
        /**
         * The first substring match in the order shown wins, so a manufacturer containing two of
         * the tested substrings goes to the earlier branch; any manufacturer matching none of them
         * falls through to setBadgeNumOther.
         */
        fun setBadgeNum(params: UTSJSONObject, callback: (result: UTSJSONObject) -> Unit) {
            // This local shadows the companion property of the same name; lowercasing makes every
            // includes test below case-insensitive.
            val manufacturer = manufacturer.toLowerCase()
            if (manufacturer.includes("huawei")) {
                setBadgeNumHuawei(params, callback)
            } else if (manufacturer.includes("honor")) {
                setBadgeNumHonor(params, callback)
            } else if (manufacturer.includes("xiaomi")) {
                setBadgeNumXiaomi(params, callback)
            } else if (manufacturer.includes("oppo")) {
                setBadgeNumOPPO(params, callback)
            } else if (manufacturer.includes("vivo")) {
                setBadgeNumVivo(params, callback)
            } else if (manufacturer.includes("meizu")) {
                setBadgeNumMeiZu(params, callback)
            } else {
                setBadgeNumOther(params, callback)
            }
        }

        /**
         * Runs synchronously and invokes the callback before returning. flag turns false only when
         * the provider call throws; with a null context flag stays true and the reason goes into
         * msg.
         */
        fun setBadgeNumHuawei(params: UTSJSONObject, callback: ((result: UTSJSONObject) -> Unit)?) {
            // num is parsed before the try block, so a value that fails to convert throws to the
            // caller instead of reaching the callback.
            val num = ("" + (params["num"] as Number?).toString(10)).toInt()
            var cls = params["cls"] as String?
            var error : String? = null
            var flag = true
            try {
                val context = UTSAndroid.getAppContext()
                if (context !=null) {
                    val pkg = context.applicationContext.getPackageName()
                    // A null or empty cls falls back to "io.dcloud.PandoraEntry", the class name
                    // the launcher receives alongside the package.
                    if (cls?.isEmpty() ?: true) {
                        cls = "io.dcloud.PandoraEntry"
                    }
                    val extra = Bundle()
                    extra.putString("package", pkg)
                    extra.putString("class", cls)
                    extra.putInt("badgenumber", num)
                    // The Bundle returned by the provider is ignored, so success here means only
                    // that the call did not throw.
                    context.getContentResolver().call(Uri.parse("content://com.huawei.android.launcher.settings/badge/"), "change_badge", null, extra)
                }else{
                    error = "UTSAndroid.getAppContext() is null"
                }
            }
            catch (e : Throwable) {
                console.log(e.message)
                error = e.message
                flag = false
            }
            var obj = UTSJSONObject()
            obj.set("flag", flag)
            obj.set("msg", error)
            callback?.invoke(obj)
        }

        /**
         * Same steps and result rules as setBadgeNumHuawei; only the provider authority in the Uri
         * differs.
         */
        fun setBadgeNumHonor(params: UTSJSONObject, callback: ((result: UTSJSONObject) -> Unit)?) {
            val num = ("" + (params["num"] as Number?).toString(10)).toInt()
            var cls = params["cls"] as String?
            var error : String? = null
            var flag = true
            try {
                val context = UTSAndroid.getAppContext()
                if (context != null) {
                    val pkg = context.applicationContext.getPackageName()
                    if (cls?.isEmpty() ?: true) {
                        cls = "io.dcloud.PandoraEntry"
                    }
                    val extra = Bundle()
                    extra.putString("package", pkg)
                    extra.putString("class", cls)
                    extra.putInt("badgenumber", num)
                    context.getContentResolver().call(Uri.parse("content://com.hihonor.android.launcher.settings/badge/"), "change_badge", null, extra)
                }else{
                    error = "UTSAndroid.getAppContext() is null"
                }
            } catch (e : Throwable) {
                console.log(e.message)
                error = e.message
                flag = false
            }
            var obj = UTSJSONObject()
            obj.set("flag", flag)
            obj.set("msg", error)
            callback?.invoke(obj)
        }


        /**
         * Everything, including parsing num, runs inside the main-dispatcher block, so the
         * callback fires after this method has returned. num > 0 posts a badge notification; num
         * <= 0 cancels the notification with the caller's id.
         */
        fun setBadgeNumXiaomi(params: UTSJSONObject, callback: ((result: UTSJSONObject) -> Unit)?) {
            UTSAndroid.getDispatcher("main").async({ _ ->
                val num = ("" + (params["num"] as Number?).toString(10)).toInt()
                var error : String? = null
                var flag = false
                val context = UTSAndroid.getAppContext()
                // For example, num 3 builds and posts a notification whose number is 3, while num
                // 0 only cancels notification id and posts nothing.
                if (num > 0) {
                    if (context != null) {
                        try {
                            // A null notification skips posting, but flag below is still set to
                            // true.
                            val notification = getNotificationAndCreateChannel(params)
                            if (notification != null) {
                                try {
                                    // Worked case: a property value "V11" splits on "V" into ["",
                                    // "11"], and 11 < 12 takes the reflection path; "V12" gives 12
                                    // and skips it, leaving only the number set by the builder.
                                    val version = getSystemProperties("ro.miui.ui.version.name")
                                    if (version != null) {
                                        val array = version.split("V")
                                        if (array.length >= 2) {
                                            // MIUI before 12 takes the badge count from extraNotification
                                            if (Integer.parseInt(array[1]) < 12) {
                                                // Any failure in this inner try, whether reflection
                                                // or integer parsing, is only logged, so the
                                                // notification is still posted. A msg set for a
                                                // missing property survives even though flag becomes
                                                // true.
                                                var extraNotification = notification.javaClass.getDeclaredField("extraNotification").get(notification);
                                                extraNotification.javaClass.getDeclaredMethod("setMessageCount", Int::class.java).invoke(extraNotification, num);
                                            }
                                        } else {
                                            error = "Get version Error"
                                        }
                                    } else {
                                        error = "getSystemProperties(ro.miui.ui.version.name) is null"
                                    }
                                }
                                catch (e : Throwable) {
                                    console.log(e.message)
                                }
                                // Cancelling the id first means notify posts a fresh notification
                                // rather than updating an existing one with the same id.
                                val manager = NotificationManagerCompat.from(context)
                                // id is read only after the notification is built; a missing or
                                // non-numeric id throws into the outer catch, leaving flag false
                                // with the message in msg.
                                val id = ("" + (params["id"] as Number?).toString(10)).toInt()
                                manager.cancel(id)
                                manager.notify(id, notification)
                            }
                            flag = true
                        } catch (e : Throwable) {
                            console.log(e.message)
                            error = e.message
                        }
                    }else{
                        // With num > 0 and no context, the result reports flag true and no msg,
                        // although nothing was posted.
                        flag = true
                    }
                } else {
                    if (context != null) {
                        try {
                            val manager = NotificationManagerCompat.from(context)
                            val id = ("" + (params["id"] as Number?).toString(10)).toInt()
                            manager.cancel(id)
                            flag = true
                        } catch (e : Throwable) {
                            console.log(e.message)
                            error = e.message
                        }
                    }else{
                        error = "UTSAndroid.getAppContext() is null"
                    }
                }
                var obj = UTSJSONObject()
                obj.set("flag", flag)
                obj.set("msg", error)
                callback?.invoke(obj)
            })
        }

        /**
         * Runs synchronously. The OS name read by reflection chooses between a broadcast and a
         * content provider; if reflection fails, the "Funtouch" default keeps the broadcast route.
         */
        fun setBadgeNumVivo(params: UTSJSONObject, callback: ((result: UTSJSONObject) -> Unit)?) {
            val num = ("" + (params["num"] as Number?).toString(10)).toInt()
            var cls = params["cls"] as String?
            var error : String? = null
            var flag = false
            var context = UTSAndroid.getAppContext()
            if(context != null) {
                var type = "Funtouch"
                var version = "11.5"
                try {
                    val clazz = Class.forName("android.os.SystemProperties")
                    val method = clazz.getMethod("get", String::class.java, String::class.java);
                    method.setAccessible(true)
                    // The two-argument get returns the second argument when the property is unset,
                    // so type and version hold the defaults in that case too.
                    type = method.invoke(null, "ro.vivo.os.name", "Funtouch") as String
                    version = method.invoke(null, "ro.vivo.os.version", "11.5") as String
                }catch (e : Throwable) {
                    console.log(e.message)
                }
                if (cls?.isEmpty() ?: true) {
                    cls = "io.dcloud.PandoraEntry"
                }
                // Funtouch OS takes a broadcast, other vivo systems a content provider
                if (type.toLowerCase().contains("funtouch")) {
                    var pkg = context.getPackageName()
                    var callIntent = Intent()
                    callIntent.setAction("launcher.action.CHANGE_APPLICATION_NOTIFICATION_NUM")
                    callIntent.putExtra("packageName", pkg)
                    callIntent.putExtra("className", cls)
                    callIntent.putExtra("notificationNum", num)
                    callIntent.addFlags(16777216)
                    context.sendBroadcast(callIntent)
                    // A broadcast has no reply, so flag is true once sendBroadcast returns without
                    // throwing.
                    flag = true
                }else{
                    val uri = Uri.parse("content://com.vivo.abe.provider.launcher.notification.num")
                    var pkg = context.getPackageName()
                    val extra = Bundle()
                    extra.putString("package", pkg)
                    extra.putString("class", cls)
                    extra.putInt("badgenumber", num)
                    var res : Bundle? = null
                    var cli : ContentProviderClient? = null
                    try {
                        // The client is released in the finally block on every path where it was
                        // acquired, including when call or getInt throws.
                        cli = context.contentResolver.acquireUnstableContentProviderClient(uri)
                        if (cli != null) {
                            res = cli.call("change_badge", null, extra)
                            // The returned value is discarded. A null Bundle makes the !! throw
                            // into the catch below, so flag stays false and msg carries the
                            // exception message.
                            res!!.getInt("result")
                            flag = true
                        } else {
                            error = "调用角标接口失败或者不支持, context.contentResolver.acquireUnstableContentProviderClient is null"
                        }
                    }catch (e : Throwable) {
                        console.log(e.message)
                        error = e.message
                    }
                    finally {
                        if (cli != null) {
                            cli.release();
                        }
                    }
                }
            }else{
                error = "UTSAndroid.getAppContext() is null"
            }
            var obj = UTSJSONObject()
            obj.set("flag", flag)
            obj.set("msg", error)
            callback?.invoke(obj)
        }

        /**
         * Runs on the main dispatcher, so the callback fires later. Unlike the other provider
         * routes, it sends the count under "badge_number", and exceptions are only returned in
         * msg, not logged.
         */
        fun setBadgeNumMeiZu(params: UTSJSONObject, callback: ((result: UTSJSONObject) -> Unit)?) {
            UTSAndroid.getDispatcher("main").async({ _ ->
                val num = ("" + (params["num"] as Number?).toString(10)).toInt()
                var cls = params["cls"] as String?
                var error: String? = null
                var flag = false
                val appContext = UTSAndroid.getAppContext()
                if (appContext != null) {
                    try {
                        val uri = Uri.parse("content://com.meizu.flyme.launcher.app_extras/badge_extras")
                        if (cls?.isEmpty() ?: true) {
                            cls = "io.dcloud.PandoraEntry"
                        }
                        val extra = Bundle()
                        extra.putString("package", appContext.packageName)
                        extra.putString("class", cls)
                        extra.putInt("badge_number", num)
                        appContext.contentResolver.call(uri, "change_badge", null, extra)
                        flag = true
                    } catch (e : Throwable) {
                        error = e.message
                    }
                }else{
                    error = "UTSAndroid.getAppContext() is null"
                }
                var obj = UTSJSONObject()
                obj.set("flag", flag)
                obj.set("msg", error)
                callback?.invoke(obj)
            })
        }

        /**
         * num and id use non-null casts. num is read outside any try, so a missing num throws
         * inside the dispatched block and this block never reaches the callback.
         */
        fun setBadgeNumOPPO(params: UTSJSONObject, callback: ((result: UTSJSONObject) -> Unit)?) {
            UTSAndroid.getDispatcher("main").async({ _ ->
                val num = (params["num"] as Number).toString().toInt()
                var error: String? = null
                var flag = false
                val appContext = UTSAndroid.getAppContext()
                if(appContext != null) {
                    if (num > 0) {
                        try {
                            val notification = getNotificationAndCreateChannel(params)
                            // The count is written both into the notification's extras under
                            // "app_badge_count" and, through the builder, as its number; the
                            // extras are assigned back after the put.
                            val extras = notification?.extras
                            extras?.putInt("app_badge_count", num)
                            notification?.extras = extras
                            val manager = NotificationManagerCompat.from(appContext)
                            // id is read inside the try, here and on the clearing path below, so
                            // a missing id is reported as error.
                            val id = (params["id"] as Number).toString().toInt()
                            // When no notification could be built, nothing is posted, yet flag is
                            // still set to true.
                            if (notification != null) {
                                manager.cancel(id)
                                manager.notify(id, notification)
                            }
                            flag = true
                        }catch (e : Throwable) {
                            error = e.message
                            console.log(e.message)
                        }
                    } else {
                        try {
                            val manager = NotificationManagerCompat.from(appContext)
                            val id = (params["id"] as Number).toString().toInt()
                            manager.cancel(id)
                            flag = true
                        }catch (e : Throwable) {
                            error = e.message
                            console.log(e.message)
                        }
                    }
                } else {
                    error = "UTSAndroid.getAppContext() is null"
                }
                var obj = UTSJSONObject()
                obj.set("flag", flag)
                obj.set("msg", error)
                callback?.invoke(obj)
            })
        }

        /**
         * Dispatches a BADGE_COUNT_UPDATE broadcast carrying count, package and class on the main
         * dispatcher. flag becomes true once sendBroadcast returns, since the broadcast gives no
         * reply.
         */
        fun setBadgeNumSamsung(params: UTSJSONObject, callback: ((result: UTSJSONObject) -> Unit)?) {
            UTSAndroid.getDispatcher("main").async({ _ ->
                val num = ("" + (params["num"] as Number?).toString(10)).toInt()
                var cls = params["cls"] as String?
                var error: String? = null
                var flag = false
                val appContext = UTSAndroid.getAppContext()
                if (appContext != null) {
                    try {
                        // Same fallback as the provider routes: a null or empty cls becomes
                        // "io.dcloud.PandoraEntry".
                        if (cls?.isEmpty() ?: true) {
                            cls = "io.dcloud.PandoraEntry"
                        }
                        val intent = Intent("android.intent.action.BADGE_COUNT_UPDATE")
                        intent.putExtra("badge_count", num)
                        intent.putExtra("badge_count_package_name", appContext.packageName)
                        intent.putExtra("badge_count_class_name", cls)
                        appContext.sendBroadcast(intent)
                        flag = true
                    }catch (e : Throwable) {
                        console.log(e.message)
                        error = e.message
                    }
                } else {
                    error = "UTSAndroid.getAppContext() is null"
                }
                var obj = UTSJSONObject()
                obj.set("flag", flag)
                obj.set("msg", error)
                callback?.invoke(obj)
            })
        }

        /**
         * Relies only on the number set by getNotificationAndCreateChannel and on the channel
         * allowing badges; nothing launcher-specific is sent. num > 0 posts, anything else cancels
         * id.
         */
        fun setBadgeNumOther(params: UTSJSONObject, callback: ((result: UTSJSONObject) -> Unit)?) {
            UTSAndroid.getDispatcher("main").async({ _ ->
                val num = (params["num"] as Number).toString().toInt()
                var error: String? = null
                var flag = false
                val appContext = UTSAndroid.getAppContext()
                if (appContext != null) {
                    if (num > 0) {
                        try {
                            val notification = getNotificationAndCreateChannel(params)
                            val manager = NotificationManagerCompat.from(appContext)
                            // id is read inside the try, so a missing id ends with flag false and
                            // the exception message in msg.
                            val id = (params["id"] as Number).toString().toInt()
                            if (notification != null) {
                                manager.cancel(id)
                                manager.notify(id, notification)
                            }
                            flag = true
                        }catch (e : Throwable) {
                            error = e.message
                            console.log(e.message)
                        }
                    } else {
                        try {
                            val manager = NotificationManagerCompat.from(appContext)
                            // The clearing path needs only the id, not num or cls, so cancelling
                            // never depends on building a notification.
                            val id = (params["id"] as Number).toString().toInt()
                            manager.cancel(id)
                            flag = true
                        }catch (e : Throwable) {
                            error = e.message
                            console.log(e.message)
                        }
                    }
                } else {
                    error = "UTSAndroid.getAppContext() is null"
                }
                var obj = UTSJSONObject()
                obj.set("flag", flag)
                obj.set("msg", error)
                callback?.invoke(obj)
            })
        }

        /**
         * A computed getter: Build.MANUFACTURER is read on every access, with nothing cached.
         */
        val manufacturer : String get() {return Build.MANUFACTURER}

        /**
         * Calls the single-argument get of android.os.SystemProperties by reflection and turns any
         * failure, such as a missing class or method or a non-String result, into null after
         * logging it.
         */
        fun getSystemProperties(key: String): String? {
            return try {
                val singleParameterMethod = Class.forName("android.os.SystemProperties").getMethod("get", String::class.java)
                singleParameterMethod.invoke(null, key) as String
            } catch (e: Throwable) {
                console.log(e.message)
                null
            }
        }

        /**
         * Creates the badge channel (badges shown) and builds the notification that carries the
         * count num for the launcher. Returns null when there is no context.
         */
        fun getNotificationAndCreateChannel(params: UTSJSONObject): Notification? {
            val context = UTSAndroid.getAppContext()
            if (context == null) {
                return null
            }
            // num is parsed before the channel is created, so an unparsable num throws here with
            // no channel made and no notification built.
            val num = ("" + (params["num"] as Number?).toString(10)).toInt()
            // Every call recreates the channel under the fixed id "badge_num", so all badge
            // notifications share one channel; setShowBadge(true) lets launchers show a badge for
            // its notifications.
            val channel = NotificationChannelCompat.Builder("badge_num", NotificationManagerCompat.IMPORTANCE_DEFAULT)
                .setName("Badge")
                .setShowBadge(true)
                .build()
            // On API levels without notification channels, NotificationManagerCompat makes this
            // call do nothing, and the builder below ignores the channel id.
            NotificationManagerCompat.from(context).createNotificationChannel(channel)
            // The notification carries only the app's icon and the count as its number, with no
            // title or text; callers post it under their own id.
            return NotificationCompat.Builder(context, "badge_num")
                .setSmallIcon(context.applicationInfo.icon)
                .setNumber(num)
                .build()
        }
    }
}
