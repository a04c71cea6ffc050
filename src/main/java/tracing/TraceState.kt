/*
 * Holds one shared, mutable integer level for the whole process, starting at 0.
 */
package tracing

object TraceState {
    var level = 0
}
