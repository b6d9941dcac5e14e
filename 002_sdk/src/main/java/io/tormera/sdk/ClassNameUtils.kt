package io.tormera.sdk

internal object ClassNameUtils {
    fun getSimpleClassName(clazz: Class<*>): String {
        // simpleName is null for anonymous classes and lambdas. The !! then throws
        // NullPointerException.
        return clazz.kotlin.simpleName!!
    }
}

internal fun Class<*>.getSimpleClassName(): String = ClassNameUtils.getSimpleClassName(this)
