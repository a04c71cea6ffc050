/*
 * A callback that takes no input and returns nothing; it is called through invoke().
 */
package actions

fun interface Action {
    fun invoke()
}
