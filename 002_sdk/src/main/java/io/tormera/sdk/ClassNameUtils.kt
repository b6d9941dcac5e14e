package io.tormera.sdk

internal object ClassNameUtils {
    fun getSimpleClassName(clazz: Class<*>): String {
        // simpleName is null for anonymous classes and lambdas. The binary name
        // without its package is used then.
        return clazz.kotlin.simpleName ?: clazz.name.substringAfterLast('.')
    }

    fun tagOf(clazz: Class<*>): String = getSimpleClassName(clazz)

    fun tagFor(clazz: Class<*>): String = getSimpleClassName(clazz)
}

/** Callers name the log-tag utility LogTags and ClassReflector too. */
internal typealias LogTags = ClassNameUtils

internal typealias ClassReflector = ClassNameUtils

internal fun tagOf(clazz: Class<*>): String = ClassNameUtils.getSimpleClassName(clazz)

internal fun Class<*>.getSimpleClassName(): String = ClassNameUtils.getSimpleClassName(this)

internal fun Class<*>.logTag(): String = ClassNameUtils.getSimpleClassName(this)
