/*
 * Throws IllegalStateException with the given message whenever the required condition is false.
 */
package checks

object Conditions {
    fun check(message: String, condition: Boolean) {
        if (!condition) throw IllegalStateException(message)
    }
}
