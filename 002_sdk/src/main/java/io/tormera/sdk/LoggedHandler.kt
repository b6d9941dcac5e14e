/*
 * Abstract Observable subtype whose constructor forwards its Logger to Observable.
 */
package io.tormera.sdk

abstract class LoggedHandler<T>(logger: Logger) : Observable<T>(logger)
