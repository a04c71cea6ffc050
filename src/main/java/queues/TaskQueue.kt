/*
 * Holds a list of pending items and a current item, which start empty and null.
 */
package queues

class TaskQueue {
    val pending = ArrayList<Any?>()
    var current: Any? = null
}
