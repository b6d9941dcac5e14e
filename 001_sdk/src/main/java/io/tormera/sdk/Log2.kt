package io.tormera.sdk

import android.util.Log

/**
 * The facade's logger: besides plain lines it logs [Message]s, a call of the public API and its
 * parameters, at a [Level]. Callers also name it LogTagHolder.
 */
internal open class Log2(private val tag: String) : Logger {
    override fun getLogTag() = tag

    enum class Level(val priority: Int) { VERBOSE(Log.VERBOSE), DEBUG(Log.DEBUG) }

    data class Message(val name: String, val params: Map<String, Any?> = emptyMap())

    fun uLog(level: Level = Level.DEBUG, message: () -> Message) {
        val (name, params) = message()
        print(level.priority, if (params.isEmpty()) name else "$name $params", null)
    }

    operator fun plusAssign(line: AnalyticsLog) = d(line.message)
}

internal typealias LogTagHolder = Log2

/** One plain line for [Log2]'s `+=`. */
internal class AnalyticsLog(val message: String)

internal enum class MyLevel { Debug }

internal fun Logger.log(level: MyLevel, message: String) = when (level) {
    MyLevel.Debug -> d(message)
}
