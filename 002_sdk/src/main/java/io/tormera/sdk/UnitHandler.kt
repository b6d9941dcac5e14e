/*
 * Concrete Observable of Unit values, passing its Logger to Observable.
 */
package io.tormera.sdk

class UnitHandler(logger: Logger) : Observable<Unit>(logger)
