// Stand-in for the uni-app UTS runtime: only the members that the plug-in calls.
package io.dcloud.uts

class UTSJSONObject {
    private val values = LinkedHashMap<String, Any?>()

    operator fun get(key: String): Any? {
        return values[key]
    }

    operator fun set(key: String, value: Any?) {
        values[key] = value
    }
}

/** An array as UTS has it: its length is a Number. */
class UTSArray<E> : ArrayList<E>() {
    val length: Number get() = size
}

object console {
    fun log(vararg args: Any?) {
        println(args.joinToString(" "))
    }
}

operator fun Number.compareTo(other: Number): Int {
    return toDouble().compareTo(other.toDouble())
}

fun String.includes(searchString: String): Boolean {
    return contains(searchString)
}

/** As in JavaScript: empty pieces, the trailing ones too, are kept. */
fun String.split(separator: String): UTSArray<String> {
    val array = UTSArray<String>()
    array.addAll(splitToSequence(separator))
    return array
}

fun String.toLowerCase(): String {
    return lowercase()
}

/** A whole number prints without a fraction; null gives "null", as in Kotlin. */
fun Number?.toString(radix: Int): String {
    if (this == null) {
        return "null"
    }
    val value = toDouble()
    return if (value % 1.0 == 0.0) java.lang.Long.toString(value.toLong(), radix) else value.toString()
}
