/*
 * Gives the name ObjectPair to a Kotlin Pair of two values of any type.
 */
package holders

typealias ObjectPair = Pair<*, *>
