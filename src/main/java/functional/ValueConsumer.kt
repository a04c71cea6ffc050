/*
 * A single-method callback that takes one value of any type, possibly null.
 */
package functional

fun interface ValueConsumer {
    fun accept(value: Any?)
}
