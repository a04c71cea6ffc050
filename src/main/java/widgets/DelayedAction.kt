/*
 * Holds a single target value of any type, possibly null.
 */
package widgets

class DelayedAction(val target: Any?)
