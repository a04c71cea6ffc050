/*
 * A method-call result whose only action is to report that the method is not implemented.
 */
package channel

fun interface MethodResult {
    fun notImplemented()
}
