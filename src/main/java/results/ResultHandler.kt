/*
 * Holds one session value of any type, possibly null.
 */
package results

class ResultHandler(val session: Any?)
