/*
 * Abstract store base that only forwards its logger to BaseStore.
 */
package io.tormera.sdk

internal abstract class LoggingBase<T>(
    logger: Logger
) : BaseStore<T>(logger)
