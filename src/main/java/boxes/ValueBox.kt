/*
 * Wraps one value of any type, possibly null, in an object.
 */
package boxes

class ValueBox(val value: Any?)
