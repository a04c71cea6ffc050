/*
 * A supplier that yields one value of any type, possibly null, on each call.
 */
package providers

fun interface ValueProvider {
    fun get(): Any?
}
