/*
 * Gives the name CacheFuture to any Java future whose result type is unknown.
 */
package cache

typealias CacheFuture = java.util.concurrent.Future<*>
